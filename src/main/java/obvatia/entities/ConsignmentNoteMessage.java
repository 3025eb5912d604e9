/*
 * JPA entity for CONSIGNMENTNOTEMESSAGE that links a consignment note to a message. It is keyed by
 * the note id alone and exposes getters only.
 */
package obvatia.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Date;

@Entity
@Table(name = "CONSIGNMENTNOTEMESSAGE")
public class ConsignmentNoteMessage {

    @Id

    @Column(name = "CONSIGNMENTNOTE_ID")
    private long consignmentNoteId;

    private long messageId;

    @Column(name = "SYSTEMUSER_ID")
    private long systemUserId;

    @Column(name = "TIMESTAMP")
    private Date timeStamp;


    public long getConsignmentNoteId() {
        return consignmentNoteId;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getSystemUserId() {
        return systemUserId;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }


}
