package obvatia.utils;

import obvatia.config.mail.JavaMailSenderProvider;
import obvatia.constants.SmtpSettings;
import obvatia.repositories.PlantRepo;

import jakarta.annotation.PostConstruct;
import jakarta.mail.AuthenticationFailedException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.angus.mail.util.MailConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.stereotype.Component;

/**
 * Utility class for checking the connection to SMTP servers.
 * <p>
 * It checks that the SMTP server configuration (host, port, username, and password)
 * is correct and the server is reachable.
 * <p>
 * Results are logged per plant code, looked up from the plant ID.
 */
@Component
public class SmtpServerConnectionChecker {
    private static final Logger LOG = LoggerFactory.getLogger(SmtpServerConnectionChecker.class);
    private final JavaMailSenderProvider mailSenderProvider;
    private final PlantRepo plantRepo;
    /**
     * Filled once at startup. A plant ID added after that is logged with a null code.
     */
    private Map<Long, String> plantIdAndCode;

    public SmtpServerConnectionChecker(JavaMailSenderProvider mailSenderProvider, PlantRepo plantRepo) {
        this.mailSenderProvider = mailSenderProvider;
        this.plantRepo = plantRepo;
    }

    /**
     * Initializes the mapping between plant IDs and their corresponding plant codes after the bean has been constructed.
     * This map is used for logging purposes during SMTP connection testing.
     */
    @PostConstruct
    public void init() {
        // Each row is read as [Long id, String code]. Collectors.toMap throws
        // IllegalStateException if the same plant ID appears twice.
        plantIdAndCode = plantRepo.getPlantIdsAndCode().stream()
                .collect(Collectors.toMap(row -> (Long) row[0], row -> (String) row[1]));
    }

    /**
     * Tests the SMTP connection for a map of provided configurations.
     *
     * @param mailSenderConfigs A map where the key is the plant ID and the value is another map
     * containing the {@link SmtpSettings} (host, port, username, password) for that plant.
     * @return A {@link List} of plant IDs for which the SMTP connection test failed.
     */
    public List<Long> testSmtpServerConnection(Map<Long, Map<SmtpSettings, String>> mailSenderConfigs) {

        List<Long> failedPlantIds = new ArrayList<>();

        // Each plant is tested independently, so one failure does not stop the rest from being
        // checked. An empty map gives an empty list.
        mailSenderConfigs.forEach((plantId, mailSenderConfig) -> {
            JavaMailSenderImpl mailSenderImpl = (JavaMailSenderImpl) mailSenderProvider.getJavaMailSenderInstance();
            if(! testConnection(plantId, mailSenderConfig, mailSenderImpl)) failedPlantIds.add(plantId);
        });

        return failedPlantIds;
    }

    private boolean testConnection(Long plantId, Map<SmtpSettings, String> mailSenderConfigs, JavaMailSenderImpl mailSenderImpl){

        String plantCode = plantIdAndCode.get(plantId);

        // Settings must be applied first, because testConnection connects with whatever host, port
        // and credentials the sender holds at that moment. A port that will not parse fails the test.
        if (!configMailSender(plantCode, mailSenderConfigs, mailSenderImpl)) return false;

        try {
            mailSenderImpl.testConnection();
            LOG.info("SMTP Connection Test for Plant with code {} : SUCCESS! SMTP server is reachable and credentials are valid.", plantCode);
            return true;
        } catch (AuthenticationFailedException e) {
            LOG.debug("Authentication failed: ", e);
            logFailure(plantCode, "Authentication Error. Please check your SMTP username and password.");
        } catch (MailConnectException e) {
            handleMailConnectException(e, plantCode);
        } catch (Exception e) {
            // Catch-all for any other failure, so no single plant aborts the loop. The stack trace
            // is logged only at debug level.
            LOG.error("SMTP Connection Test for Plant with code {}: FAILED - An unexpected error occurred during connection attempt. Reason: {}", plantCode, e.getMessage());
            LOG.debug("SMTP Unexpected Error Details: {}", Arrays.toString(e.getStackTrace()));
        }

        return false;

    }

    private static boolean configMailSender(String plantCode, Map<SmtpSettings, String> mailSenderConfigs, JavaMailSenderImpl mailSenderImpl){
        mailSenderImpl.setHost(mailSenderConfigs.get(SmtpSettings.MAIL_SMTP_HOST));
        try {
            // A port that will not parse is logged here, and the caller then skips the connection
            // test.
            mailSenderImpl.setPort(Integer.parseInt(mailSenderConfigs.get(SmtpSettings.MAIL_PORT)));
        } catch (NumberFormatException e){
            LOG.error("SMTP Connection Test for Plant with code {}: FAILED the MAIL PORT {} could not be parsed !", plantCode, mailSenderConfigs.get(SmtpSettings.MAIL_PORT));
            return false;
        }
        mailSenderImpl.setUsername(mailSenderConfigs.get(SmtpSettings.MAIL_USERNAME));
        mailSenderImpl.setPassword(mailSenderConfigs.get(SmtpSettings.MAIL_PASSWORD));
        return true;
    }

    /**
     * The wrapped cause separates an unresolvable host from a refused connection. Any other cause
     * is logged with the exception message.
     */
    private static void handleMailConnectException(MailConnectException e, String plantCode) {
        Throwable cause = e.getCause();
        if (cause instanceof UnknownHostException) {
            logFailure(plantCode, "Host is unknown: " + e.getHost());
        } else if (cause instanceof ConnectException) {
            logFailure(plantCode, "Connection failed. Port may be incorrect: " + e.getPort());
        } else {
            logFailure(plantCode, "Mail connection failed: " + e.getMessage());
        }
    }

    private static void logFailure(String plantCode, String reason){
        LOG.error("SMTP Connection Test for Plant with code {}: FAILED - {}", plantCode, reason);
        LOG.error("Messages from Plant with code {} will not be sent!", plantCode);
    }

}
