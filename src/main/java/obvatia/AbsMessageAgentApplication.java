/*
 * Checks the encryption key environment variable before starting the Spring Boot application with
 * scheduling enabled, then turns startup failures into log messages. main calls
 * validateEncryptionKey first, so a missing or short key stops the process before any Spring
 * context exists. A RuntimeException from app.run is caught and logged rather than rethrown, so
 * main then returns normally. A jasypt decryption failure anywhere in the exception list adds a
 * dedicated log line.
 */
package obvatia;

import obvatia.constants.Constants;
import obvatia.utils.Utils;

import java.util.List;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class AbsMessageAgentApplication {
    /**
     * Length is counted in Java chars: a 31-character key is rejected and a 32-character key
     * passes.
     */
    private static final int ENCRYPTION_KEY_MIN_LENGTH = 32;
    private static final String ERR_ENCRYPTION_KEY_MISSING = "Environment variable " + Constants.ENV_ENCRYPTION_KEY.getName() + " is missing!";
    private static final String ERR_ENCRYPTION_TOO_SHORT = "Environment variable " + Constants.ENV_ENCRYPTION_KEY.getName() + " should have at least " + ENCRYPTION_KEY_MIN_LENGTH + " characters!";
    private static final Logger log = LoggerFactory.getLogger(AbsMessageAgentApplication.class);

    public static void main(String[] args) {
        validateEncryptionKey(System.getenv(Constants.ENV_ENCRYPTION_KEY.getName()));
        // create a Spring Application instance
        SpringApplication app = new SpringApplication(AbsMessageAgentApplication.class);
        try {
            //run the application
            app.run(args);
        } catch (RuntimeException ex) {
            // Ekdiwkoume mexri to root cause...
            List<Throwable> stackExceptions = Utils.retrieveExceptionsList(ex);
            //... gia na mporesoume na vroume to exception tou jansypt...
            if (stackExceptions.stream()
                    .anyMatch(EncryptionOperationNotPossibleException.class::isInstance)) {
                log.error("Failed to decrypt sensitive credentials from application.properties file!");
            }
            log.error("Application failed to start!");
        }

    }

    /**
     * Logs and then throws, so the exception leaves main uncaught before Spring starts.
     */
    static void validateEncryptionKey(String encryptionKey){
        if (encryptionKey == null) {
            log.error(ERR_ENCRYPTION_KEY_MISSING);
            throw new RuntimeException(ERR_ENCRYPTION_KEY_MISSING);
        }
        if (encryptionKey.length() < ENCRYPTION_KEY_MIN_LENGTH) {
            log.error(ERR_ENCRYPTION_TOO_SHORT);
            throw new RuntimeException(ERR_ENCRYPTION_TOO_SHORT);
        }
    }

}
