package bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleLogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void errorAndFileLinesReachTheLogFileWithTheirCaller() throws Exception {
        File dir = new File(folder.getRoot(), "logs");
        BleLog.init(dir.getPath(), "ble.txt", true);

        BleLog.error("battery low");
        BleLog.info("console only");
        BleLog.infoAndFile("connected");
        shadowOf(BleLog.logThread.getLooper()).idle();
        BleLog.logThread.quitSafely();

        String text = new String(Files.readAllBytes(new File(dir, "ble.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("||==>battery low"));
        assertTrue(text.contains("||==>connected"));
        assertFalse(text.contains("console only"));
        assertTrue(text.contains("BleLogTest.errorAndFileLinesReachTheLogFileWithTheirCaller  (BleLogTest.java:"));
    }
}
