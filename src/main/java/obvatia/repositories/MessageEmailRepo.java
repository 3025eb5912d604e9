/*
 * Loads a message's email envelope, keyed by the message's own id.
 */
package obvatia.repositories;

import obvatia.entities.MessageEmail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MessageEmailRepo extends JpaRepository<MessageEmail, Long> {

}
