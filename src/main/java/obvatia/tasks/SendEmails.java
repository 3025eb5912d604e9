/*
 * Every two seconds, counts the messages marked SENT since midnight today and asks
 * MessageReaderService to send more while that count is below the daily.emails.limit property. The
 * public static emailsSentToday holds the latest count, overwritten on each run.
 */
package obvatia.tasks;

import obvatia.constants.Status;
import obvatia.repositories.MessageRepo;
import obvatia.services.MessageReaderService;

import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Runs every scheduled round. It sends only while today's count of sent messages is below the
 * configured daily limit.
 */
@Component
public class SendEmails {

    private static final Logger LOG = LoggerFactory.getLogger(SendEmails.class);

    @Value("${daily.emails.limit}")
    private int DAILY_EMAIL_LIMIT;

    public static int emailsSentToday;

    private final MessageReaderService messageReaderService;
    private final MessageRepo messageRepo;

    public SendEmails(MessageReaderService messageReaderService, MessageRepo messageRepo) {
        this.messageReaderService = messageReaderService;
        this.messageRepo = messageRepo;
    }

    /**
     * With fixedDelay, the next run starts two seconds after the previous one finishes, so a slow
     * batch never overlaps the next check.
     */
    @Scheduled(fixedDelay = 2000)
    public void scheduleEmailSending(){

        LOG.info("Checking if the daily number of sent emails is not passed .........");

        // LocalDate.now() uses the system default time zone, so "today" starts at that zone's
        // midnight and the count resets there.
        emailsSentToday = messageRepo.getNumberOfEmailsSentToday(
                Status.SENT,
                LocalDate.now().atStartOfDay()
        );

        if(emailsSentToday < DAILY_EMAIL_LIMIT){
            LOG.info("Checking for emails to be sent!");
            messageReaderService.sendTheFirst10UnsentEmails();
        } else {
            LOG.info("The daily email limit was reached, email sending may be resumed tomorrow .......");
        }

    }

}
