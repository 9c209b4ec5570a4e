package unnamed;

import cn.uc.application.app.WebClient;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.microedition.lcdui.Display;

/**
 * Starts the program in MicroEmulator's headless device inside the test JVM, as
 * `org.microemu.app.Headless --appclassloader system --impl org.microemu.cldc.file.FileSystem
 * cn.uc.application.app.WebClient` would: the MIDlet's classes are the test's own (system class
 * loader), so a test sees the running program's statics.
 * <p>
 * Use: {@code AppContext app = Emulator.start();} (in a test or a @BeforeClass). The first call
 * starts the MIDlet (startApp: language pack, canvas, browser window); later calls in the same
 * JVM return the running AppContext. Surefire gives each test class a JVM of its own, so each
 * class starts with empty record stores (RMS in memory) and a new file system root (user.home is
 * a new temporary folder: file:///c/ and file:///e/ are under user.home/.microemulator/filesystem).
 * After the start lcdui works (Image, Font, Canvas), and a test sends keys as the phone does, on
 * the display's event thread that also paints: {@code Emulator.key(-6)} (left soft key), -7,
 * -1..-5 (arrows, select), 48..57, 42, 35 (a key sent from the test's own thread could change a
 * menu while it is being painted). The headless device takes pointer events, so the menus are touch grids
 * (Resources.touchMode 1): a test of the keypad lists sets touchMode to 0, and back after.
 */
public class Emulator {
    public static AppContext start() {
        if (WebClient.instance == null) {
            try {
                File home = Files.createTempDirectory("emu").toFile();
                System.setProperty("user.home", home.getPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "cn.uc.application.app.WebClient"});
            // the display shows the canvas a little later, on the emulator's own thread
            Display display = Display.getDisplay(WebClient.instance);
            for (int i = 0; i < 100 && display.getCurrent() != AppContext.getInstance(); i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }
        }
        return AppContext.getInstance();
    }

    /** Presses code on the display's event thread and waits until the key has been handled. */
    public static void key(final int code) {
        run(new Runnable() {
            public void run() {
                AppContext.getInstance().keyPressed(code);
            }
        });
    }

    /** Runs task on the display's event thread (as the phone's key and pointer events) and waits for it. */
    public static void run(final Runnable task) {
        final boolean[] done = {false};
        Display.getDisplay(WebClient.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notify();
                    }
                }
            }
        });
        // a task that stopped the event thread (an exception) leaves the next ones waiting: a
        // test fails after 20 s instead of hanging
        long end = System.currentTimeMillis() + 20000;
        synchronized (done) {
            while (!done[0]) {
                if (System.currentTimeMillis() >= end) throw new AssertionError("the event thread did not run the task");
                try {
                    done.wait(1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** A test server's answer: 200 with body (of Content-Type type, when not null). */
    public static void reply(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        java.io.OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
