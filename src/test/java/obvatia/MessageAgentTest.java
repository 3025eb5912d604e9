/*
 * Drives the running service end to end. Tests insert MESSAGE, MESSAGE_EMAIL and
 * MESSAGE_ATTACHMENT rows with JdbcTemplate, then poll until the scheduled sender has delivered
 * mail to the embedded SMTP server or logged the expected text. Each wait reads captured console
 * output or database state, and fails the test after 20 seconds. Cleanup after each test empties
 * the message tables and the mailboxes, because the Spring context and the mail server live for
 * the whole class.
 */
package obvatia;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.constants.SmtpSettings;
import obvatia.services.SmtpConfigServerCacheService;
import obvatia.utils.SmtpServerConnectionChecker;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The whole service against PostgreSQL and GreenMail: its scheduled tasks send what the tests
 * queue. The plants come from data.sql: A's SMTP settings are valid, B's password is wrong.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class MessageAgentTest {

    /** Started before the context, so that the SMTP check at start finds it. */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(3125, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("planta@example.com", "planta", "secretA"))
            .withPerMethodLifecycle(false);

    /** A 4x4 WebP picture, half of it transparent. */
    private static final byte[] WEBP = Base64.getDecoder().decode("UklGRh4AAABXRUJQVlA4TBEAAAAvA8AAEA8Q8x/zH4wORPQ/AAA=");
    /**
     * Logged by a round of the sending task that found nothing due. Seeing it after the mails
     * arrive means no further send is pending.
     */
    private static final String IDLE = "There are no messages to be sent !";

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private SmtpConfigServerCacheService smtpConfigServerCacheService;
    @Autowired
    private SmtpServerConnectionChecker smtpServerConnectionChecker;

    /**
     * Rows keyed by a message id are deleted before MESSAGE itself.
     */
    @AfterEach
    void clear() throws Exception {
        jdbc.update("DELETE FROM MESSAGE_ATTACHMENT");
        jdbc.update("DELETE FROM MESSAGE_EMAIL");
        jdbc.update("DELETE FROM MESSAGE_LOG");
        jdbc.update("DELETE FROM MESSAGE");
        // Units above 20 are only those a test inserts. The units 10 and 20 used throughout stay
        // in place.
        jdbc.update("DELETE FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID > 20");
        // The server is shared by all tests, so received mail must be purged, or later counts
        // would include it.
        greenMail.purgeEmailFromAllMailboxes();
    }

    @Test
    void smtpCheckHoldsBackTheMessagesOfAPlantThatFailed(CapturedOutput output) {
        // Calling the cache load directly repeats the per-plant SMTP check. Its outcome goes to
        // the log and to the static failedPlantIds.
        smtpConfigServerCacheService.mailSenderConfigs();

        assertThat(output.getOut())
                .contains("SMTP Connection Test for Plant with code A : SUCCESS!")
                .contains("SMTP Connection Test for Plant with code B: FAILED - Authentication Error.")
                .contains("Messages from Plant with code B will not be sent!");
        // Plant B has id 2, and it is the only id recorded as failed.
        assertThat(SmtpConfigServerCacheService.failedPlantIds.get()).containsExactly(2L);

        // Added after the start: a unit of plant A, and one of plant 3, which no check has covered.
        jdbc.update("INSERT INTO BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION, DIVISION_ID, REGION_ID, SYSTEMUSER_ID, TIMESTAMP, PLANT_ID, MERCHANTID)"
                + " VALUES (30, 'BUA2', 'New unit', 1, 1, 1, CURRENT_DATE, 1, 1), (40, 'BUC', 'New unit', 1, 1, 1, CURRENT_DATE, 3, 1)");
        // Units 10 and 20 belong to plants A and B; unit 30 was just added to A and unit 40 to
        // plant 3.
        queueEmail(1, 10, "a@example.com", "From A");
        queueEmail(2, 20, "b@example.com", "From B");
        queueEmail(3, 30, "a@example.com", "From a new unit of A");
        queueEmail(4, 40, "c@example.com", "From plant 3");
        // Two mails are expected: both units of plant A are sent, while plant B and the unchecked
        // plant 3 are held back.
        waitUntilSentAndIdle(output, 2);

        assertThat(greenMail.getReceivedMessages()).extracting(MimeMessage::getSubject)
                .containsExactlyInAnyOrder("From A", "From a new unit of A");
        // Held-back messages stay queued, with status 0 and no process timestamp.
        assertThat(jdbc.queryForList("SELECT STATUS, PROCESSTIMESTAMP FROM MESSAGE WHERE MESSAGE_ID IN (2, 4)")).hasSize(2)
                .allSatisfy(row -> assertThat(row).containsEntry("status", 0L).containsEntry("processtimestamp", null));
    }

    @Test
    void connectionCheckTellsClosedPortFromUnknownHost(CapturedOutput output) throws Exception {
        // Binding to port 0 gets a free port from the OS. Closing the socket at once leaves a port
        // where connections are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Keys are plant ids, and the output reports ids 1 and 2 under codes A and B.
        List<Long> failed = smtpServerConnectionChecker.testSmtpServerConnection(Map.of(
                1L, smtpSettings("127.0.0.1", String.valueOf(closedPort)),
                2L, smtpSettings("no-such-host.invalid", "25")));

        // Both fail, but for different reasons, which only the logged text tells apart.
        assertThat(failed).containsExactlyInAnyOrder(1L, 2L);
        assertThat(output.getOut())
                .contains("Plant with code A: FAILED - Connection failed. Port may be incorrect: " + closedPort)
                .contains("Plant with code B: FAILED - Host is unknown: no-such-host.invalid");
    }

    @Test
    void sendsDueEmailWithRecipientsInlineImagesAndAttachment(CapturedOutput output) throws Exception {
        // Set to yesterday, then compared against TIMESTAMP to prove that sending rewrote that
        // column.
        LocalDateTime queuedAt = LocalDateTime.now().minusDays(1);
        // Queued five minutes ago, so it is due on the next round.
        queueMessage(100, 10, 1, 0, LocalDateTime.now().minusMinutes(5));
        // The two TO addresses are joined by "; " and must become separate recipients. The body
        // holds markup and a #E marker, which the HTML assertion shows is replaced by the first
        // image.
        jdbc.update("INSERT INTO MESSAGE_EMAIL (MESSAGE_ID, TOADDRESS, CC, SUBJECT, SENDER, MESSAGE) VALUES (?, ?, ?, ?, ?, ?)",
                100, "one@example.com; two@example.com", "cc@example.com", "Invoice 100", "plant-a@example.com",
                "Dear customer,\nsee <b>this</b> #E here");
        // A 4x4 blank PNG made at run time, so the test needs no image file.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        attach(100, 1, "red.png", png.toByteArray());
        // Expected to reach the mail as JPEG, named blue.jpg, at its original width of 4.
        attach(100, 2, "blue.webp", WEBP);
        // Not an image, so it must go out as a regular attachment rather than inline.
        attach(100, 3, "note.txt", "hello attachment".getBytes());
        // A second due e-mail; of the five messages queued here, it and message 100 are the two
        // that get sent.
        queueEmail(101, 10, "one@example.com", "Second");
        // Not to be sent: due tomorrow, cancelled, and an SMS.
        queueMessage(102, 10, 1, 0, LocalDateTime.now().plusDays(1));
        // Status 3 is left alone and stays 3 after the rounds.
        queueMessage(103, 10, 1, 3, LocalDateTime.now().minusMinutes(5));
        // Only type 1 goes out by mail, so this one keeps status 0.
        queueMessage(104, 10, 2, 0, LocalDateTime.now().minusMinutes(5));

        // GreenMail keeps one copy per recipient: three for Invoice 100 (two TO, one CC) plus one
        // for Second.
        waitUntilSentAndIdle(output, 4);

        // Several copies carry this subject, and any one of them serves.
        MimeMessage mail = List.of(greenMail.getReceivedMessages()).stream()
                .filter(received -> subject(received).equals("Invoice 100")).findFirst().orElseThrow();
        assertThat(mail.getRecipients(RecipientType.TO)).extracting(Object::toString)
                .containsExactly("one@example.com", "two@example.com");
        assertThat(mail.getRecipients(RecipientType.CC)).extracting(Object::toString).containsExactly("cc@example.com");
        assertThat(((InternetAddress) mail.getFrom()[0]).getAddress()).isEqualTo("plant-a@example.com");
        // The outer multipart holds the body and the attachments; the inner one holds the HTML and
        // its inline images.
        Multipart mixed = (Multipart) mail.getContent();
        Multipart related = (Multipart) mixed.getBodyPart(0).getContent();
        // The body's markup is escaped to text, the newline becomes <br/>, and the first image
        // sits where #E was. With no marker left, the second image is appended at width 300 under
        // a .jpg name.
        assertThat((String) related.getBodyPart(0).getContent())
                .contains("<body>Dear customer,<br/>see &lt;b&gt;this&lt;/b&gt; <div style=\"margin: 10px 0;\"><img src=\"cid:image_cid_1\"")
                .contains("alt=\"red.png\"></div> here<div")
                .contains("<img src=\"cid:image_cid_2\" width=\"300\" style=\"display: block;\" alt=\"blue.jpg\">");
        assertThat(related.getBodyPart(1).isMimeType("image/png")).isTrue();
        assertThat(related.getBodyPart(2).isMimeType("image/jpeg")).isTrue();
        // Decoding the converted picture proves it is a readable image of the source width.
        assertThat(ImageIO.read(related.getBodyPart(2).getInputStream()).getWidth()).isEqualTo(4);
        Part attachment = mixed.getBodyPart(1);
        assertThat(attachment.getFileName()).isEqualTo("note.txt");
        assertThat(attachment.getInputStream().readAllBytes()).isEqualTo("hello attachment".getBytes());

        // Ordered by id, 100 to 104: the two sent messages become 1, and the rest keep 0, 3 and 0.
        assertThat(jdbc.queryForList("SELECT MESSAGE_ID, STATUS FROM MESSAGE ORDER BY MESSAGE_ID"))
                .extracting(row -> row.get("status"))
                .containsExactly(1L, 1L, 0L, 3L, 0L);
        // Sending sets PROCESSTIMESTAMP and moves TIMESTAMP past the value queueMessage wrote a
        // day back.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM MESSAGE WHERE MESSAGE_ID = 100 AND PROCESSTIMESTAMP IS NOT NULL AND TIMESTAMP > ?",
                Integer.class, queuedAt)).isEqualTo(1);
        // Only sent messages get a log row, and it carries the SYSTEMUSER_ID 7 that the queue rows
        // were written with.
        assertThat(jdbc.queryForList("SELECT MESSAGE_ID, STATUS, SYSTEMUSER_ID FROM MESSAGE_LOG ORDER BY MESSAGE_ID"))
                .containsExactly(Map.of("message_id", 100L, "status", 1L, "systemuser_id", 7L),
                        Map.of("message_id", 101L, "status", 1L, "systemuser_id", 7L));
    }

    @Test
    void failedSendGetsStatus4AndLogsTheReason(CapturedOutput output) {
        // This message has no MESSAGE_EMAIL row.
        queueMessage(105, 10, 1, 0, LocalDateTime.now().minusMinutes(5));
        queueEmail(106, 10, "one@example.com", "Too large");
        // One byte over 10 MiB, so the size check rejects it.
        attach(106, 1, "big.bin", new byte[10 * 1024 * 1024 + 1]);
        // An empty TO field yields no addresses, so the send fails.
        queueEmail(107, 10, "", "No recipient");

        // Waits on the database rather than on mail, because none of the three should reach the
        // server.
        waitUntil(() -> jdbc.queryForObject("SELECT COUNT(*) FROM MESSAGE WHERE STATUS = 4", Integer.class) == 3);

        // Each failure's reason lands in STATUSTEXT; for the failed send it is the exception text.
        assertThat(jdbc.queryForList("SELECT MESSAGE_ID, STATUS, STATUSTEXT FROM MESSAGE_LOG ORDER BY MESSAGE_ID"))
                .containsExactly(
                        Map.of("message_id", 105L, "status", 4L, "statustext", "There is no messageEmail with id 105 !"),
                        Map.of("message_id", 106L, "status", 4L, "statustext", "Attachments are too large to send, the email is not sent"),
                        Map.of("message_id", 107L, "status", 4L, "statustext", "Failed messages: jakarta.mail.SendFailedException: No recipient addresses"));
        assertThat(greenMail.getReceivedMessages()).isEmpty();
    }

    @Test
    void dailyLimitStopsSending(CapturedOutput output) {
        // Six messages already marked sent, with TIMESTAMP set to now by queueMessage, so they are
        // expected to fill today's quota.
        for (int id = 1; id <= 6; id++) {
            queueMessage(id, 10, 1, 1, LocalDateTime.now().minusHours(1));
        }
        String limitReached = "The daily email limit was reached";
        // The first notice proves the limit took effect before anything new is queued.
        waitUntil(() -> output.getOut().contains(limitReached));
        queueEmail(7, 10, "one@example.com", "Over the limit");
        // Only output written after this point counts, so the earlier notice cannot satisfy the
        // next wait.
        int from = output.getOut().length();

        // A fresh notice means a later round ran and still found the limit reached.
        waitUntil(() -> output.getOut().indexOf(limitReached, from) >= 0);

        // Message 7 is still queued, and nothing was delivered.
        assertThat(jdbc.queryForObject("SELECT STATUS FROM MESSAGE WHERE MESSAGE_ID = 7", Long.class)).isZero();
        assertThat(greenMail.getReceivedMessages()).isEmpty();
    }

    /** Waits until the mails are in and a later round of the task found nothing more to send. */
    private void waitUntilSentAndIdle(CapturedOutput output, int mails) {
        // Waits for the exact mail count first, so an idle round logged before sending began
        // cannot end the wait.
        waitUntil(() -> greenMail.getReceivedMessages().length == mails);
        // Only idle notices written after the mails arrived are searched.
        int from = output.getOut().length();
        waitUntil(() -> output.getOut().indexOf(IDLE, from) >= 0);
    }

    /**
     * TIMESTAMP is now for status 1 and yesterday otherwise. The limit test relies on sent rows
     * dated today; the send test relies on queued rows being older than queuedAt.
     */
    private void queueMessage(long id, long businessUnitId, long type, long status, LocalDateTime toBeSent) {
        jdbc.update("INSERT INTO MESSAGE (MESSAGE_ID, BUSINESSUNIT_ID, MESSAGE_TYPE, STATUS, TOBESENT_DATETIME, CREATIONUSER_ID, SYSTEMUSER_ID, TIMESTAMP)"
                + " VALUES (?, ?, ?, ?, ?, 1, 7, ?)", id, businessUnitId, type, status, toBeSent,
                status == 1 ? LocalDateTime.now() : LocalDateTime.now().minusDays(1));
    }

    private void queueEmail(long id, long businessUnitId, String to, String subject) {
        // Due id minutes ago, so it is already due. The subject doubles as the body.
        queueMessage(id, businessUnitId, 1, 0, LocalDateTime.now().minusMinutes(id));
        jdbc.update("INSERT INTO MESSAGE_EMAIL (MESSAGE_ID, TOADDRESS, SUBJECT, SENDER, MESSAGE) VALUES (?, ?, ?, ?, ?)",
                id, to, subject, "plant@example.com", subject);
    }

    private void attach(long messageId, long number, String name, byte[] content) {
        // lo_from_bytea(0, ?) is PostgreSQL's: it stores the bytes as a large object with a
        // server-chosen OID and puts that OID in the blob column.
        jdbc.update("INSERT INTO MESSAGE_ATTACHMENT (MESSAGE_ID, ATTACHMENT_NO, MESSAGE_TYPE, ATTACHEMENTNAME, ATTACHEMENT_BLOB, SYSTEMUSER_ID)"
                + " VALUES (?, ?, 1, ?, lo_from_bytea(0, ?), 7)", messageId, number, name, content);
    }

    /**
     * Plant A's GreenMail credentials, so only host and port vary between cases.
     */
    private static Map<SmtpSettings, String> smtpSettings(String host, String port) {
        return Map.of(SmtpSettings.MAIL_SMTP_HOST, host, SmtpSettings.MAIL_PORT, port,
                SmtpSettings.MAIL_USERNAME, "planta", SmtpSettings.MAIL_PASSWORD, "secretA");
    }

    /**
     * Wraps the checked exception of getSubject so the method fits inside a stream lambda.
     */
    private static String subject(MimeMessage message) {
        try {
            return message.getSubject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls every 100 ms and fails with an assertion once 20 seconds pass without the condition
     * holding.
     */
    private static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("waited 20 s").isLessThan(deadline);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers' lambdas need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
