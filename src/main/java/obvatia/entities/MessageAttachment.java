/*
 * JPA entity for MESSAGE_ATTACHMENT rows, keyed by an embedded composite id. It carries a name and
 * content stored as character or binary large objects.
 */
package obvatia.entities;

import obvatia.entities.compositekeys.MessageAttachmentId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.util.Objects;

@Entity
@Table(name = "MESSAGE_ATTACHMENT")
public class MessageAttachment {
    @EmbeddedId
    private MessageAttachmentId messageAttachmentId;
    
    private long messageType;
    @Column(name = "ATTACHEMENTNAME")
    private String attachementName;
    @Lob
    private String attachementClob;
    @Lob
    private byte[] attachementBlob;
    @Column(name = "SYSTEMUSER_ID")
    private long systemUserId;

    public String getAttachementName() {
        return attachementName;
    }

    public byte[] getAttachementBlob() {
        return attachementBlob;
    }



    /**
     * Reads the message id from the embedded key and throws NullPointerException if the key was
     * never set.
     */
    public long getMessageId() {
        return messageAttachmentId.getMessageId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(messageAttachmentId);
    }

    /**
     * Equality follows the embedded key alone. Two attachments with no key set compare equal,
     * since Objects.equals(null, null) is true.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MessageAttachment other = (MessageAttachment) obj;
        return Objects.equals(messageAttachmentId, other.messageAttachmentId);
    }

    public void setAttachementName(String file) {
        this.attachementName = file;
    }

    public void setAttachementBlob(byte[] bytes) {
        this.attachementBlob = bytes;
    }


}
