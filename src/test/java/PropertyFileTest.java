/*
 * Removes the master_port line from a freshly written config and expects PropertyFile.setInstance
 * to fail with a NullPointerException.
 */
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The config must hold every key. */
public class PropertyFileTest {

    @Test
    public void refusesAConfigWithAKeyMissing() throws Exception {
        AutoPerfRun.writeConfig();
        String config = Files.readString(Path.of("config"));
        AutoPerfRun.write("config", config.replaceAll("master_port=.*\n", ""));
        assertThrows(NullPointerException.class, () -> PropertyFile.setInstance("config"));
    }
}
