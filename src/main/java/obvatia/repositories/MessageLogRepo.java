/*
 * Writes status history rows for messages, one per status change, keyed by message id and
 * timestamp.
 */
package obvatia.repositories;

import obvatia.entities.MessageLog;
import obvatia.entities.compositekeys.MessageLogKey;

import java.time.LocalDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MessageLogRepo extends JpaRepository<MessageLog, MessageLogKey> {

	/**
	 * Runs as a JPQL insert statement rather than persisting an entity; EmailSenderService calls
	 * it inside sendEmailWithAttachment's transaction, right after updating the message's status.
	 */
	@Modifying
	@Query("insert into MessageLog (id.messageId, id.timeStamp, messageType, status, statusText, systemUserId)"
			+ " values (:messageId, :timeStamp, :messageType, :status, :statusText, :systemUserId)")
	void insertMessageLog(@Param("messageId") long messageId, @Param("timeStamp") LocalDateTime timeStamp,
			@Param("messageType") long messageType, @Param("status") long status,
			@Param("statusText") String statusText, @Param("systemUserId") long systemUserId);
}
