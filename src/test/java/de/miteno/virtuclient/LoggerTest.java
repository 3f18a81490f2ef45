/*
 * Checks that Logger writes each message to a fixed file in the app's external folder, as its own
 * line: six digits, a space, then the text.
 */
package de.miteno.virtuclient;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoggerTest {

    @Test
    public void appendsTimestampedLinesToItsFile() throws Exception {
        File file = new File("/storage/emulated/0/Android/data/de.acme_studio.virtuball/files/Logo.logi");
        // the phone's app folder; on this machine the test makes it
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        // Stale content goes in first; the two-line assertion requires the logger to drop it.
        Files.write(file.toPath(), "from an earlier run\n".getBytes());

        Logger.i().log("first");
        Logger.i().log("second");

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("\\d{6} first"));
        assertTrue(lines.get(1), lines.get(1).matches("\\d{6} second"));
        file.delete();
    }
}
