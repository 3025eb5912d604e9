/*
 * Pairs each constant with a fixed string: property keys, a relative config path and an
 * environment variable name, all read through getName().
 */
package obvatia.constants;

import java.util.ArrayList;
import java.util.List;

public enum Constants {
    PROPERTY_DATABASE_PASSWORD("spring.datasource.password"),

    STMP_SERVER_PASSWORD("spring.mail.password"),

    CONFIG_FILE_LOCATION("config/application.properties"),

    SSL_KEY_STORE_PASSWORD("spring.ssl.bundle.jks.absbundle.keystore.password"),

    ENV_ENCRYPTION_KEY("ABS_INSTANCE_ID"),

    APPLICATION_PROPERTIES_FILEPATH("config/application.properties");




    private final String value;

    Constants(String value) {
        this.value = value;
    }

    /**
     * Builds a new list with the value of every constant in declaration order: six entries, the
     * paths and the environment name included.
     */
    public static List<String> getNamesOfAllPropertiesToBeEncrypted() {
        List<String> names = new ArrayList<>();
        for (Constants name : values()) {
            names.add(name.getName());
        }
        return names;
    }

    public String getName() {
        return value;
    }
}
