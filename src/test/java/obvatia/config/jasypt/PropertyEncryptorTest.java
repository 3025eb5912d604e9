/*
 * Runs the start-up encryption step against a scratch properties file. It checks that only plain
 * sensitive values are wrapped in ENC(...) and that a second run leaves the file unchanged.
 */
package obvatia.config.jasypt;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.constants.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jasypt.encryption.StringEncryptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Works on config/application.properties of the tests' working folder (target/), never on the
 * tracked one.
 */
class PropertyEncryptorTest {

    /**
     * The relative path resolves against the working folder, so the scratch file lands where the
     * tests run.
     */
    private final Path file = Path.of(Constants.CONFIG_FILE_LOCATION.getName());

    @AfterEach
    void removeFile() throws IOException {
        Files.deleteIfExists(file);
    }

    @Test
    void encryptsPlainSensitiveValuesOnceAndLeavesOtherLines() throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(
                "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/absmessages",
                "spring.datasource.password=db secret ",
                "spring.mail.password=ENC(encrypted-before)",
                "  delay.between.emails=10000"));
        // Uses the real bean method, so the key must be in the environment; the decryption below
        // uses the same key.
        StringEncryptor encryptor = new JasyptConfig().jasyptStringEncryptor();
        PropertyEncryptor propertyEncryptor = new PropertyEncryptor(encryptor);

        // Passing null works, which shows the event object is not read.
        propertyEncryptor.onApplicationEvent(null);

        List<String> lines = Files.readAllLines(file);
        assertThat(lines.get(1)).startsWith("spring.datasource.password=ENC(").endsWith(")");
        // Strips the prefix and the closing parenthesis, leaving the bare ciphertext.
        String encrypted = lines.get(1).substring("spring.datasource.password=ENC(".length(), lines.get(1).length() - 1);
        // The trailing space of the source value is gone, so values are trimmed before encrypting.
        assertThat(encryptor.decrypt(encrypted)).isEqualTo("db secret");
        assertThat(lines).element(0).isEqualTo("spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/absmessages");
        // Values already in ENC(...) and lines that are not sensitive, indentation included, are
        // kept as written.
        assertThat(lines.subList(2, 4)).containsExactly("spring.mail.password=ENC(encrypted-before)", "  delay.between.emails=10000");

        propertyEncryptor.onApplicationEvent(null);

        // Random IVs would give new ciphertext on any re-encryption, so identical lines prove that
        // ENC values are skipped.
        assertThat(Files.readAllLines(file)).isEqualTo(lines);
    }
}
