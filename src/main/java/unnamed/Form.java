package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;

/**
 * A document shown in a Window: the LayoutNode tree (rootNode) with its element records, texts,
 * images, styles and control values, built with the builder calls below.
 *
 * Records: [0] type, [1..4] position, [5..8] size, [9..10] length of the attributes, the
 * attributes (key 0 style id, 1 flags, 2 control index into store), then the fields of the
 * type's *_FIELDS descriptor. Types: 0 text, 2 line break, 3 image, 4 check box, 5 radio,
 * 6 file input, 7 text input or area, 9 select, 13 button, 14/15 link start/end, 19/20/21
 * table/row/cell nodes, 1 block node (p, div, hN: the text selection ends a line there), 25 the
 * root node, 57 file row, 59 bookmark row (rows: field Window.ROW_FIELDS 0 indexes rows).
 *
 * Building: every element goes into the innermost open node; a pending style (setStyle,
 * addStyle) goes to the next element or node made. Inside a table a row and a cell open by
 * themselves when content comes. beginForm (empties the form) .. endBody/endForm/finish, or
 * beginUpdate..endUpdate (nothing is painted meanwhile), enclose a build; the form is laid out
 * again when it ends.
 *
 * Focus: focusNode/focusIndex, selectedNode/selectedIndex and cursorNode/cursorOffset all name
 * the focused element (Window.focus sets them); linkUrl is the focused link's address. viewX/viewY
 * is the scroll position (cursorX/cursorY: a page may set it, the next layout takes it), viewWidth x viewHeight the visible size, scrollTop
 * the screen y of the form's area, contentWidth x contentHeight the laid out size.
 */
public class Form  {
    /** Attribute value sizes: key 0 style id, 1 flags, 2 control index. */
    public static final byte[] ATTRIBUTE_SIZES = {2, 1, 2};
    /** Block: 0, flags (1 = hidden). */
    public static final byte[] BLOCK_FIELDS = {1, 1};
    /** Button: type (3 = image button). */
    public static final byte[] BUTTON_FIELDS = {1};
    /** Cell: span (colspan > 0, rowspan 0x80 | rows). */
    public static final byte[] CELL_FIELDS = {1};
    /** File input: mode, type, text shown while empty. */
    public static final byte[] FILE_FIELDS = {1, 1, 5};
    /** Image: index into imageData/imageRefs, label (alt). */
    public static final byte[] IMAGE_FIELDS = {2, 5};
    /** Text input: maximum length, line mode (1 one line, 2 wrapped), type (3 password), placeholder. */
    public static final byte[] INPUT_FIELDS = {2, 1, 1, 5};
    public static final byte[] OBJECT_FIELDS = IMAGE_FIELDS;
    /** Link start: address, target, 0, link state (1 visited, 2 marked, -1 keep). */
    public static final byte[] LINK_FIELDS = {5, 5, 1, 1};
    /** Text: index into texts, slot in segmentTable of its line parts (-1 not wrapped). */
    public static final byte[] TEXT_FIELDS = {2, 2};
    /** Flag bit: the size is to be computed by the layout (Form.isAutoSized). */
    private static final int AUTO_SIZE = 8;
    /** The types the focus moves over. */
    public static final long FOCUS_TYPES = 1L << 4 | 1L << 5 | 1L << 6 | 1L << 7 | 1L << 8 | 1L << 9 | 1L << 13 | 1L << 14 | 1L << 57 | 1L << 59;

    public String action;
    public Vector attachments;
    public String charset;
    public int color;
    public int contentHeight;
    public int contentWidth;
    public int currentFont;
    public LayoutNode cursorNode;
    public int cursorOffset;
    public int cursorX;
    public int cursorY;
    public DataStore dataStore;
    public byte defaultFont;
    public int dirtyFlags;
    public Finder document;
    public int editCount;
    public Finder finder;
    public int flags;
    public int focus;
    public int focusIndex;
    public LayoutNode focusNode;
    public int fontFace;
    public String formId;
    public Vector imageData;
    public Vector imageRefs;
    public int lineGap;
    public Vector lineParts;
    public int[] lineState;
    public String linkUrl;
    public int margin;
    public int mode;
    public Object nextLink;
    public int originX;
    public int originY;
    public Object page;
    public Vector photos;
    public int refCount;
    public int requestCount;
    public int revision;
    public LayoutNode rootNode;
    public Vector rows;
    public int scrollIndex;
    public int scrollTop;
    public Vector segmentTable;
    public Vector segments;
    public int selectedIndex;
    public LayoutNode selectedNode;
    public Object selection;
    public int status;
    /** Control values: Object[] {name, value char[], Integer form, extra, Integer type}. */
    public Vector store;
    public int style;
    public StyleTable styles;
    public Submitter submitter;
    public byte textStyle;
    public Vector texts;
    public int theme;
    public int touchX;
    public int touchY;
    public String url;
    public Window view;
    public int viewHeight;
    public int viewWidth;
    public int viewX;
    public int viewY;
    public int zoom;
    public String title;
    public String name;
    public String referer;
    public int method;
    /** The flags LayoutNode.layout gets (1: tables laid out as tables). */
    public int layoutFlags;
    public int columns;
    /** Forms of the page: Object[] {action, Integer method, Integer encoding, charset, target}. */
    public Vector forms;
    private int tags;
    private boolean scrollable;
    private boolean updating;
    private boolean touched;
    private int marginTop;
    private Vector stack;
    private int[] styleValues;
    private byte[] styleTypes;

    private Form(int texts, int images) {
        this.texts = new Vector(texts);
        this.imageData = new Vector(images);
        this.zoom = 256;
        this.defaultFont = (byte) AppContext.font;
        this.fontFace = this.defaultFont;
        this.theme = AppContext.font;
        this.currentFont = AppContext.font;
        int h = StringUtil.fontHeight(this.defaultFont);
        this.lineGap = (h * 12 + 9) / 10 - h;
        this.color = Resources.colors != null ? Resources.colors[141] : 0;
        this.selectedIndex = -1;
        this.focusIndex = -1;
        this.clear();
    }

    public static Form create() {
        return new Form(16, 4);
    }

    /** A form whose text and image tables start with room for texts and images entries. */
    public static Form create(int texts, int images) {
        return new Form(texts, images);
    }

    /** Empties the document: tree, texts, images, styles, controls, rows, focus and scroll. */
    public void clear() {
        this.status = 0;
        this.texts.removeAllElements();
        this.imageData.removeAllElements();
        this.imageRefs = new Vector();
        this.segmentTable = new Vector();
        this.segments = new Vector();
        this.lineParts = new Vector();
        this.lineState = new int[3];
        this.styles = new StyleTable();
        this.store = new Vector();
        this.rows = new Vector();
        this.forms = new Vector();
        this.dataStore = new DataStore(this);
        this.submitter = new Submitter(this);
        this.finder = this.document = new Finder(this);
        this.rootNode = newNode(25, -1);
        this.stack = new Vector();
        this.stack.addElement(this.rootNode);
        this.styleValues = null;
        this.currentFont = this.defaultFont;
        this.selectedNode = this.focusNode = this.cursorNode = null;
        this.selectedIndex = this.focusIndex = this.cursorOffset = -1;
        this.linkUrl = null;
        this.viewX = this.viewY = this.cursorX = this.cursorY = 0;
        this.contentWidth = this.contentHeight = 0;
    }

    // ---- record bytes ----

    public static int readShort(byte[] b, int off) {
        return (short) ((b[off] << 8) | (b[off + 1] & 0xff));
    }

    public static void writeShort(byte[] b, int off, short v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public static int readInt(byte[] b, int off) {
        return (b[off] << 24) | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    public static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /** The record of child index of node: the child itself, or the data of a child node. */
    public static byte[] nodeBytes(LayoutNode node, int index) {
        if (node == null || index < 0 || index >= node.childCount) {
            return null;
        }
        Object child = node.children[index];
        return child instanceof byte[] ? (byte[]) child : ((LayoutNode) child).data;
    }

    /** Two 16-bit values in one style value (setStyle 9, 10, 11): high << 16 | low. */
    public static int pair(int high, int low) {
        return StringUtil.pack(high, low);
    }

    /** The default font with the lcdui style bits (1 bold, 2 italic, 4 underlined). */
    public static int font(int style) {
        return AppContext.font & ~7 | style;
    }

    /** The image flags: 1 or 2 the size is final (2 also: loaded), 4 hidden in the simplified dark theme. */
    public static int getFlags(byte[] e) {
        int f = LayoutNode.getAttribute(e, 1);
        return f == -1 ? 0 : f & 7;
    }

    /** Whether the layout computes the element's size. */
    public static boolean isAutoSized(byte[] e) {
        return (LayoutNode.getAttribute(e, 1) & AUTO_SIZE) != 0;
    }

    /** Sets flag 2 once an image's size is known. */
    public static void markSized(byte[] e) {
        int end = readShort(e, 9) + 11;
        for (int off = 11; off < end; off += ATTRIBUTE_SIZES[e[off]] + 1) {
            if (e[off] == 1) {
                e[off + 1] |= 2;
            }
        }
    }

    public static boolean isFlagged(byte type) {
        return type == 0 || type == 2 || type == 14 || type == 15 || type == 120;
    }

    /** List rows: their outline sits on the row itself. */
    public static boolean isListRow(byte type) {
        return type == 57 || type == 59;
    }

    public static boolean isImage(byte type) {
        return type == 3 || type == 17;
    }

    public static boolean isLinkType(byte type) {
        return type == 14;
    }

    public static boolean isPaintable(byte type) {
        return type != 2 && type != 14 && type != 15 && type != 120 && type != 19 && type != 20 && type != 21 && type != 25;
    }

    public static boolean isRenderable(byte type) {
        return type != 14 && type != 15;
    }

    /** The position of node data inside parent, whose parent is grandparent, in document coordinates. */
    public static void locateInParent(LayoutNode grandparent, LayoutNode parent, byte[] data, int[] out) {
        int[] origin = origin(parent);
        out[0] = origin[0] + LayoutNode.getPackedLeft(data, 1);
        out[1] = origin[1] + LayoutNode.getPackedValueLow(data, 1);
    }

    /** The document position of the origin of node's children. */
    static int[] origin(LayoutNode node) {
        int[] p = new int[2];
        for (; node != null; node = node.parent) {
            p[0] += LayoutNode.getPackedLeft(node.data, 1);
            p[1] += LayoutNode.getPackedValueLow(node.data, 1);
        }
        return p;
    }

    // ---- positions ----

    /** The node under root holding element (for a line part: its text), or null. */
    public LayoutNode holder(LayoutNode root, byte[] e) {
        for (int i = 0; i < root.childCount; i++) {
            Object c = root.children[i];
            if (c == e) {
                return root;
            }
            if (c instanceof LayoutNode) {
                LayoutNode found = holder((LayoutNode) c, e);
                if (found != null) {
                    return found;
                }
            } else if (e[0] == 120 && ((byte[]) c)[0] == 0) {
                byte[][] parts = this.parts((byte[]) c);
                for (int k = 0; parts != null && k < parts.length; k++) {
                    if (parts[k] == e) {
                        return root;
                    }
                }
            }
        }
        return null;
    }

    /** The line parts of a wrapped text, or null. */
    byte[][] parts(byte[] text) {
        int slot = LayoutNode.getField(text, TEXT_FIELDS, 1);
        return slot == -1 ? null : (byte[][]) this.segmentTable.elementAt(slot);
    }

    /** The document position of element (a record or line part under root, or root's data). */
    public void locate(LayoutNode root, byte[] e, int[] out) {
        LayoutNode holder = e == root.data ? root.parent : this.holder(root, e);
        int[] origin = origin(holder);
        out[0] = origin[0] + LayoutNode.getPackedLeft(e, 1);
        out[1] = origin[1] + LayoutNode.getPackedValueLow(e, 1);
    }

    /** The document position of line (an element of node or a line part of one). */
    public void readPosition(LayoutNode node, byte[] line, int[] out) {
        int[] origin = origin(node);
        out[0] = origin[0] + LayoutNode.getPackedLeft(line, 1);
        out[1] = origin[1] + LayoutNode.getPackedValueLow(line, 1);
    }

    /** The lines of child index of node: the parts of a wrapped text, else the element; reversed for order -1. */
    public Vector lineSegments(LayoutNode node, int index, int order) {
        byte[] e = nodeBytes(node, index);
        if (e == null) {
            return null;
        }
        Vector v = new Vector();
        byte[][] parts = e[0] == 0 ? this.parts(e) : null;
        if (parts == null) {
            v.addElement(e);
        } else {
            for (int k = 0; k < parts.length; k++) {
                v.addElement(parts[order < 0 ? parts.length - 1 - k : k]);
            }
        }
        return v;
    }

    /** The records a focus on child index of node outlines: a link's content, else the element's lines. */
    public Vector focusRegions(LayoutNode node, int index) {
        Vector v = new Vector();
        byte[] e = nodeBytes(node, index);
        if (e != null && e[0] != 14) {
            return this.lineSegments(node, index, 1);
        }
        if (e != null) {
            for (int k = index + 1; k < node.childCount && (e = nodeBytes(node, k))[0] != 15; k++) {
                if (node.children[k] instanceof byte[] && isPaintable(e[0])) {
                    Vector lines = this.lineSegments(node, k, 1);
                    for (int i = 0; i < lines.size(); i++) {
                        v.addElement(lines.elementAt(i));
                    }
                }
            }
        }
        return v;
    }

    /** {x, y, w, h}: the document rectangle covering the records of focusRegions(node, index). */
    public int[] bounds(LayoutNode node, int index) {
        Vector v = this.focusRegions(node, index);
        int[] r = null;
        int[] p = new int[2];
        for (int i = 0; i < v.size(); i++) {
            byte[] e = (byte[]) v.elementAt(i);
            this.readPosition(node, e, p);
            int w = LayoutNode.getWidth(e);
            int h = LayoutNode.getHeight(e);
            if (r == null) {
                r = new int[]{p[0], p[1], w, h};
            } else {
                int right = Math.max(r[0] + r[2], p[0] + w);
                int bottom = Math.max(r[1] + r[3], p[1] + h);
                r[0] = Math.min(r[0], p[0]);
                r[1] = Math.min(r[1], p[1]);
                r[2] = right - r[0];
                r[3] = bottom - r[1];
            }
        }
        if (r == null) {
            this.readPosition(node, nodeBytes(node, index), p);
            r = new int[]{p[0], p[1], 0, 0};
        }
        return r;
    }

    // ---- state ----

    public boolean isSelectable(LayoutNode node, int index) {
        byte[] e = node == null || !(index >= 0 && index < node.childCount && node.children[index] instanceof byte[]) ? null : nodeBytes(node, index);
        return e != null && (FOCUS_TYPES & 1L << e[0]) != 0 && (e[0] != 14 || LayoutNode.getString(e, LINK_FIELDS, 0).length() > 0);
    }

    /** A check box or radio that is on. */
    public boolean isChecked(LayoutNode node, int index) {
        byte[] e = nodeBytes(node, index);
        return e != null && (e[0] == 4 || e[0] == 5) && FormUtil.getValue(this.store, e)[0] == '1';
    }

    /** A text input that is not read-only, or a link. */
    public boolean isEditable(LayoutNode node, int index) {
        byte[] e = nodeBytes(node, index);
        if (e == null) {
            return false;
        }
        if (e[0] == 7 || e[0] == 8) {
            return ((Object[]) this.store.elementAt(LayoutNode.getAttribute(e, 2)))[3] != Boolean.TRUE;
        }
        return e[0] == 14;
    }

    /** From the link start at index of node: the records up to its end. */
    public Vector linksAt(LayoutNode node, int index, int from) {
        Vector v = new Vector();
        for (int k = index + from; k < node.childCount; k++) {
            byte[] e = nodeBytes(node, k);
            v.addElement(e);
            if (e[0] == 15 || e[0] != 14 && k == index + from) {
                break;
            }
        }
        return v;
    }

    /** The focused control's extra value: the accepted types of a file input. */
    public String acceptedTypes() {
        Object[] c = this.focusedControl();
        return c != null && c[3] instanceof String[] ? ((String[]) c[3])[0] : null;
    }

    /** The focused file input's largest file size, or -1. */
    public int maxFileSize() {
        Object[] c = this.focusedControl();
        return c != null && c[3] instanceof String[] ? Integer.parseInt(((String[]) c[3])[1]) : -1;
    }

    /** Sets the focused control's value. */
    public void setValue(char[] value) {
        Object[] c = this.focusedControl();
        if (c != null) {
            c[1] = value;
        }
    }

    private Object[] focusedControl() {
        byte[] e = nodeBytes(this.focusNode, this.focusIndex);
        int ctrl = e == null ? -1 : LayoutNode.getAttribute(e, 2);
        return ctrl == -1 ? null : (Object[]) this.store.elementAt(ctrl);
    }

    /** The focused control's value (the file input the file picker fills) as UTF-8, or null when it is empty. */
    public Object getData() {
        Object[] c = this.focusedControl();
        return c == null || c[1] == null || ((char[]) c[1]).length == 0 ? null : StringUtil.toBytes((char[]) c[1]);
    }

    public String getReferer() {
        return this.referer;
    }

    /** Whether addTag(n) was called. */
    public boolean hasTag(int n) {
        return (this.tags & 1 << n) != 0;
    }

    public void addTag(int n) {
        this.tags |= 1 << n;
    }

    /** Whether bit n of mode is set. */
    public boolean hasFeature(int n) {
        return (this.mode & 1 << n) != 0;
    }

    /** A pointer tap reached the form (touchX, touchY hold it). */
    public boolean hasTouch() {
        return this.touched;
    }

    public void setTouch(int x, int y) {
        this.touchX = x;
        this.touchY = y;
        this.touched = true;
    }

    public boolean isEmpty() {
        return this.rootNode.childCount == 0;
    }

    public boolean isReady() {
        return this.status == 2;
    }

    public boolean isPainting() {
        return !this.updating;
    }

    public boolean isScrollable() {
        return this.scrollable;
    }

    public void setScrollable(boolean b) {
        this.scrollable = b;
    }

    public boolean isFullMode() {
        return false;
    }

    public boolean isSimplified() {
        return false;
    }

    public boolean isThumbnail() {
        return false;
    }

    public int scale(int v) {
        return v;
    }

    public int scaleWidth(int v) {
        return v;
    }

    public int scaleX(int v) {
        return v;
    }

    // ---- view ----

    /** The form's area on the screen: from screen y top, width x height. */
    public void setBounds(int top, int width, int height) {
        this.scrollTop = top;
        this.setSize(width, height);
    }

    /** The width the form is laid out to and the visible height. */
    public void setSize(int width, int height) {
        if (width != this.viewWidth) {
            this.viewWidth = width;
            this.rootNode.reset();
        }
        this.viewHeight = height;
    }

    /**
     * Lays the tree out to viewWidth (when anything changed) and keeps the scroll position inside.
     * One layout at a time: a page built on a worker thread may be laid out there and in paint.
     */
    public synchronized void layout() {
        this.rootNode.layout(this.viewWidth, this.layoutFlags, this);
        this.contentWidth = LayoutNode.getWidth(this.rootNode.data);
        this.contentHeight = LayoutNode.getHeight(this.rootNode.data);
        this.scroll(0, 0);
    }

    /** Moves the view by (dx, dy) inside the content; true if it moved. */
    public boolean scroll(int dx, int dy) {
        int x = Math.max(0, Math.min(this.cursorX + dx, this.contentWidth - this.viewWidth));
        int y = Math.max(0, Math.min(this.cursorY + dy, this.contentHeight - this.viewHeight));
        boolean moved = x != this.viewX || y != this.viewY;
        this.viewX = this.cursorX = x;
        this.viewY = this.cursorY = y;
        return moved;
    }

    /**
     * Focuses the index-th element the focus can take (index -1: the focus-th one) and repaints the
     * window when repaint is true.
     */
    public void activate(boolean repaint, int index) {
        LayoutNode[] nodes = {this.rootNode};
        int[] offsets = {-1};
        int k = index < 0 ? this.focus : index;
        while (this.finder.findNext(this.rootNode, FOCUS_TYPES, null, nodes, offsets, 1) != null) {
            if (this.isSelectable(nodes[0], offsets[0]) && k-- <= 0) {
                if (this.view != null) {
                    this.view.focus(nodes[0], offsets[0], 0);
                } else {
                    this.setFocus(nodes[0], offsets[0]);
                }
                break;
            }
        }
        if (repaint && this.view != null) {
            this.view.requestRepaint();
        }
    }

    /** Makes child index of node the focus (null: none). */
    public void setFocus(LayoutNode node, int index) {
        this.selectedNode = this.focusNode = this.cursorNode = node;
        this.selectedIndex = this.focusIndex = this.cursorOffset = index;
        byte[] e = nodeBytes(node, index);
        this.linkUrl = e != null && e[0] == 14 ? LayoutNode.getString(e, LINK_FIELDS, 0) : null;
    }

    // ---- builder ----

    public void setAction(String action) {
        this.action = action;
    }

    public void setId(String id) {
        this.formId = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLayout(int flags) {
        this.layoutFlags = flags;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The body's margins: StringUtil.pack(vertical, horizontal); margin is the horizontal one. */
    public void setMargins(int margins) {
        this.marginTop = margins >> 16;
        this.margin = margins & 0xffff;
    }

    /** Starts building the document (emptied first). */
    public void beginForm() {
        this.clear();
    }

    /** Ends building (and an update): every node is closed and the form is laid out again. */
    public void endForm() {
        this.endBody();
        this.updating = false;
    }

    /** endForm; with show, activate(true, focusIndex). */
    public void finish(boolean show, int focusIndex) {
        this.endForm();
        if (show) {
            this.activate(true, focusIndex);
        }
    }

    public void beginUpdate(boolean hold) {
        this.updating = hold;
    }

    /** Ends an update: the nodes are closed, the form laid out again and its window repainted. */
    public void endUpdate(boolean repaint) {
        this.endForm();
        if (repaint && this.view != null) {
            this.view.requestRepaint();
        }
    }

    /** The root takes the pending style and the margins of setMargins as its paddings. */
    public void beginBody() {
        if (this.margin != 0 || this.marginTop != 0) {
            this.style();
            this.styleValues[38] = this.styleValues[40] = this.marginTop;
            this.styleValues[39] = this.styleValues[41] = this.margin;
        }
        this.rootNode.data = record(25, this.takeStyle(), -1, -1, new byte[2]);
    }

    /** Closes every open node; the document is ready (status 2) and is laid out again. */
    public void endBody() {
        this.stack.setSize(1);
        this.currentFont = this.defaultFont;
        this.rootNode.reset();
        this.status = 2;
    }

    public void beginBlock() {
        this.push(this.container(), 1, this.takeStyle(), new byte[2]);
        this.currentFont = this.blockFont();
    }

    /** Closes the innermost open block (and the table parts inside it). */
    public void endBlock() {
        for (int i = this.stack.size() - 1; i > 0; i--) {
            if (((LayoutNode) this.stack.elementAt(i)).data[0] == 1) {
                this.stack.setSize(i);
                break;
            }
        }
        this.currentFont = this.blockFont();
    }

    /** Opens a row (and a table if none is open) taking the pending style. */
    public void beginRow() {
        this.openRow(this.takeStyle());
    }

    private LayoutNode openRow(int style) {
        this.closeTo(19);
        LayoutNode c = this.current();
        if (c.data[0] != 19) {
            c = this.push(c, 19, -1, new byte[0]);
        }
        return this.push(c, 20, style, new byte[0]);
    }

    /** Ends the row; outside a table it ends the line. */
    public void endRow() {
        if (!this.closeTo(19)) {
            this.newLine();
        }
    }

    /** Opens a cell (and a row if none is open) taking the pending style. */
    public void beginCell() {
        LayoutNode c = this.closeTo(20) ? this.current() : this.openRow(-1);
        this.push(c, 21, this.takeStyle(), new byte[1]);
    }

    public void endCell() {
        this.closeTo(20);
    }

    /** Closes the open nodes inside the innermost one of type; false if none is open inside the innermost block. */
    private boolean closeTo(int type) {
        for (int i = this.stack.size() - 1; i > 0; i--) {
            byte t = ((LayoutNode) this.stack.elementAt(i)).data[0];
            if (t == type) {
                this.stack.setSize(i + 1);
                return true;
            }
            if (t == 1) {
                break;
            }
        }
        return false;
    }

    public void newLine() {
        this.append(record(2, -1, -1, -1, new byte[0]));
    }

    public void addText(String text) {
        if (text != null) {
            this.writeText(text.toCharArray());
        }
    }

    public void writeText(char[] text) {
        if (text == null || text.length == 0) {
            this.styleValues = null;
            return;
        }
        this.texts.addElement(text);
        this.append(record(0, this.takeStyle(), -1, -1, fields(new Object[]{new Integer(this.texts.size() - 1), new Integer(-1)}, TEXT_FIELDS)));
    }

    /** A bold heading line; it is the title too if the form has none. */
    public void addTitle(String text) {
        if (this.title == null) {
            this.title = text;
        }
        this.style();
        this.styleValues[7] = font(1);
        this.addText(text);
        this.newLine();
    }

    public void beginLink(String href, String target) {
        this.append(record(14, -1, -1, -1, fields(new Object[]{href, target, new Integer(0), new Integer(0)}, LINK_FIELDS)));
    }

    public void endLink() {
        this.append(record(15, -1, -1, -1, new byte[0]));
    }

    /**
     * An image from src (its address as bytes), labelled alt (else title), w x h when known (0:
     * computed from the image or its label), flags as getFlags reads them.
     */
    public void addImage(byte[] src, String alt, String title, int w, int h, int flags) {
        this.addPicture(src, alt != null ? alt : title, null, w, h, flags);
    }

    /** An image whose bytes are known. */
    public void addImage(byte[] src, String alt, byte[] data) {
        this.addPicture(src, alt, data, 0, 0, 0);
    }

    private void addPicture(byte[] src, String alt, byte[] data, int w, int h, int flags) {
        this.imageData.addElement(data);
        this.imageRefs.addElement(src == null ? null : StringUtil.toText(src));
        byte[] e = record(3, this.takeStyle(), flags | (w > 0 && h > 0 ? 0 : AUTO_SIZE), -1, fields(new Object[]{new Integer(this.imageData.size() - 1), alt}, IMAGE_FIELDS));
        LayoutNode.setPackedValue(e, 5, w, h);
        this.append(e);
    }

    /**
     * A text input (lineMode 1) or text area (lineMode 2) of the HTML form formIndex: rows lines
     * high, width pixels wide (-1: the whole line), type 3 a password; placeholder is shown while
     * it is empty.
     */
    public void addInput(int formIndex, String name, String id, String value, String placeholder, int font, int rows, int maxLength, int width, int lineMode, int type, boolean readOnly) {
        this.style();
        if (font != this.defaultFont) {
            this.styleValues[7] = font;
        }
        if (width < 0) {
            this.styleValues[42] = 100;
            this.styleTypes[42] = 1;
        }
        int ctrl = this.control(formIndex, name, value, readOnly ? Boolean.TRUE : null, 7);
        byte[] e = record(7, this.takeStyle(), AUTO_SIZE, ctrl, fields(new Object[]{new Integer(maxLength), new Integer(lineMode), new Integer(type), placeholder}, INPUT_FIELDS));
        LayoutNode.setPackedValue(e, 5, width < 0 ? 40 : width, Math.max(1, rows) * StringUtil.fontHeight(font) + 6);
        this.append(e);
    }

    /**
     * A file input: label (bytes of a text) shows while it is empty; accept lists the allowed
     * extensions, maxSize the largest file; type and mode go to FILE_FIELDS.
     */
    public void addFileInput(int formIndex, String name, String id, String value, byte[] label, String accept, int maxSize, int font, int type, int mode) {
        int ctrl = this.control(formIndex, name, value, new String[]{accept, String.valueOf(maxSize)}, 6);
        String text = label == null ? "" : StringUtil.toText(label);
        byte[] e = record(6, this.takeStyle(), AUTO_SIZE, ctrl, fields(new Object[]{new Integer(mode), new Integer(type), text}, FILE_FIELDS));
        LayoutNode.setPackedValue(e, 5, StringUtil.stringWidth(font, text) + StringUtil.stringWidth(this.defaultFont, StringTable.get(97)) + 16, StringUtil.fontHeight(this.defaultFont) + 6);
        this.append(e);
    }

    /** A field sent with form formIndex that is not shown. */
    public void addHidden(int formIndex, String name, String id, String value) {
        this.control(formIndex, name, value, null, 0);
    }

    public void addHidden(String name, String id, String value, int formIndex) {
        this.addHidden(formIndex, name, id, value);
    }

    /** A form of the page; returns the index its controls name. */
    public int addForm(String action, int method, int encoding, String charset, String target) {
        this.forms.addElement(new Object[]{action, new Integer(method), new Integer(encoding), charset, target});
        return this.forms.size() - 1;
    }

    public void addRadio(String name, String value, boolean checked) {
        this.addToggle(5, name, value, checked);
    }

    public void addCheckbox(String name, String value, boolean checked) {
        this.addToggle(4, name, value, checked);
    }

    private void addToggle(int type, String name, String value, boolean checked) {
        int ctrl = this.control(this.forms.size() - 1, name, checked ? "1" : "0", value, type);
        Image icon = Resources.getImage(type == 4 ? 17 : 15);
        byte[] e = record(type, this.takeStyle(), -1, ctrl, new byte[0]);
        LayoutNode.setPackedValue(e, 5, icon == null ? 13 : icon.getWidth(), icon == null ? 13 : icon.getHeight());
        this.append(e);
    }

    /** A button of form formIndex labelled label (type 3 an image button). */
    public void addButton(int formIndex, String name, String label, int type) {
        int font = this.styleValues != null && this.styleValues[7] != -1 ? this.styleValues[7] : this.defaultFont;
        int ctrl = this.control(formIndex, name, label, null, 13);
        byte[] e = record(13, this.takeStyle(), -1, ctrl, new byte[]{(byte) type});
        LayoutNode.setPackedValue(e, 5, StringUtil.stringWidth(font, label) + 10, StringUtil.fontHeight(font) + 6);
        this.append(e);
    }

    /** Starts a drop-down list of form formIndex in font; addOption adds its choices. */
    public void beginSelect(int formIndex, String name, int font, boolean multiple) {
        this.style();
        if (font != this.defaultFont) {
            this.styleValues[7] = font;
        }
        int ctrl = this.control(formIndex, name, null, new Vector(), 9);
        byte[] e = record(9, this.takeStyle(), -1, ctrl, new byte[0]);
        LayoutNode.setPackedValue(e, 5, 30, StringUtil.fontHeight(font) + 6);
        this.append(e);
    }

    /** A choice {label, value} of the open select; selected makes it the value. */
    public void addOption(String label, String value, boolean selected) {
        Object[] c = (Object[]) this.store.lastElement();
        ((Vector) c[3]).addElement(new String[]{label, value == null ? label : value});
        if (selected || c[1] == null) {
            c[1] = (value == null ? label : value).toCharArray();
        }
        byte[] e = (byte[]) this.current().children[this.current().childCount - 1];
        int font = LayoutNode.getFontOf(e, this);
        LayoutNode.setPackedValue(e, 5, Math.max(LayoutNode.getWidth(e), StringUtil.stringWidth(font, label) + 30), LayoutNode.getHeight(e));
    }

    public void endSelect(int formIndex) {
        Object[] c = (Object[]) this.store.lastElement();
        if (c[1] == null) {
            c[1] = new char[0];
        }
    }

    private int control(int formIndex, String name, String value, Object extra, int type) {
        this.store.addElement(new Object[]{name, value == null ? null : value.toCharArray(), new Integer(formIndex), extra, new Integer(type)});
        return this.store.size() - 1;
    }

    /**
     * Style values for the next element, in the builder's own keys: 2 text colour, 3 background,
     * 8 text decoration, 9 margins and 10 paddings as pair(vertical, horizontal), 11 border as
     * pair(width, style), 13 font, 16 bottom border colour, 18 border colour.
     */
    public void setStyle(int key, int value) {
        int[] v = this.style();
        int high = value >> 16;
        int low = value & 0xffff;
        switch (key) {
            case 2: v[4] = value; break;
            case 3: v[0] = value; break;
            case 8: v[17] = value; break;
            case 9: v[22] = v[24] = high; v[23] = v[25] = low; break;
            case 10: v[38] = v[40] = high; v[39] = v[41] = low; break;
            case 11: v[30] = v[31] = v[32] = v[33] = high; v[34] = v[35] = v[36] = v[37] = low; break;
            case 13: v[7] = value; break;
            case 16: v[28] = value; break;
            case 18: v[26] = v[27] = v[28] = v[29] = value; break;
            default: break;
        }
    }

    /** Style values for the next element from CSS declarations ("width:100%;color:#f00"). */
    public void addStyle(String css) {
        StyleTable.parse(css, this.style(), this.styleTypes, this.defaultFont);
    }

    private int[] style() {
        if (this.styleValues == null) {
            this.styleValues = StyleTable.newValues();
            this.styleTypes = new byte[StyleTable.SIZE];
        }
        return this.styleValues;
    }

    /** The id of the pending style (cleared), or -1. */
    private int takeStyle() {
        if (this.styleValues == null) {
            return -1;
        }
        if (this.styleValues[17] == 103 && this.styleValues[7] != -1) {
            this.styleValues[7] |= 4;
        }
        int id = this.styles.add(this.styleValues, this.styleTypes);
        this.styleValues = null;
        return id;
    }

    /** The font of the innermost block with one, else the default font. */
    private int blockFont() {
        for (int i = this.stack.size() - 1; i >= 0; i--) {
            int id = LayoutNode.getStyleId(((LayoutNode) this.stack.elementAt(i)).data);
            if (id != -1 && this.styles.getValue(id, 7) != -1) {
                return this.styles.getValue(id, 7);
            }
        }
        return this.defaultFont;
    }

    /** A list row of type (57 file, 59 bookmark) w x h, drawn from the tuple added to rows. */
    public void addRow(int type, int w, int h, Object tuple) {
        this.rows.addElement(tuple);
        this.style();
        this.styleValues[60] = 56;
        byte[] e = record(type, this.takeStyle(), -1, -1, fields(new Object[]{new Integer(this.rows.size() - 1)}, Window.ROW_FIELDS));
        LayoutNode.setPackedValue(e, 5, w, h);
        this.append(e);
    }

    private LayoutNode current() {
        return (LayoutNode) this.stack.lastElement();
    }

    /** The open node content goes into: inside a table a row and then a cell are opened. */
    private LayoutNode container() {
        LayoutNode c = this.current();
        if (c.data[0] == 19) {
            c = this.push(c, 20, -1, new byte[0]);
        }
        if (c.data[0] == 20) {
            c = this.push(c, 21, -1, new byte[1]);
        }
        return c;
    }

    private void append(byte[] e) {
        add(this.container(), e);
    }

    private LayoutNode push(LayoutNode parent, int type, int style, byte[] fields) {
        LayoutNode n = newNode(type, style);
        n.data = record(type, style, -1, -1, fields);
        add(parent, n);
        this.stack.addElement(n);
        return n;
    }

    private static LayoutNode newNode(int type, int style) {
        LayoutNode n = new LayoutNode();
        n.data = record(type, style, -1, -1, new byte[2]);
        n.mark = 0;
        return n;
    }

    private static void add(LayoutNode parent, Object child) {
        if (parent.childCount == parent.children.length) {
            Object[] grown = new Object[parent.childCount * 2];
            System.arraycopy(parent.children, 0, grown, 0, parent.childCount);
            parent.children = grown;
        }
        parent.children[parent.childCount++] = child;
        if (child instanceof LayoutNode) {
            ((LayoutNode) child).parent = parent;
        }
        parent.propagateMark(parent.childCount - 1);
    }

    private static byte[] record(int type, int style, int flags, int ctrl, byte[] fields) {
        int attrs = (style >= 0 ? 3 : 0) + (flags >= 0 ? 2 : 0) + (ctrl >= 0 ? 3 : 0);
        byte[] e = new byte[11 + attrs + fields.length];
        e[0] = (byte) type;
        writeShort(e, 9, (short) attrs);
        int off = 11;
        if (style >= 0) {
            writeShort(e, off + 1, (short) style);
            off += 3;
        }
        if (flags >= 0) {
            e[off] = 1;
            e[off + 1] = (byte) flags;
            off += 2;
        }
        if (ctrl >= 0) {
            e[off] = 2;
            writeShort(e, off + 1, (short) ctrl);
            off += 3;
        }
        System.arraycopy(fields, 0, e, off, fields.length);
        return e;
    }

    /** The field bytes of values (Integer or String) laid out by the descriptor. */
    private static byte[] fields(Object[] values, byte[] layout) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int k = 0; k < layout.length; k++) {
                switch (layout[k]) {
                    case 1: out.writeByte(((Integer) values[k]).intValue()); break;
                    case 2: out.writeShort(((Integer) values[k]).intValue()); break;
                    case 4: out.writeInt(((Integer) values[k]).intValue()); break;
                    default: out.writeUTF(values[k] == null ? "" : (String) values[k]); break;
                }
            }
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /** What Download (ResourceFetcher.downloadCurrent) fetches and Show address (63) shows: the focused link's address, else the page's. */
    public String getDownloadUrl() {
        return this.linkUrl != null ? UrlUtil.resolve(this.url, this.linkUrl) : this.url;
    }
    /** The text selected on this page while it is shown (PredictiveTextController), or null. */
    public String getSelectedText() {
        AppContext app = AppContext.getInstance();
        return app.activeWindow().currentForm() == this ? PredictiveTextController.getInstance().getSelectedText() : null;
    }
    /** The Content-Type the page came with (ProgressListener), or null. */
    public String type;
    /** The page is a sound, a picture or a film by its Content-Type (share attaches it). */
    public boolean isAudio() { return this.type != null && this.type.startsWith("audio/"); }
    public boolean isImage() { return this.type != null && this.type.startsWith("image/"); }
    public boolean isVideo() { return this.type != null && this.type.startsWith("video/"); }
}
