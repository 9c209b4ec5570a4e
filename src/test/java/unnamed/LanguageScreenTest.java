/*
 * Drives the language screen against a local HTTP server that serves a pack list, a broken pack
 * and a well-formed pack, then checks the string table after each choice. pack builds the bytes a
 * pack download returns. serve maps each path to a fixed reply. waitFor polls UI state that the
 * loader changes on its own threads. The stored record and a config reload show which pack a later
 * start would read.
 */
package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class LanguageScreenTest {
    /** A pack: three small blocks and a table of 689 strings, 429 and 563 set. */
    private static byte[] pack(String menu, String name) throws Exception {
        // The table block holds the entry count 689, a zero byte, one UTF string with every
        // entry's text joined, then one length per entry; with every other length 0, entry 429
        // takes the first 4 chars "Meny" and entry 563 the next 5, "Norsk".
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        t.writeInt(689);
        t.writeByte(0);
        t.writeUTF(menu + name);
        for (int i = 0; i < 689; i++) {
            t.writeShort(i == 429 ? menu.length() : i == 563 ? name.length() : 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        byte[][] blocks = {"nb".getBytes(), "nb".getBytes(), "nb".getBytes(), table.toByteArray()};
        // Each block is written as an int length followed by its bytes, so the three two-byte
        // blocks come before the table.
        for (int i = 0; i < blocks.length; i++) {
            o.writeInt(blocks[i].length);
            o.write(blocks[i]);
        }
        return out.toByteArray();
    }

    private static void serve(HttpServer server, String path, final byte[] body) {
        // Every request on the path gets the same body, sent with no content type.
        server.createContext(path, ex -> {
            Emulator.reply(ex, null, body);
        });
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 seconds, then fails if the state never came.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The screen lists the server's packs; a broken pack is refused and the stored one stays;
     * a good one is installed: the labels and the soft keys change, and it is the pack a later
     * start reads.
     */
    @Test
    public void listsPacksRefusesABrokenOneAndInstallsAGoodOne() throws Exception {
        final AppContext app = Emulator.start();
        final Loader loader = WebClient.instance.loader;
        final Display display = Display.getDisplay(WebClient.instance);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The list holds semicolon-separated entries of address, shown name and code; the first
        // entry points at an HTML page, not a pack.
        serve(server, "/list", (base + "/bad.pk,Broken,xx;" + base + "/nb.pk,Norsk,nb").getBytes());
        serve(server, "/bad.pk", "<html><body>Not found</body></html>".getBytes());
        serve(server, "/nb.pk", pack("Meny", "Norsk"));
        server.start();
        try {
            // Points the loader at the served list before the screen is shown.
            System.setProperty("lang.list", base + "/list");
            loader.show();
            waitFor(() -> loader.hasPage());
            assertEquals(2, WebClient.fetcher.entries.size());
            assertArrayEquals(new String[]{base + "/nb.pk", "Norsk", "nb"}, (String[]) WebClient.fetcher.entries.elementAt(1));
            assertEquals("Norsk", loader.list.getString(1));

            // Choosing the broken pack ends in an alert and leaves entry 429 at "Menu"; the record
            // at store 24, index 4 still loads and still gives "Menu", so the stored pack was not
            // replaced.
            loader.list.setSelectedIndex(0, true);
            loader.commandAction(List.SELECT_COMMAND, loader.list);
            waitFor(() -> display.getCurrent() instanceof Alert);
            assertEquals("Menu", StringTable.get(429));
            byte[] stored = Resources.readRecord(Resources.stores[24], 4);
            assertTrue(stored != null && StringTable.load(new ByteArrayInputStream(stored)));
            assertEquals("Menu", StringTable.get(429));

            // The good pack returns the display to the app with the left soft key relabelled
            // "Meny".
            loader.list.setSelectedIndex(1, true);
            loader.commandAction(List.SELECT_COMMAND, loader.list);
            waitFor(() -> display.getCurrent() == app && "Meny".equals(app.activeWindow().getLeftCommand().label));
            assertEquals("Norsk", AppContext.languageName);
            Emulator.key(-6);
            assertEquals(1, app.activeWindow().popup.state);
            Emulator.key(-7);

            // Reloading the config, as a later start would, reads the installed pack back.
            assertTrue(ResourceFetcher.loadConfig());
            assertEquals("Meny", StringTable.get(429));
        } finally {
            server.stop(0);
        }
    }
}
