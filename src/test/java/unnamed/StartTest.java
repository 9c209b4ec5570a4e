/*
 * Starts the emulator and checks that the app becomes the current displayable and that every
 * numbered entry in strings.txt matches StringTable. The second test writes a hand-built table
 * into record 4 of a record store. It checks that loadConfig uses that table, and that once
 * AppContext.loadedLanguage is cleared it goes back to the shipped text.
 */
package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import java.io.*;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class StartTest {
    /** The start shows the canvas with the pack's soft keys; every string comes from the pack. */
    @Test
    public void startsWithTheShippedPack() throws Exception {
        AppContext app = Emulator.start();
        assertSame(app, Display.getDisplay(WebClient.instance).getCurrent());
        assertEquals("Menu", app.activeWindow().getLeftCommand().label);
        assertSame(app.exitCommand, app.activeWindow().getRightCommand());
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream("src/main/lang/strings.txt"), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            int at = line.indexOf('=');
            // Only lines that start with a digit and have '=' after the first character count as
            // entries; any other line is skipped.
            if (at > 0 && Character.isDigit(line.charAt(0))) {
                // The escaped \n in the file becomes a real newline before comparing, and the
                // source line is the failure message.
                assertEquals(line, line.substring(at + 1).replace("\\n", "\n"),
                        StringTable.get(Integer.parseInt(line.substring(0, at))));
            }
        }
        in.close();
        assertEquals(1, AppContext.languageVersion);
    }

    /** A later start keeps the stored pack while it is the wanted language, else reads the jar. */
    @Test
    public void laterStartUsesTheStoredPack() throws Exception {
        Emulator.start();
        // Writes the count 689, a zero byte, the single string "Stored", then 689 shorts. Only
        // entry 429 gets a nonzero value, and the test expects get(429) to return that string.
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        out.writeInt(689);
        out.writeByte(0);
        out.writeUTF("Stored");
        for (int i = 0; i < 689; i++) {
            out.writeShort(i == 429 ? 6 : 0);
        }
        // With false, openRecordStore throws if the store is missing, so this relies on the start
        // above having created it.
        RecordStore rs = RecordStore.openRecordStore(Resources.stores[24], false);
        rs.setRecord(4, table.toByteArray(), 0, table.size());
        rs.closeRecordStore();

        assertTrue(ResourceFetcher.loadConfig());
        assertEquals("Stored", StringTable.get(429));
        // Clearing the loaded language makes the next load return the shipped text "Menu" for
        // entry 429 instead of the stored one.
        AppContext.loadedLanguage = null;
        assertTrue(ResourceFetcher.loadConfig());
        assertEquals("Menu", StringTable.get(429));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Resources.readStore(Resources.stores[23]));
    }
}
