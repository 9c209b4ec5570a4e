package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text selection (PredictiveTextController) driven with the phone's keys on a page in a window of its own. */
public class TextSelectionTest {
    private static final String PAGE = "<a href='x'>Go</a> to the shops and buy some bread and milk for the breakfast"
            + " of tomorrow morning<br>ok<br>and then come back home again";
    private static AppContext app;
    private Window window;

    @BeforeClass
    public static void start() {
        app = Emulator.start();
    }

    /** The page in a new window, focused on its link. */
    @Before
    public void open() {
        Emulator.run(() -> {
            this.window = app.newWindow((byte) 1);
            this.window.setForm(HtmlReader.read(PAGE.getBytes(), null, "http://h/"));
        });
    }

    /** From the main menu (Page, Select text): the anchor is on the link's text. */
    private static void startSelection() {
        keys(-6, 54, 49);
        assertTrue(PredictiveTextController.getInstance().isActive());
    }

    @After
    public void close() {
        AppContext.maxSelection = 1024;
        if (PredictiveTextController.getInstance().isActive()) {
            keys(-7);
        }
        this.window.close();
        Display.getDisplay(WebClient.instance).setCurrent(app);
    }

    private static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Emulator.key(codes[i]);
        }
    }

    private static String selected() {
        return PredictiveTextController.getInstance().getSelectedText();
    }

    /** The anchor moves, SELECT fixes it, the extent grows over two texts; Copy puts the text in the clipboard and ends the selection. */
    @Test
    public void keysSelectTextAndCopyIt() {
        startSelection();
        keys(-4, -5, -4, -4, -4, -4, -4);
        assertEquals("o to", selected());
        assertEquals(StringTable.get(436), this.window.getLeftCommand().label);
        keys(-5, 50);
        assertEquals("o to", Clipboard.getInstance().getText());
        assertFalse(PredictiveTextController.getInstance().isActive());
        assertSame(app.menuCommand, this.window.getLeftCommand());
        assertSame(app.exitCommand, this.window.getRightCommand());
    }

    /** Show address (the selection menu's fifth item) shows the focused link's address resolved against the page's. */
    @Test
    public void showAddressResolvesTheLink() throws Exception {
        startSelection();
        keys(-5, -4, -4, -5, 53);
        Field toast = AppContext.class.getDeclaredField("toast");
        toast.setAccessible(true);
        assertEquals("http://h/x", toast.get(app));
    }

    /** Copy keeps the end of a paragraph as a line break. */
    @Test
    public void copyBreaksLineBetweenParagraphs() {
        Emulator.run(() -> this.window.setForm(HtmlReader.read("<p><a href='x'>Go</a></p><p>See</p>".getBytes(), null, "http://h/")));
        startSelection();
        keys(-5, -4, -4, -4, -4, -4, -4, -5, 50);
        assertEquals("Go\nSee", Clipboard.getInstance().getText());
    }

    /** Past the limit the extent stops and S499 is shown. */
    @Test
    public void limitStopsTheExtent() throws Exception {
        AppContext.maxSelection = 3;
        startSelection();
        keys(-5, -4, -4, -4, -4, -4, -4);
        assertEquals("Go", selected());
        Field toast = AppContext.class.getDeclaredField("toast");
        toast.setAccessible(true);
        assertEquals(StringTable.get(499), toast.get(app));
    }

    /** DOWN takes the extent onto the next part of a wrapped text, and from the end of a long line onto the end of a shorter next one. */
    @Test
    public void extentMovesOverWrappedLines() {
        startSelection();
        keys(-5, -4, -4, -4, -4, -4, -2);
        Form f = this.window.currentForm();
        byte[] text = Form.nodeBytes(f.rootNode, 3);
        byte[][] parts = (byte[][]) f.segmentTable.elementAt(LayoutNode.getField(text, Form.TEXT_FIELDS, 1));
        int end = selected().length() - "Go".length();
        assertTrue(end > Form.readShort(parts[0], 9) && end <= Form.readShort(parts[1], 9));
        // on the short line's end, RIGHT only steps to the start of the next text, which adds nothing
        keys(-2, -2, -2, -4);
        assertTrue(selected(), selected().endsWith("morning\nok"));
    }
}
