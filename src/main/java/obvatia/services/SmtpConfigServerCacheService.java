/*
 * Keeps a cache of per-plant SMTP settings built from system settings, refreshed on a schedule.
 * Each run reads every plant with business units, builds its settings map, tests the SMTP
 * connections and publishes the failed plant ids and then the new config map through static
 * AtomicReferences that EmailSenderService and MessageReaderService read. Until the first run, the
 * empty map makes MessageReaderService hold back every business unit.
 */
package obvatia.services;

import obvatia.constants.SmtpSettings;
import obvatia.repositories.BusinessUnitRepo;
import obvatia.repositories.SystemSettingRepo;
import obvatia.utils.SmtpServerConnectionChecker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class SmtpConfigServerCacheService {

	/**
	 * Each refresh swaps in a whole new map, so readers see either the old snapshot or the new
	 * one.
	 */
	public static AtomicReference<Map<Long, Map<SmtpSettings, String>>> mailSenderConfigMap = new AtomicReference<>(
			new HashMap<>());
	public static AtomicReference<List<Long>> failedPlantIds = new AtomicReference<>(new ArrayList<>());

	private final BusinessUnitRepo businessUnitRepo;
	private final SystemSettingRepo systemSettingRepo;

	private final SmtpServerConnectionChecker smtpServerConnectionChecker;

	public SmtpConfigServerCacheService(
			BusinessUnitRepo businessUnitRepo,
			SystemSettingRepo systemSettingRepo,
			SmtpServerConnectionChecker smtpServerConnectionChecker) {
		this.businessUnitRepo = businessUnitRepo;
		this.systemSettingRepo = systemSettingRepo;
		this.smtpServerConnectionChecker = smtpServerConnectionChecker;
	}

	/**
	 * 43,200,000 ms is 12 hours, counted from the end of the previous run.
	 */
	@Scheduled(fixedDelay = 43200000)
	public void mailSenderConfigs() {
		List<Long> plantIds = businessUnitRepo.findDistinctPlantIds();
		// The query returns distinct plant ids, so toMap meets no duplicate keys here.
		Map<Long, Map<SmtpSettings, String>> mailSenderConfigs = plantIds.stream()
				.collect(Collectors.toMap(plantId -> plantId, this::buildSmtpSettingsMap));

		failedPlantIds.set(smtpServerConnectionChecker.testSmtpServerConnection(mailSenderConfigs));

		mailSenderConfigMap.set(mailSenderConfigs);
	}

	/**
	 * Runs one query per SmtpSettings constant, using getValue() as the setting name; a missing
	 * row stores the string "default" instead of leaving the key out.
	 */
	Map<SmtpSettings, String> buildSmtpSettingsMap(Long plantId) {
		Map<SmtpSettings, String> settingsMap = new EnumMap<>(SmtpSettings.class);
		for (SmtpSettings setting : SmtpSettings.values()) {
			String value = systemSettingRepo.findValueByPlantIdAndName(plantId, setting.getValue())
					.orElse("default");
			settingsMap.put(setting, value);
		}
		return settingsMap;
	}
}
