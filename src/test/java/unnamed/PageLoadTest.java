/*
 * Loads pages from a local HTTP server through the app's own address handling and checks what ends
 * up in the window. The first test follows a redirect that sets a cookie to a gzipped HTML page.
 * Its server thread captures the cookie and whether the app reported busy and loading while the
 * page was served. The second test serves a PNG and checks that it becomes an image page. Both
 * poll the window's loading flag and the busy state before reading the current form.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

public class PageLoadTest {
    /**
     * A typed address that redirects and sets a cookie leads to the page, which receives the
     * cookie and comes gzipped; the window then shows its Form. The app is busy meanwhile.
     */
    @Test
    public void redirectCookieAndGzipPageReachTheWindow() throws Exception {
        // One-element arrays let the server handler, on its own thread, pass values back to the
        // test.
        final String[] cookie = new String[1];
        final boolean[] busy = new boolean[1];
        final AppContext app = Emulator.start();
        final Window window = app.activeWindow();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/start", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            // The relative Location "dir/../page" must resolve against /start to /page, which is
            // the address the form ends with.
            ex.getResponseHeaders().add("Location", "dir/../page");
            // Length -1 sends the 302 with no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/page", ex -> {
            cookie[0] = ex.getRequestHeaders().getFirst("Cookie");
            // Read while the page is being served, so this is true only if the app is still
            // loading and busy at that moment.
            busy[0] = BusyState.getInstance().isBusy() && window.isLoading();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(body);
            gz.write("<html><head><title>Hello page</title></head><body><p>Some text</p></body></html>".getBytes("UTF-8"));
            gz.close();
            // The header tells the client to inflate the body; the title check fails if the client
            // does not.
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            Emulator.reply(ex, "text/html; charset=UTF-8", body.toByteArray());
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The address is typed without a scheme, as a user would enter it.
            app.openUrl("127.0.0.1:" + server.getAddress().getPort() + "/start");
            // Waits up to about 5 seconds for loading and the busy state to end.
            for (int i = 0; i < 250 && (window.isLoading() || BusyState.getInstance().isBusy()); i++) {
                Thread.sleep(20);
            }
            assertEquals("sid=abc", cookie[0]);
            assertTrue(busy[0]);
            Form form = window.currentForm();
            assertEquals(base + "/page", form.url);
            assertEquals("Hello page", form.title);
        } finally {
            server.stop(0);
        }
    }

    /** An address that answers with a PNG picture shows a page that holds the picture. */
    @Test
    public void pictureShowsAsAPageWithIt() throws Exception {
        final AppContext app = Emulator.start();
        final Window window = app.activeWindow();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Type 1 is TYPE_INT_RGB; the 20 x 10 picture is written out as PNG bytes.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, 1), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", ex -> Emulator.reply(ex, "image/png", png.toByteArray()));
        server.start();
        try {
            app.openUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/p.png");
            for (int i = 0; i < 250 && (window.isLoading() || BusyState.getInstance().isBusy()); i++) {
                Thread.sleep(20);
            }
            Form form = window.currentForm();
            assertTrue(form.isImage());
            byte[] picture = Form.nodeBytes(form.rootNode, 0);
            assertEquals(3, picture[0]);
            // The first node is the picture, as wide as the image's 20 px.
            assertEquals(20, LayoutNode.getWidth(picture));
        } finally {
            server.stop(0);
        }
    }
}
