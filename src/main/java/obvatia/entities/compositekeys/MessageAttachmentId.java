/*
 * Composite key of an attachment row: message id and attachment number together. Value equality
 * lets JPA match instances loaded at different times.
 */
package obvatia.entities.compositekeys;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * A message holds several attachments, told apart by their number.
 */
@Embeddable
public class MessageAttachmentId implements Serializable {

    @Column(name = "MESSAGE_ID")
    private long messageId;

    @Column(name = "ATTACHMENT_NO")
    private long attachmentNo;

    public long getMessageId() {
        return messageId;
    }

    @Override
    public int hashCode() {
        // Hash and equality use the same two fields, so equal keys always land in the same bucket.
        return Objects.hash(messageId, attachmentNo);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // getClass() rather than instanceof, so a subclass instance never equals a base-class one.
        if (obj == null || getClass() != obj.getClass())
            return false;
        MessageAttachmentId other = (MessageAttachmentId) obj;
        return messageId == other.messageId && attachmentNo == other.attachmentNo;
    }
}
