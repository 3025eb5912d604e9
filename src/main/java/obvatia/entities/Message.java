/*
 * JPA entity for a message record. It has no @Table, so the table name follows the entity name.
 * Identity, hashing and toString depend on messageId only.
 */
package obvatia.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Objects;

@Entity
public class Message {
    /**
     * No generator is declared, so setMessageId or the five-argument constructor must supply the
     * key before persisting.
     */
    @Id
    private long messageId;

    @Column(name = "BUSINESSUNIT_ID")
    private long businessUnitId;

    private long messageType;

    private String messageSource;

    private long status;


    @Column(name = "TOBESENT_DATETIME")
    private LocalDateTime toBeSentDateTime;

    @Column(name = "CREATIONUSER_ID")
    private long creationUserId;

    /**
     * The only time field typed as java.sql.Timestamp; the others are LocalDateTime.
     */
    @Column(name = "CREATIONTIMESTAMP")
    private Timestamp creationTimeStamp;

    @Column(name = "SYSTEMUSER_ID")
    private long systemUserId;

    @Column(name = "TIMESTAMP")
    private LocalDateTime timeStamp;

    @Column(name = "PROCESSTIMESTAMP")
    private LocalDateTime processTimeStamp;

    /**
     * Sets five fields; the remaining fields keep their defaults, 0 or null.
     */
    public Message(long messageId, long businessUnitId, long status, LocalDateTime timeStamp, Timestamp creationTimestamp) {
        this.messageId = messageId;
        this.businessUnitId = businessUnitId;
        this.status = status;
        this.timeStamp = timeStamp;
        this.creationTimeStamp = creationTimestamp;
    }

    /**
     * JPA needs this no-argument constructor to instantiate loaded rows.
     */
    public Message() {

    }

    public long getMessageId() {
        return messageId;
    }

    public long getBusinessUnitId() {
        return businessUnitId;
    }

    public long getMessageType() {
        return messageType;
    }

    public String getMessageSource() {
        return messageSource;
    }

    public long getStatus() {
        return status;
    }

    public LocalDateTime getToBeSentDateTime() {
        return toBeSentDateTime;
    }

    public long getCreationUserId() {
        return creationUserId;
    }

    public Timestamp getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public long getSystemUserId() {
        return systemUserId;
    }

    public void setSystemUserId(long systemUserId) {
        this.systemUserId = systemUserId;
    }

    public LocalDateTime getTimeStamp() {
        return timeStamp;
    }

    public LocalDateTime getProcessTimeStamp() {
        return processTimeStamp;
    }

    public void setBusinessUnitId(long businessUnitId) {
        this.businessUnitId = businessUnitId;
    }


    public void setMessageType(long messageType) {
        this.messageType = messageType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Message other = (Message) obj;
        return messageId == other.messageId;
    }

    /**
     * Shows only the id, e.g. "Message 42".
     */
    @Override
    public String toString() {
        return "Message " + messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }
}
