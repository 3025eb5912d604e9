/*
 * Fetches a message's attachments by the message-id part of their composite key. An empty list
 * means the message has none, which still passes the size check.
 */
package obvatia.repositories;

import obvatia.entities.MessageAttachment;
import obvatia.entities.compositekeys.MessageAttachmentId;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface MessageAttachmentRepo
		extends JpaRepository<MessageAttachment, MessageAttachmentId> {

	@Query("select MA from MessageAttachment MA where MA.messageAttachmentId.messageId = ?1")
	List<MessageAttachment> findByMessageId(long messageId);
}
