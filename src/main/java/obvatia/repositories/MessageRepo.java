/*
 * Queries and updates queued messages: selecting due, unclaimed emails in batches, claiming one
 * atomically, recording status changes and counting sent ones. The claim query runs in its own
 * transaction so the claim holds independently of the sending that follows it.
 */
package obvatia.repositories;

import obvatia.entities.Message;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public interface MessageRepo extends JpaRepository<Message, Long> {

	/**
	 * Picks at most 10 due, unclaimed messages of the given type, oldest scheduled first. The list
	 * bound as failedPlantIds is compared with businessUnitId, so callers pass business unit ids
	 * to exclude.
	 */
	@Query("select M from Message M\n\t\t where M.status in (:statuses)\n\t\t\t\t  and M.toBeSentDateTime <= :currentDateTime\n\t\t\t\t\tand M.messageType = :messageType\n\t\t\t\t\tand M.processTimeStamp is NULL\n\t\t\t\t\tand M.businessUnitId not in (:failedPlantIds)\n\t\t\t\t\torder by M.toBeSentDateTime asc fetch first 10 rows only")
	List<Message> findTop10MessagesToBeSent(@Param("statuses") List<Integer> statuses,
			@Param("currentDateTime") LocalDateTime currentDateTime,
			@Param("messageType") Integer messageType, @Param("failedPlantIds") List<Long> failedPlantIds);

	/**
	 * Changes status and timestamp without loading the entity, so the passed-in Message object
	 * keeps its old status.
	 */
	@Modifying
	@Query("update Message M set M.status = :newStatus, M.timeStamp = :currentTimeStamp where M.messageId = :messageId")
	void updateStatusAndTimeByMessageId(@Param("newStatus") int newStatus,
			@Param("messageId") long messageId, @Param("currentTimeStamp") LocalDateTime currentTimeStamp);

	/**
	 * Native SQL count of messages with the given status whose TIMESTAMP is at or after the given
	 * moment.
	 */
	@Query(value =
			"select count(*) from MESSAGE M where M.STATUS = :status and M.TIMESTAMP >= :currentDateTime",
			nativeQuery = true)
	int getNumberOfEmailsSentToday(@Param("status") int status, LocalDateTime currentDateTime);

	/**
	 * Sets processTimeStamp only if it is still null and returns the rows changed: 1 for the
	 * caller that claimed the message, 0 if it was already claimed. REQUIRES_NEW commits the claim
	 * on its own.
	 */
	@Modifying
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@Query("update Message M SET M.processTimeStamp = :now where M.messageId = :messageId and M.processTimeStamp IS NULL")
	int updateProcessTimestamp(@Param("messageId") Long messageId, @Param("now") LocalDateTime now);
}
