/*
 * Checks two failure paths at start. One is the key-length guard. The other is a property
 * encrypted under a key other than the one the encryptor bean reads from the environment.
 */
package obvatia;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class AbsMessageAgentApplicationTest {

    @Test
    void startGuardStopsWithoutKeyAndWithKeyUnder32Characters() {
        assertThat(assertThrows(RuntimeException.class,
                () -> AbsMessageAgentApplication.validateEncryptionKey(null)))
                .hasMessage("Environment variable ABS_INSTANCE_ID is missing!");
        // At 31 characters the key is one under the minimum. The call after this one shows that 32
        // passes, which fixes the boundary exactly.
        assertThat(assertThrows(RuntimeException.class,
                () -> AbsMessageAgentApplication.validateEncryptionKey("k".repeat(31))))
                .hasMessage("Environment variable ABS_INSTANCE_ID should have at least 32 characters!");
        assertDoesNotThrow(() -> AbsMessageAgentApplication.validateEncryptionKey("k".repeat(32)));
    }

    @Test
    void startWithValueEncryptedUnderAnotherKeyLogsDecryptionFailure(CapturedOutput output) {
        // Built like the jasyptStringEncryptor bean in every setting but the password. Only the
        // key differs, so decryption at start has to fail.
        StandardPBEStringEncryptor otherKeyEncryptor = new StandardPBEStringEncryptor();
        otherKeyEncryptor.setPassword("another-key-of-32-characters-xyz");
        otherKeyEncryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
        otherKeyEncryptor.setIvGenerator(new RandomIvGenerator());

        // The command-line property overrides the file value. main has to log the failure rather
        // than throw, because the assertions read the captured output after it returns.
        AbsMessageAgentApplication.main(new String[] {
                "--spring.datasource.password=ENC(" + otherKeyEncryptor.encrypt("postgres") + ")" });

        assertThat(output.getOut())
                .contains("Failed to decrypt sensitive credentials from application.properties file!")
                .contains("Application failed to start!");
    }
}
