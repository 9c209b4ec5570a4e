/*
 * Lays out small pages, built in code or parsed from HTML, and reads the packed geometry of their
 * nodes to check wrapping, table columns, bookmark rows and key-driven scrolling. The helpers
 * child, x and y read a child node's packed bytes and its position. line is the line height the
 * layout is expected to use. start runs the emulator once for the class and fixes the font every
 * test measures with.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class PageLayoutTest {
    private static int font;
    private static int line;

    @BeforeClass
    public static void start() {
        Emulator.start();
        font = AppContext.font;
        int h = StringUtil.fontHeight(font);
        // The line height is 1.2 times the font height, rounded up: a 16 px font gives (192 + 9) /
        // 10 = 20.
        line = (h * 12 + 9) / 10;
    }

    private static byte[] child(LayoutNode node, int index) {
        return Form.nodeBytes(node, index);
    }

    /**
     * x and y read the node's left and top from its packed data at offset 1.
     */
    private static int x(byte[] e) {
        return LayoutNode.getPackedLeft(e, 1);
    }

    private static int y(byte[] e) {
        return LayoutNode.getPackedValueLow(e, 1);
    }

    /** A text wraps after its last blank that fits; the parts and the next line stack by the line height. */
    @Test
    public void textWrapsIntoLineParts() {
        Form f = Form.create();
        f.beginForm();
        f.addText("hello world foo bar");
        f.newLine();
        f.beginLink("x.html", null);
        f.addText("link");
        f.endLink();
        f.endForm();
        // The width fits "hello world " plus 2 px but not the "foo" after it, so the text must
        // break after the second blank.
        f.setSize(StringUtil.stringWidth(font, "hello world ") + 2, 100);
        f.layout();

        byte[] text = child(f.rootNode, 0);
        byte[][] parts = (byte[][]) f.segmentTable.elementAt(LayoutNode.getField(text, Form.TEXT_FIELDS, 1));
        assertEquals(2, parts.length);
        // Offset 9 of a part holds where that part ends in the 19-char text: 12 just after "hello
        // world ", and 19 at the end.
        assertEquals(12, Form.readShort(parts[0], 9));
        assertEquals(19, Form.readShort(parts[1], 9));
        assertEquals(StringUtil.stringWidth(font, "hello world "), LayoutNode.getWidth(parts[0]));
        assertEquals(StringUtil.stringWidth(font, "foo bar"), LayoutNode.getWidth(parts[1]));
        assertEquals(0, x(parts[1]));
        assertEquals(line, y(parts[1]) - y(parts[0]));
        // The link at child 3 starts one line below "foo bar", so the root is three lines tall.
        byte[] link = child(f.rootNode, 3);
        assertEquals(line, y(link) - y(parts[1]));
        assertEquals(3 * line, LayoutNode.getHeight(f.rootNode.data));
    }

    /** A 2 x 2 table: columns as wide as their widest cell, the second row under the first. */
    @Test
    public void tableLaysOutColumnsAndRows() {
        Form f = HtmlReader.read("<table><tr><td>A</td><td>BBBBBB</td></tr><tr><td>CCCC</td><td>D</td></tr></table>".getBytes(), null, "http://h/");
        f.setSize(170, 100);
        f.layout();

        // The table node sits under the root's first child.
        LayoutNode table = (LayoutNode) ((LayoutNode) f.rootNode.children[0]).children[0];
        LayoutNode row0 = (LayoutNode) table.children[0];
        LayoutNode row1 = (LayoutNode) table.children[1];
        assertEquals(2, table.childCount);
        // The first column is as wide as its widest cell, "CCCC", plus 4 px, and both rows place
        // their second cell at that x.
        int column0 = StringUtil.stringWidth(font, "CCCC") + 4;
        assertEquals(column0, x(child(row0, 1)));
        assertEquals(column0, x(child(row1, 1)));
        assertEquals(StringUtil.stringWidth(font, "BBBBBB") + 4, LayoutNode.getWidth(child(row0, 1)));
        // Rows stack without gaps, and a one-line row is one line height plus the same 4 px.
        assertEquals(LayoutNode.getHeight(row0.data), y(row1.data) - y(row0.data));
        assertEquals(line + 4, LayoutNode.getHeight(row0.data));
    }

    /** Bookmark rows stack without gaps and are painted by BookmarkPage.paintItem through Window.drawRow. */
    @Test
    public void bookmarkRowsArePaintedByTheirPage() {
        Bookmark b = new Bookmark();
        b.name = "Example";
        // Rows refer to the bookmark by its index in the shared list, so it is added last and that
        // index is passed to both rows.
        BookmarkPage.bookmarks.addElement(b);
        int index = BookmarkPage.bookmarks.size() - 1;
        Form f = Form.create();
        NaviManager.addRow(f, index, 0);
        NaviManager.addRow(f, index, 1);
        f.setSize(AppContext.viewWidth, 100);
        f.layout();
        byte[] second = child(f.rootNode, 1);
        assertEquals(LayoutNode.getHeight(child(f.rootNode, 0)), y(second));

        Image image = Image.createImage(AppContext.viewWidth, 100);
        // Painting the root into an image lets the test compare one pixel near the right edge,
        // just inside the second row, with palette colour 309; the alpha byte that getRGB returns
        // is masked off.
        f.rootNode.paint(new Painter(image.getGraphics()), f, 0, 0, AppContext.viewWidth, 100, 2);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, AppContext.viewWidth - 2, y(second) + 1, 1, 1);
        assertEquals(Resources.colors[309], pixel[0] & 0xffffff);
    }

    /** DOWN focuses the next link in view, else scrolls a third of the view, down to the page's end. */
    @Test
    public void downMovesTheFocusAndScrolls() {
        StringBuffer html = new StringBuffer("<a href='a'>A</a>");
        // Thirty paragraphs between the two links push B below the first view.
        for (int i = 0; i < 30; i++) {
            html.append("<p>line</p>");
        }
        html.append("<a href='b'>B</a>");
        Window w = AppContext.getInstance().activeWindow();
        w.setForm(HtmlReader.read(html.toString().getBytes(), null, "http://h/"));
        Form f = w.currentForm();
        assertEquals("a", f.linkUrl);
        // Presses DOWN up to 40 times, stopping once B has the focus.
        for (int i = 0; i < 40 && !"b".equals(f.linkUrl); i++) {
            w.dispatchKey(6, new int[1]);
        }
        assertEquals("b", f.linkUrl);
        // Once B is focused, the page is scrolled to its end.
        assertEquals(f.contentHeight - f.viewHeight, f.viewY);
    }
}
