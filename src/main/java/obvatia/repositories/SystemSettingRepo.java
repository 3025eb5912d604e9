/*
 * Looks up system setting values by plant and setting name.
 */
package obvatia.repositories;

import obvatia.entities.SystemSetting;
import obvatia.entities.compositekeys.SystemSettingId;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SystemSettingRepo extends JpaRepository<SystemSetting, SystemSettingId> {

	/**
	 * Returns only the value column; an empty Optional means no row, letting the caller choose its
	 * own fallback, as the SMTP cache does.
	 */
	@Query("select SS.value from SystemSetting SS where SS.systemSettingId.plantId = :plantId and SS.systemSettingId.name = :name")
	Optional<String> findValueByPlantIdAndName(@Param("plantId") Long plantId, @Param("name") String name);
}
