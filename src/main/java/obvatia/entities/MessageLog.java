/*
 * Maps MESSAGE_LOG rows to fields that only JPA reads and writes, since the class has no
 * accessors.
 */
package obvatia.entities;

import obvatia.entities.compositekeys.MessageLogKey;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * One row per send attempt of a message, written by MessageLogRepo.insertMessageLog.
 */
@Entity
@Table(name = "MESSAGE_LOG")
public class MessageLog {

    /**
     * Message id plus timestamp, so one message can hold several log rows as long as their
     * timestamps differ.
     */
    @EmbeddedId
    private MessageLogKey id;

    @Column(name = "MESSAGETYPE")
    private long messageType;

    @Column(name = "STATUS")
    private long status;

    @Column(name = "STATUSTEXT")
    private String statusText;

    @Column(name = "SYSTEMUSER_ID")
    private long systemUserId;
}
