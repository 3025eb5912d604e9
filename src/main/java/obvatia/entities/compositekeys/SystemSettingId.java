/*
 * Composite key of a system setting: plant id and setting name, compared by value.
 */
package obvatia.entities.compositekeys;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

@Embeddable
public class SystemSettingId implements Serializable {

    /**
     * A boxed Long, so the column may be null. Hash and equality go through Objects to tolerate
     * that.
     */
    @Column(name = "PLANT_ID")
    private Long plantId;

    /**
     * The mapped column is capped at 30 characters.
     */
    @Column(name = "NAME", length = 30)
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(plantId, name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        SystemSettingId other = (SystemSettingId) obj;
        return Objects.equals(plantId, other.plantId) && Objects.equals(name, other.name);
    }
}
