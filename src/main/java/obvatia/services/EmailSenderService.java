/*
 * Sends one queued message as a MIME email. It checks total attachment size, loads the email
 * envelope, points the mail sender at the plant's cached SMTP settings, builds the message with
 * AttachmentProcessor and sends it with retries. Each outcome updates the message status and
 * appends a log row; failures before the send become the error status carrying the exception text.
 */
package obvatia.services;

import obvatia.config.mail.JavaMailSenderProvider;
import obvatia.constants.SmtpSettings;
import obvatia.constants.Status;
import obvatia.entities.Message;
import obvatia.entities.MessageAttachment;
import obvatia.entities.MessageEmail;
import obvatia.exceptions.MessageAttachmentsSizeTooLarge;
import obvatia.exceptions.MessageEmailMissing;
import obvatia.repositories.MessageAttachmentRepo;
import obvatia.repositories.MessageEmailRepo;
import obvatia.repositories.MessageLogRepo;
import obvatia.repositories.MessageRepo;
import obvatia.utils.AttachmentProcessor;
import obvatia.utils.Utils;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.unit.DataSize;

@Service
public class EmailSenderService {

	private static final Logger LOG = LoggerFactory.getLogger(EmailSenderService.class);
	/**
	 * Counts total send tries, not retries: 3 means the first send plus two more.
	 */
	private static final int SEND_ATTEMPTS = 3;

	private final JavaMailSenderProvider mailSenderProvider;
	private final MessageRepo messageRepo;
	private final MessageEmailRepo messageEmailRepo;
	private final MessageAttachmentRepo messageAttachmentRepo;
	private final MessageLogRepo messageLogRepo;
	private final AttachmentProcessor attachmentProcessor;

	public EmailSenderService(JavaMailSenderProvider mailSenderProvider, MessageRepo messageRepo,
			MessageEmailRepo messageEmailRepo, MessageAttachmentRepo messageAttachmentRepo,
			MessageLogRepo messageLogRepo, AttachmentProcessor attachmentProcessor) {
		this.mailSenderProvider = mailSenderProvider;
		this.messageRepo = messageRepo;
		this.messageEmailRepo = messageEmailRepo;
		this.messageAttachmentRepo = messageAttachmentRepo;
		this.messageLogRepo = messageLogRepo;
		this.attachmentProcessor = attachmentProcessor;
	}

	/**
	 * Transactional so the status update and log insert, both modifying queries, run inside a
	 * transaction; MessageReaderService calls this once per message it has claimed.
	 */
	@Transactional
	public void sendEmailWithAttachment(Message message, long plantId) {
		try {
			List<MessageAttachment> msgAttachments = messageAttachmentRepo
					.findByMessageId(message.getMessageId());

			// Checked first, so an oversized message is marked as an error without loading the
			// envelope or contacting SMTP.
			checkTotalAttachmentsSize(msgAttachments);

			Optional<MessageEmail> optionalMsgEmail = messageEmailRepo.findById(message.getMessageId());
			// A missing envelope is thrown into the catch below, so the message ends in error
			// status instead of staying unsent.
			if (optionalMsgEmail.isEmpty()) {
				throw new MessageEmailMissing(message.getMessageId());
			}
			MessageEmail msgEmail = optionalMsgEmail.get();

			String[] splitCCEmailAddresses = Utils.splitEmailAddresses(msgEmail.getCc());
			String[] splitBCCEmailAddresses = Utils.splitEmailAddresses(msgEmail.getBcc());
			String[] splitToEmailAddresses = Utils.splitEmailAddresses(msgEmail.getTo());

			// The plant's host, port and credentials must be set on the sender before the MIME
			// message is created and sent.
			JavaMailSender javaMailSender = configMailSender(mailSenderProvider.getJavaMailSenderInstance(), plantId);
			MimeMessage mimeMessage = javaMailSender.createMimeMessage();
			mimeMessage.addHeader("X-Mailer", "Java Mail API");
			// Multipart mode is what allows attachments to be added later; UTF-8 covers the
			// headers and body text.
			MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true, "UTF-8");

			helper.setTo(splitToEmailAddresses);
			helper.setCc(splitCCEmailAddresses);
			helper.setBcc(splitBCCEmailAddresses);
			helper.setSubject(msgEmail.getSubject());
			helper.setFrom(msgEmail.getSender());

			// The body and attachments are added only after the recipients, subject and sender are
			// set on the helper.
			attachmentProcessor.buildEmailWithAttachments(mimeMessage, msgEmail, msgAttachments);

			sendEmail(message, javaMailSender, mimeMessage);
		} catch (MessageAttachmentsSizeTooLarge | MessageEmailMissing | IllegalArgumentException |
						MessagingException | IOException e) {
			// MailException is not listed here because sendEmail handles it; a
			// NumberFormatException from parsing the port is an IllegalArgumentException and lands
			// here.
			LOG.error("Failed to send email due to non-messaging error: {}", e.getMessage());
			updateStatusToError(message, e);
		}
	}

	private static void checkTotalAttachmentsSize(List<MessageAttachment> msgAttachments)
			throws MessageAttachmentsSizeTooLarge {
		long totalAttachmentSize = msgAttachments.stream()
				.filter(attachment -> attachment.getAttachementBlob() != null)
				.mapToLong(attachment -> attachment.getAttachementBlob().length).sum();

		// The limit is 10 × 1024 × 1024 = 10,485,760 bytes, and a total equal to it still passes.
		// Example: three 4 MB blobs total 12 MB and throw, while null blobs count as zero.
		if (totalAttachmentSize > DataSize.ofMegabytes(10).toBytes()) {
			throw new MessageAttachmentsSizeTooLarge();
		}
	}

	/**
	 * Repeats the send, with no pause, until it completes without MailException or SEND_ATTEMPTS
	 * sends have failed; the status then becomes 1, or 4 with the last failure's reason.
	 */
	private void sendEmail(Message message, JavaMailSender javaMailSender,
			MimeMessage mimeMessage) {
		boolean emailSent = false;
		int failedAttempts = 0;
		while (!emailSent) {
			try {
				javaMailSender.send(mimeMessage);
				LOG.info("Email sent successfully to the SMTP server");
				updateStatusToSent(message);
				LOG.info("Updated status to SENT for Message with id {}: ", message.getMessageId());
				emailSent = true;
			} catch (MailException e) {
				LOG.warn("Email send failed with reason: {}", e.getMessage());
				// Pre-increment: after the third failure the counter equals SEND_ATTEMPTS, so the
				// error is recorded and no fourth send happens.
				if (++failedAttempts == SEND_ATTEMPTS) {
					updateStatusToError(message, e);
					return;
				}
				LOG.info("Retrying .............");
			}
		}
	}

	/**
	 * Casts to JavaMailSenderImpl, so the provider must hand out that type or a ClassCastException
	 * follows. The plant's settings come from the current cache snapshot; a port stored as
	 * "default" because its setting row is missing fails Integer.parseInt.
	 */
	public JavaMailSender configMailSender(JavaMailSender javaMailSender, Long plantId) {
		JavaMailSenderImpl javaMailSenderImpl = (JavaMailSenderImpl) javaMailSender;
		Map<Long, Map<SmtpSettings, String>> mailSenderConfigs = SmtpConfigServerCacheService.mailSenderConfigMap.get();

		javaMailSenderImpl.setPort(
				Integer.parseInt(mailSenderConfigs.get(plantId).get(SmtpSettings.MAIL_PORT)));
		javaMailSenderImpl.setUsername(mailSenderConfigs.get(plantId).get(SmtpSettings.MAIL_USERNAME));
		javaMailSenderImpl.setPassword(mailSenderConfigs.get(plantId).get(SmtpSettings.MAIL_PASSWORD));
		javaMailSenderImpl
				.setHost(mailSenderConfigs.get(plantId).get(SmtpSettings.MAIL_SMTP_HOST));

		return javaMailSenderImpl;
	}

	/**
	 * The status row and the log row both record the sent status with empty status text; each
	 * takes its own LocalDateTime.now(), so their timestamps can differ slightly.
	 */
	private void updateStatusToSent(Message message) {
		messageRepo.updateStatusAndTimeByMessageId(Status.SENT, message.getMessageId(), LocalDateTime.now());
		messageLogRepo.insertMessageLog(message.getMessageId(),
				LocalDateTime.now(), message.getMessageType(), Status.SENT, "", message.getSystemUserId());
	}

	/**
	 * The exception's message becomes the log's status text, which is how the reason for the
	 * failure is kept.
	 */
	private void updateStatusToError(Message message, Exception e) {
		messageRepo.updateStatusAndTimeByMessageId(Status.ERORR, message.getMessageId(), LocalDateTime.now());
		messageLogRepo.insertMessageLog(message.getMessageId(), LocalDateTime.now(),
				message.getMessageType(), Status.ERORR, e.getMessage(), message.getSystemUserId());
	}
}
