/*
 * Drives pages in the browser window with the emulator's keys and pointer against one local HTTP
 * server that all tests share. The server's single handler picks its reply by path. It records the
 * content type and body of each post in posted, for the form test to check. waitFor polls until
 * the active window has loaded a page with a given title, and shown polls until the display holds
 * a screen of a given type. Each test starts the emulator, opens an address, then steps through
 * keys and reads window state after each step.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pages in the browser window driven with the phone's keys, against a server on 127.0.0.1. */
public class PagesTest {
    private static HttpServer server;
    private static String base;
    /**
     * Written by the server thread on a post to /post: the content type first, then the decoded
     * body.
     */
    private static final String[] posted = new String[2];

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" catches every path, so one handler serves all pages.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body;
            if (path.equals("/post")) {
                posted[0] = ex.getRequestHeaders().getFirst("Content-Type");
                posted[1] = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
                body = "<title>Posted</title>";
            } else if (path.equals("/form")) {
                // A post form with a text input, a two-option select, a check box, a hidden field,
                // a file input and a named submit button, one per line.
                body = "<title>Form</title><form action=\"post\" method=\"post\"><input name=\"who\"><br>"
                    + "<select name=\"color\"><option value=\"r\">Red</option><option value=\"g\">Green</option></select><br>"
                    + "<input type=\"checkbox\" name=\"ok\" value=\"yes\"><br><input type=\"hidden\" name=\"h\" value=\"kept\">"
                    + "<input type=\"file\" name=\"up\"><br><input type=\"submit\" name=\"go\" value=\"Send\"></form>";
            } else if (path.equals("/long")) {
                // Forty links make the page taller than the view, so it can scroll.
                body = "<title>Long</title>" + "<a href=\"/a\">link</a><br>".repeat(40);
            } else if (path.equals("/links")) {
                body = "<title>Links</title><a href=\"/dl/\">folder</a>";
            } else {
                // Any other path names a page by its first letter and links to the next letter:
                // "/a" is titled "Page a" and links to "/b".
                char page = path.charAt(1);
                body = "<title>Page " + page + "</title><a href=\"/" + (char) (page + 1) + "\">next</a>";
            }
            Emulator.reply(ex, "text/html; charset=UTF-8", body.getBytes("UTF-8"));
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Waits until the shown window has loaded a page titled title. */
    private static Window waitFor(AppContext app, String title) throws InterruptedException {
        Window window = app.activeWindow();
        // Polls up to 250 times at 20 ms until loading ends and a page with that title is current,
        // then asserts on the title.
        for (int i = 0; i < 250 && (window.isLoading() || window.currentForm() == null || !title.equals(window.currentForm().title)); i++) {
            Thread.sleep(20);
        }
        assertEquals(title, window.currentForm().title);
        return window;
    }

    /** The screen the display shows once it is of type. */
    private static Object shown(Display display, Class type) throws InterruptedException {
        // Returns whatever is shown after up to 100 polls, so the caller's cast fails if the
        // screen never came.
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return display.getCurrent();
    }

    /** FIRE on links opens three pages; the main menu's Back (item 3) and Forward (item 4) move between them. */
    @Test
    public void backAndForwardBetweenThreePages() throws Exception {
        AppContext app = Emulator.start();
        app.openUrl(base + "/a");
        // The first page has no page behind it, so its back index is -1.
        assertEquals(-1, waitFor(app, "Page a").neighbourIndex(-1));
        // FIRE follows the focused "next" link, first from a to b, then from b to c.
        Emulator.key(-5);
        waitFor(app, "Page b");
        Emulator.key(-5);
        waitFor(app, "Page c");
        // Key -6 opens the main menu, where '3' goes back one page.
        Emulator.key(-6);
        Emulator.key('3');
        assertEquals("Page b", app.activeWindow().currentForm().title);
        Emulator.key(-6);
        Emulator.key('3');
        assertEquals("Page a", app.activeWindow().currentForm().title);
        Emulator.key(-6);
        Emulator.key('4');
        assertEquals("Page b", app.activeWindow().currentForm().title);
        // After going forward to b, page c is still ahead at index 2.
        assertEquals(2, app.activeWindow().neighbourIndex(1));
    }

    /** A pen drag over a page (in a new window) scrolls it by the drag, and its release opens no link. */
    @Test
    public void penDragScrollsThePage() throws Exception {
        AppContext app = Emulator.start();
        // Command 23 opens a new window, which the test closes at the end.
        app.runCommand((byte) 23);
        app.openUrl(base + "/long");
        Window window = waitFor(app, "Long");
        Emulator.run(() -> {
            // A press at y 120 dragged to y 60 scrolls the page by 60 px; the release at the end
            // of the drag must not count as a tap on a link.
            app.pointerPressed(60, 120);
            app.pointerDragged(60, 60);
            app.pointerReleased(60, 60);
        });
        assertEquals(60, window.currentForm().viewY);
        assertFalse(window.isLoading());
        window.close();
    }

    /** Download of a link that names no file (".../dl/") into an empty folder: it fails, the folder stays. */
    @Test
    public void downloadOfAnAddressWithoutAFileNameKeepsTheFolder() throws Exception {
        AppContext app = Emulator.start();
        File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/dl");
        folder.mkdirs();
        Window window = app.newWindow((byte) 1);
        app.openUrl(base + "/links");
        waitFor(app, "Links");
        int windows = app.viewStack.size();
        // The picker opens at the empty folder.
        PathPicker.lastRoot = "/e/dl/";
        app.runCommand((byte) 7);
        // Waits for the picker's listing to be built (status 2) before sending its menu code.
        for (int i = 0; i < 250 && app.activeWindow().currentForm().status != 2; i++) Thread.sleep(20);
        app.runMenuCommand((byte) -121, (byte) 0x64, null);
        // Waits until the picker and any window above the page have closed.
        for (int i = 0; i < 250 && app.viewStack.size() > windows; i++) Thread.sleep(20);
        assertTrue(folder.isDirectory());
        window.close();
    }

    /**
     * A form filled with the keys (text box, option list, check box; the file as the file picker
     * leaves it) is posted as multipart/form-data with every field and the file.
     */
    @Test
    public void formFilledWithKeysIsPosted() throws Exception {
        AppContext app = Emulator.start();
        // The file to upload lies in the emulator's e folder and is addressed as /e/note.txt.
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/note.txt");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write("file body".getBytes());
        out.close();
        app.openUrl(base + "/form");
        Window window = waitFor(app, "Form");
        Display display = Display.getDisplay(app.client);
        Command ok = new Command("OK", Command.OK, 1);
        // FIRE on the text input opens a TextBox; its OK is passed straight to the field, then the
        // test waits for the app's screen to return.
        Emulator.key(-5);
        TextBox box = (TextBox) shown(display, TextBox.class);
        box.setString("Bob");
        InputField.current.commandAction(ok, box);
        shown(display, AppContext.class);
        // Key -2 moves the focus down to the next field.
        Emulator.key(-2);
        Emulator.key(-5);
        List list = (List) shown(display, List.class);
        // Index 1 is Green, which is posted as "g".
        list.setSelectedIndex(1, true);
        InputField.current.commandAction(List.SELECT_COMMAND, list);
        shown(display, AppContext.class);
        Emulator.key(-2);
        // FIRE on the check box sets it without opening another screen.
        Emulator.key(-5);
        Emulator.key(-2);
        // One DOWN after the check box reaches the file input, whose value is set to the path the
        // picker would leave.
        window.currentForm().setValue("/e/note.txt".toCharArray());
        Emulator.key(-2);
        Emulator.key(-5);
        waitFor(app, "Posted");
        // Each part must appear: the hidden field with no key press, the file under the last part
        // of its path with its bytes, and the submit button's name and value.
        assertTrue(posted[0].startsWith("multipart/form-data; boundary="));
        String[] expected = {"name=\"who\"\r\n\r\nBob\r\n", "name=\"color\"\r\n\r\ng\r\n", "name=\"ok\"\r\n\r\nyes\r\n",
            "name=\"h\"\r\n\r\nkept\r\n", "name=\"up\"; filename=\"note.txt\"", "\r\n\r\nfile body\r\n", "name=\"go\"\r\n\r\nSend\r\n"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(expected[i], posted[1].indexOf(expected[i]) != -1);
        }
    }
}
