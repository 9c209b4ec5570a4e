package unnamed;

import java.io.*;
import java.util.*;
import javax.microedition.io.*;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;

public class Form  {
    public static byte[] ATTRIBUTE_SIZES;
    public static byte[] BLOCK_FIELDS;
    public static byte[] BUTTON_FIELDS;
    public static byte[] CELL_FIELDS;
    public static byte[] FILE_FIELDS;
    public static byte[] IMAGE_FIELDS;
    public static byte[] INPUT_FIELDS;
    public static byte[] OBJECT_FIELDS;
    public static byte[] STYLE_FIELDS;
    public static byte[] TEXT_FIELDS;
    public String action;
    public Vector attachments;
    public String charset;
    public int color;
    public int contentHeight;
    public int contentWidth;
    public int currentBlock;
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
    public static Form create() { return null; }
    public static Form create(int p0, int p1) { return null; }
    public static int font(int p0) { return 0; }
    public static int getFlags(byte[] p0) { return 0; }
    public static boolean hasSpecial(byte[] p0) { return false; }
    public static boolean isFlagged(byte p0) { return false; }
    public static boolean isHidden(byte p0) { return false; }
    public static boolean isImage(byte p0) { return false; }
    public static boolean isLinkType(byte p0) { return false; }
    public static boolean isPaintable(byte p0) { return false; }
    public static boolean isRenderable(byte p0) { return false; }
    public static void locateInParent(LayoutNode p0, LayoutNode p1, byte[] p2, int[] p3) {}
    public static void markDirty(byte[] p0) {}
    public static byte[] nodeBytes(LayoutNode p0, int p1) { return null; }
    public static int pair(int p0, int p1) { return 0; }
    public static int readInt(byte[] p0, int p1) { return 0; }
    public static int readShort(byte[] p0, int p1) { return 0; }
    public static void writeInt(byte[] p0, int p1, int p2) {}
    public static void writeShort(byte[] p0, int p1, short p2) {}
    public void activate(boolean p0, int p1) {}
    public void addFileInput(int p0, String p1, String p2, String p3, byte[] p4, String p5, int p6, int p7, int p8, int p9) {}
    public int addForm(String p0, int p1, int p2, String p3, String p4) { return 0; }
    public void addHidden(String p0, String p1, String p2, int p3) {}
    public void addHidden(int p0, String p1, String p2, String p3) {}
    public void addImage(byte[] p0, String p1, String p2, int p3, int p4, int p5) {}
    public void addImage(byte[] p0, String p1, byte[] p2) {}
    public void addInput(int p0, String p1, String p2, String p3, String p4, int p5, int p6, int p7, int p8, int p9, int p10, boolean p11) {}
    public void addOption(String p0, String p1, boolean p2) {}
    public void addRadio(String p0, String p1, boolean p2) {}
    public void addStyle(String p0) {}
    public void addTag(int p0) {}
    public void addText(String p0) {}
    public void addTitle(String p0) {}
    public void beginBlock() {}
    public void beginBody() {}
    public void beginCell() {}
    public void beginForm() {}
    public void beginLink(String p0, String p1) {}
    public void beginRow() {}
    public void beginSelect(int p0, String p1, int p2, boolean p3) {}
    public void beginUpdate(boolean p0) {}
    public void clear() {}
    public int currentIndex() { return 0; }
    public String currentValue() { return null; }
    public void endBlock() {}
    public void endBody() {}
    public void endCell() {}
    public void endForm() {}
    public void endLink() {}
    public void endRow() {}
    public void endSelect(int p0) {}
    public void endUpdate(boolean p0) {}
    public void finish(boolean p0, int p1) {}
    public Object getData() { return null; }
    public String getDownloadUrl() { return null; }
    public String getReferer() { return null; }
    public String getSelectedText() { return null; }
    public boolean hasFeature(int p0) { return false; }
    public boolean hasState(int p0) { return false; }
    public boolean hasTouch() { return false; }
    public boolean isAudio() { return false; }
    public boolean isChecked(LayoutNode p0, int p1) { return false; }
    public boolean isEditable(LayoutNode p0, int p1) { return false; }
    public boolean isEmpty() { return false; }
    public boolean isFullMode() { return false; }
    public boolean isImage() { return false; }
    public boolean isPainting() { return false; }
    public boolean isReady() { return false; }
    public boolean isScrollable() { return false; }
    public boolean isSelectable(LayoutNode p0, int p1) { return false; }
    public boolean isSimplified() { return false; }
    public boolean isThumbnail() { return false; }
    public boolean isVideo() { return false; }
    public void layout() {}
    public Vector lineSegments(LayoutNode p0, int p1, int p2) { return null; }
    public Vector linksAt(LayoutNode p0, int p1, int p2) { return null; }
    public void locate(LayoutNode p0, byte[] p1, int[] p2) {}
    public void newLine() {}
    public void readPosition(LayoutNode p0, byte[] p1, int[] p2) {}
    public int scale(int p0) { return 0; }
    public int scaleWidth(int p0) { return 0; }
    public int scaleX(int p0) { return 0; }
    public boolean scroll(int p0, int p1) { return false; }
    public void setAction(String p0) {}
    public void setBounds(int p0, int p1, int p2) {}
    public void setColumns(int p0) {}
    public void setId(String p0) {}
    public void setLayout(int p0) {}
    public void setMargins(int p0) {}
    public void setMethod(int p0) {}
    public void setMode(int p0) {}
    public void setName(String p0) {}
    public void setScrollable(boolean p0) {}
    public void setSize(int p0, int p1) {}
    public void setStyle(int p0, int p1) {}
    public void setTitle(String p0) {}
    public void setValue(char[] p0) {}
    public void writeText(char[] p0) {}
}
