/*
 * Composite key of MESSAGE_LOG: message id plus timestamp. Keys compare by value, so JPA can
 * identify one log row per attempt.
 */
package obvatia.entities.compositekeys;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

@Embeddable
public class MessageLogKey implements Serializable {

    @Column(name = "MESSAGE_ID")
    private long messageId;

    @Column(name = "TIMESTAMP")
    private LocalDateTime timeStamp;

    @Override
    public int hashCode() {
        return Objects.hash(messageId, timeStamp);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        MessageLogKey other = (MessageLogKey) obj;
        // Objects.equals lets two keys with null timestamps compare equal instead of throwing.
        return messageId == other.messageId && Objects.equals(timeStamp, other.timeStamp);
    }
}
