/*
 * Maps four SMTP settings to fixed uppercase key strings, each returned unchanged by getValue().
 */
package obvatia.constants;

public enum SmtpSettings {
    MAIL_PORT("MAILPORT"),
    MAIL_USERNAME("MAILUSERNAME"),
    MAIL_PASSWORD("MAILUSERPASSWORD"),
    MAIL_SMTP_HOST("SMTPSERVERNAME");

    private final String value;

    SmtpSettings(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
