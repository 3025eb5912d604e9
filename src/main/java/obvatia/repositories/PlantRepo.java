/*
 * Lists plants as [id, code] rows without loading the full entities.
 */
package obvatia.repositories;

import obvatia.entities.Plant;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PlantRepo extends JpaRepository<Plant, Long> {

	@Query("select P.id, P.code from Plant P")
	List<Object[]> getPlantIdsAndCode();

}
