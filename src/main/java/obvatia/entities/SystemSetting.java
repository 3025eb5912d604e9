/*
 * Maps one row of SYSTEMSETTING, a setting value stored under a composite key, with its type,
 * range, allowed-character and default columns alongside. Only the name and timestamp have
 * getters; SystemSettingRepo reads the value through a query, and identity rests on the key alone.
 */
package obvatia.entities;

import obvatia.entities.compositekeys.SystemSettingId;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Objects;

@Entity
@Table(name = "SYSTEMSETTING")
public class SystemSetting {

	/**
	 * Composite key whose plantId and name parts are what SystemSettingRepo filters on.
	 */
	@EmbeddedId
	private SystemSettingId systemSettingId;

	@Column(name = "GROUPNAME", length = 30, nullable = false)
	private String groupName;

	@Column(name = "VALUE", length = 100, nullable = false)
	private String value;

	@Column(name = "TYPEOFVALUE", length = 1, nullable = false)
	private String typeOfValue;

	@Column(name = "FACTORYDEFAULT", length = 100)
	private String factoryDefault;

	@Column(name = "DEFAULTALLOWED", length = 1, nullable = false)
	private String defaultAllowed;

	@Column(name = "USEDASDEFAULT", length = 1, nullable = false)
	private String usedAsDefault;

	/**
	 * The bounds are nullable, unlike most columns here, which are declared not null.
	 */
	@Column(name = "MINVALUE")
	private Double minValue;

	@Column(name = "MAXVALUE")
	private Double maxValue;

	@Column(name = "ALLOWEDCHARS", length = 40)
	private String allowedChars;

	@Column(name = "DESCRIPTION", length = 1000, nullable = false)
	private String description;

	@Column(name = "SYSTEMUSER_ID", nullable = false)
	private Long systemUserId;

	@Column(name = "TIMESTAMP", nullable = false)
	private LocalDateTime timestamp;

	@Column(name = "ACTIVE", length = 1, nullable = false)
	private String active;

	/**
	 * Reads through the key, so an instance whose key is unset throws NullPointerException.
	 */
	public String getName() {
		return systemSettingId.getName();
	}

	public LocalDateTime getTimestamp() {
		return timestamp;
	}

	/**
	 * Only the key is hashed and compared, so two instances with the same key are equal whatever
	 * their value or timestamp.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(systemSettingId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof keeps subclass instances unequal to this class.
		if (getClass() != obj.getClass())
			return false;
		SystemSetting other = (SystemSetting) obj;
		return Objects.equals(systemSettingId, other.systemSettingId);
	}
}
