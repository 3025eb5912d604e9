/*
 * Runs one sending round. It refreshes the business-unit-to-plant map and excludes units whose
 * plant failed the SMTP check or has no cached settings. It then fetches up to 10 due new emails,
 * claims each, sends it, raises the daily counter in SendEmails and pauses for a delay that
 * shrinks as that counter grows.
 */
package obvatia.services;

import obvatia.constants.MessageType;
import obvatia.constants.Status;
import obvatia.entities.Message;
import obvatia.repositories.BusinessUnitRepo;
import obvatia.repositories.MessageRepo;
import obvatia.tasks.SendEmails;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MessageReaderService {

	private static final Logger LOG = LoggerFactory.getLogger(MessageReaderService.class);

	private final BusinessUnitRepo businessUnitRepo;

	/**
	 * Both delays are in milliseconds, since they end up in Thread.sleep.
	 */
	@Value("${delay.between.emails}")
	private int DELAY_BETWEEN_EMAILS;
	@Value("${min.delay.between.emails}")
	private int MIN_DELAY_BETWEEN_EMAILS;
	/**
	 * Replaced as a whole by init, never edited in place.
	 */
	private Map<Long, Long> buIdWithPlantId = new HashMap<>();
	private final EmailSenderService emailSenderService;
	private final MessageRepo messageRepo;

	public MessageReaderService(EmailSenderService emailSenderService,
			MessageRepo messageRepo,
			BusinessUnitRepo businessUnitRepo) {
		this.emailSenderService = emailSenderService;
		this.messageRepo = messageRepo;
		this.businessUnitRepo = businessUnitRepo;
	}

	/**
	 * Loaded at startup and again at the start of every round, so business units added later map
	 * to their plant.
	 */
	@PostConstruct
	public void init() {
		// Collectors.toMap throws IllegalStateException if a business unit id appears twice in the
		// rows.
		buIdWithPlantId = businessUnitRepo.findBuIdsAndPlantIds()
				.stream()
				.collect(Collectors.toMap(row -> (Long) row[0],
						row -> (Long) row[1]));

	}

	public void sendTheFirst10UnsentEmails() {
		// One instant serves as both the due-date cutoff and the claim timestamp for the whole
		// batch.
		LocalDateTime now = LocalDateTime.now();
		init();
		// Failed plants are translated into their business unit ids, because the query filters on
		// businessUnitId.
		List<Long> failedBusinessUnitIds = new ArrayList<>();
		for (Long plantId : SmtpConfigServerCacheService.failedPlantIds.get()) {
			for (Map.Entry<Long, Long> entry : buIdWithPlantId.entrySet()) {
				if (entry.getValue().equals(plantId)) {
					failedBusinessUnitIds.add(entry.getKey());
				}
			}
		}
		// Plants that no SMTP check has covered yet have no settings to send with: held back too.
		buIdWithPlantId.forEach((buId, plantId) -> {
			if (!SmtpConfigServerCacheService.mailSenderConfigMap.get().containsKey(plantId)) {
				failedBusinessUnitIds.add(buId);
			}
		});
		List<Message> unsentMessages = messageRepo.findTop10MessagesToBeSent(List.of(Status.NEW), now, MessageType.EMAIL,
				failedBusinessUnitIds);
		if (unsentMessages.isEmpty()) {
			LOG.error("There are no messages to be sent !");
		} else {
			for (Message message : unsentMessages) {
				// A result of 0 means the message was already claimed, so it is skipped here and
				// not sent twice.
				if (messageRepo.updateProcessTimestamp(message.getMessageId(), now) > 0) {
					LOG.info("Updated PROCESSTIMESTAMP for messageId: {}", message.getMessageId());
					// The plant id picks which cached SMTP settings configMailSender applies.
					Long plantId = buIdWithPlantId.get(message.getBusinessUnitId());
					emailSenderService.sendEmailWithAttachment(message, plantId);
					// Counts every processed message, including ones that ended in error, since
					// sendEmailWithAttachment returns no outcome.
					SendEmails.emailsSentToday++;
					try {
						Thread.sleep(delayBetweenEmails(SendEmails.emailsSentToday));
					} catch (InterruptedException e) {
						// Restores the interrupt flag; each later Thread.sleep in this batch then
						// throws at once, so the remaining messages go out without pauses.
						Thread.currentThread().interrupt();
						LOG.warn("Thread sleep interrupted while sending email for messageId: {}",
								message.getMessageId());
					}
				}
			}
		}
	}

	/**
	 * Cuts 10% of the base delay per 50 emails sent today, floored at the minimum. Example: base
	 * 1000, 120 sent gives steps = 2 and 1000 − 2 × 100 = 800; at 500 sent the delay reaches 0, so
	 * the minimum applies.
	 */
	private int delayBetweenEmails(int emailsSentToday) {
		int steps = emailsSentToday / 50;
		double reductionPerStep = DELAY_BETWEEN_EMAILS * 0.1;
		int reducedDelay = (int) (DELAY_BETWEEN_EMAILS - steps * reductionPerStep);
		return Math.max(reducedDelay, MIN_DELAY_BETWEEN_EMAILS);
	}
}
