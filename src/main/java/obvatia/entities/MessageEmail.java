package obvatia.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * The e-mail part of a Message, keyed by the same message id.
 */
@Entity
@Table(name = "MESSAGE_EMAIL")
public class MessageEmail {

    @Id
    @Column(name = "MESSAGE_ID")
    private long messageId;

    /**
     * TO is an SQL keyword, so the column has another name.
     */
    @Column(name = "TOADDRESS")
    private String to;

    @Column(name = "CC")
    private String cc;

    @Column(name = "BCC")
    private String bcc;

    @Column(name = "SUBJECT")
    private String subject;

    @Column(name = "SENDER")
    private String sender;

    @Column(name = "MESSAGE")
    private String message;

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public String getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }
}
