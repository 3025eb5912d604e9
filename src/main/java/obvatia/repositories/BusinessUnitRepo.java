/*
 * Reads business units either as distinct plant ids or as id pairs, for the SMTP config cache and
 * the unit-to-plant map.
 */
package obvatia.repositories;

import obvatia.entities.BusinessUnit;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BusinessUnitRepo extends JpaRepository<BusinessUnit, Long> {

	@Query("select distinct B.plantId from BusinessUnit B")
	List<Long> findDistinctPlantIds();

	/**
	 * Each row is [businessUnitId, plantId]; MessageReaderService casts both to Long.
	 */
	@Query("select B.businessUnitId, B.plantId from BusinessUnit B")
	List<Object[]> findBuIdsAndPlantIds();
}
