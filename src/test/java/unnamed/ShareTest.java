/*
 * Runs a local HTTP server on a free port that records any POST body and answers every request
 * with a small HTML page whose title is "Received" for a POST and "Shared page" otherwise. The
 * test points share.url at that server, opens a page from it in the emulator and polls until that
 * page has loaded. It then drives the share form by writing its content control directly and
 * pressing key -6. Last, it checks which window is active, waits for the POST reply's title and
 * checks the multipart fields that were sent.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import org.junit.Test;

public class ShareTest {
    /**
     * Scans form.store in order; each element is an Object[] whose slot 0 holds the control's
     * name. The first match is returned, or null if there is none, and the test then reads and
     * replaces slot 1.
     */
    private static Object[] control(Form form, String name) {
        for (int i = 0; i < form.store.size(); i++) {
            Object[] c = (Object[]) form.store.elementAt(i);
            if (name.equals(c[0])) return c;
        }
        return null;
    }

    /**
     * Share on a shown page opens the share form in its window; an empty text is refused; Send
     * posts the text and the page's address to the share server (the setting share.url), closes
     * the form and shows the server's answer in the page's window.
     */
    @Test
    public void sharesThePageWithTheServer() throws Exception {
        // A one-element array lets the handler lambda store the last POST body; it stays null if
        // no POST arrives.
        final String[] posted = new String[1];
        // Port 0 lets the system choose a free port, which is read back when the base address is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean post = ex.getRequestMethod().equals("POST");
            if (post) {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1; ) body.write(b);
                posted[0] = body.toString("UTF-8");
            }
            // The two titles let the polling loops tell the reply to the page load from the reply
            // to the share POST.
            byte[] page = ("<html><head><title>" + (post ? "Received" : "Shared page") + "</title></head><body><p>Hi</p></body></html>").getBytes("UTF-8");
            Emulator.reply(ex, "text/html; charset=UTF-8", page);
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("share.url", base + "/share");
            final AppContext app = Emulator.start();
            app.openUrl(base + "/page.html");
            // Polls up to 250 times at 20 ms, about five seconds, and never fails by itself; a
            // timeout only shows up in the later assertions.
            for (int i = 0; i < 250 && (app.mainView.isLoading() || !"Shared page".equals(app.mainView.currentForm().title)); i++) Thread.sleep(20);

            app.runCommand((byte) -15);
            Window share = app.activeWindow();
            assertEquals(13, share.type);
            Object[] content = control(share.currentForm(), "content");
            assertTrue(new String((char[]) content[1]).startsWith(StringTable.get(481)));
            // Replacing the char array in slot 1 sets the form's text without any key input.
            content[1] = new char[0];
            Emulator.key(-6);
            assertSame(share, app.activeWindow());

            content[1] = "Nice page".toCharArray();
            Emulator.key(-6);
            assertSame(app.mainView, app.activeWindow());
            for (int i = 0; i < 250 && !"Received".equals(app.mainView.currentForm().title); i++) Thread.sleep(20);
            assertEquals("Received", app.mainView.currentForm().title);
            // The posted body is the failure message, so a mismatch prints it; each field is
            // checked as a multipart part: the name line, a blank line, the value, then CRLF.
            assertTrue(posted[0], posted[0].contains("name=\"content\"\r\n\r\nNice page\r\n"));
            assertTrue(posted[0], posted[0].contains("name=\"url\"\r\n\r\n" + base + "/page.html\r\n"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
