package obvatia.config.jasypt;

import obvatia.constants.Constants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jasypt.encryption.StringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Runs after startup, so the running context has already loaded the plain values. The rewritten
 * file only takes effect on the next start.
 */
@Component
public class PropertyEncryptor implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(PropertyEncryptor.class);
    private final StringEncryptor encryptor;

    public PropertyEncryptor( @Qualifier("jasyptStringEncryptor") StringEncryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        //we need the path object to get the file lines and the "Files.write" method
        Path filePath = Path.of(Constants.CONFIG_FILE_LOCATION.getName());
        //check if file exists or not
        if (Files.notExists(filePath)) {
            LOG.error("Please check the location of the application.properties file.It must be in the 'config' folder !");
            return;
        }

        // Read, encryption and write errors are only logged. readAllLines expects UTF-8 and throws
        // on other content.
        try {
            //read all the lines in a list
            List<String> filelines = Files.readAllLines(filePath);
            boolean needsUpdate = false;

            //names of all the Constants values, checked as property keys to be encrypted
            List<String> propertiesToEncrypt = Constants.getNamesOfAllPropertiesToBeEncrypted();

            // Lines are trimmed before matching, so "key = value" with a space before '=' is never
            // matched, and a rewritten line loses its indentation.
            for (int i = 0; i < filelines.size(); i++) {
                //retrieve a line from the application.properties
                String line = filelines.get(i).trim();
                // A line holding ENC( anywhere is skipped, so a value is encrypted only once
                // across restarts.
                for (String property : propertiesToEncrypt) {
                    //check if a line from the list properties line starts with a  value included in the list and doesn't contain substring ENC
                    if (line.startsWith(property + "=") && !line.contains("ENC(")) {
                        //ecstract the value of the property and trim the blank spaces
                        String originalValue = line.substring((property + "=").length()).trim();
                        String encryptedValue = encryptor.encrypt(originalValue);
                        //save the encrypted value
                        filelines.set(i, property + "=ENC(" + encryptedValue + ")");
                        needsUpdate = true;
                    }
                }
            }
            //rewrite the property file with the lines containing the encrypted sensitive values
            if (needsUpdate) {
                // Rewrites the whole file in UTF-8; unmatched lines keep their trimmed-off
                // original form.
                Files.write(filePath, filelines);
                LOG.warn("Sensitive credentials encrypted and saved to {}", Constants.APPLICATION_PROPERTIES_FILEPATH.getName());
            } else
                LOG.info("Sensitive credentials are already encrypted.");
        } catch (Exception e) {
            LOG.error("Error while trying to encrypt sensitive credentials!", e);
        }
    }
}
