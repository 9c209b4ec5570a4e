/*
 * A bookmark manager page that keeps one shared list of bookmark and folder entries, stores it,
 * and builds the folder views, edit forms and move lists shown to the user. Slot 0 of the list is
 * a placeholder that buildPage rewrites into the ".." row. Real entries start at index 1, and
 * their order in the list is their display order inside each folder. Keys enter through
 * dispatchWith and menu actions through handleAction or handleCommand. Each change is written back
 * through save and then redrawn by navigateTo, showFolder and buildPage, with paintItem drawing
 * each row. Mode 4 works on the page's own form and menu; other modes draw into the given Window
 * and its popup.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Entries are linked only by id and parentId (-1 is the root), and their kind is read from the
 * flags. Flag 1 marks a folder. Flag 2 marks rows that cannot be edited, moved or deleted, such as
 * the ".." row. Flag 8 marks fixed entries that stay put, and flag 16 marks a direct load.
 */
public final class BookmarkPage extends BasePage
{
    /**
     * Submit key of the edit and move forms; handleCommand reads the form's action string to
     * decide what to save.
     */
    private Command confirmCommand;
    private Command cancelCommand;
    /**
     * Created only in mode 2, where it takes the place of the ok key and opens the selected row.
     */
    private Command closeCommand;
    /**
     * Set by every save; refreshSoftKeys hands it to app.setBookmarksChanged when the page is
     * left.
     */
    private boolean dirty;
    // 收藏夹数据
    public static Vector bookmarks;
    /**
     * The last id handed out; callers increment it before assigning, so with a stored value of 5
     * the next new entry gets id 6.
     */
    private static short nextId;
    // 页面状态
    private int mode;
    /**
     * Context menu opened by key 49 or showContextMenu, kept apart from the ok-key menu that
     * getMenu returns.
     */
    private Menu menu;
    /**
     * Tells buildPage whether to restore the remembered row and scroll position: only 0 and -1
     * restore them, while 1 (a folder was entered or a form opened) does not.
     */
    private byte matchState;
    /**
     * Collects text chunks from loadBookmarkText until flushBuffer turns them into a new list.
     */
    private static StringBuffer importBuffer;
    // ==========================================
    // 构造
    // ==========================================

    public BookmarkPage(AppContext app, Window page)
    {
        // Without an explicit mode the page runs in mode 2.
        this(app, page, 2);
    }

    public BookmarkPage(AppContext app, Window page, int mode)
    {
        super(app, page);
        this.confirmCommand = null;
        this.cancelCommand = null;
        this.closeCommand = null;
        this.dirty = false;
        this.mode = 0;
        this.menu = null;
        this.matchState = 0;

        this.mode = mode;
        this.okCommand = new Command(StringTable.get(9), (short) -1);
        this.backCommand = new Command(StringTable.get(10), (short) -1);
        this.confirmCommand = new Command(StringTable.get(29), (short) -1);
        this.cancelCommand = new Command(StringTable.get(10), (short) -1);
        // In mode 4 the back key is passed as null, so the local setSoftKeys replaces it with the
        // app's exit command.
        if (mode == 4)
        {
            buildMenu();
            setSoftKeys(this.okCommand, null);
        }
        else if (mode != 2)
        {
            buildMenu();
            setSoftKeys(this.okCommand, this.backCommand);
        }
        else
        {
            this.closeCommand = new Command(StringTable.get(32), (short) -1);
            setSoftKeys(this.closeCommand, this.backCommand);
        }
        // Each addItem call gives a label and an action code for handleAction. The value returned
        // for the code-0 item is passed as the parent of the code-9 item that follows it.
        this.menu = new Menu(10, -120, this.app, (byte) 0);
        this.menu.addItem(StringTable.get(38), (byte) 6, null);
        this.menu.addItem(StringTable.get(16), (byte) 11, null);
        this.menu.addItem(StringTable.get(21), (byte) 12, null);
        this.menu.addItem(StringTable.get(17), (byte) 13, null);
        this.menu.addItem(StringTable.get(18), (byte) 14, null);
        Bookmark addItem = this.menu.addItem(StringTable.get(42), (byte) 0, null);
        this.menu.addItem(StringTable.get(413), (byte) 9, addItem);
        this.menu.addItem(StringTable.get(43), (byte) 35, null);
    }

    private final boolean isLocalMode()
    {
        if (this.mode == 4)
        {
            return true;
        }
        return false;
    }

    /**
     * In local mode the app's menu command goes straight to the display. Pairing the page's ok
     * command with a null or exit back key always ends up with the app's exit command on the
     * right.
     */
    public final void setSoftKeys(Command okCommand, Command backCommand)
    {
        if (this.isLocalMode())
        {
            if(okCommand == this.app.menuCommand)
            {
                this.getDisplay().setSoftKeys(okCommand, backCommand);
                return;
            }
            if(okCommand == this.okCommand)
                if(backCommand == null || backCommand == this.app.exitCommand)
                    backCommand = this.app.exitCommand;
            super.setSoftKeys(okCommand, backCommand);
            return;
        }
        if (this.window != null)
        {
            this.window.setSoftKeys(okCommand, backCommand);
        }
    }

    /**
     * May return null; callers check it before reading the menu state.
     */
    private final Menu getMenu()
    {
        if (this.isLocalMode())
        {
            return this.localMenu;
        }
        return this.window.popup;
    }

    private final Window getDisplay()
    {
        if (this.isLocalMode())
        {
            return this.app.activeWindow();
        }
        return this.window;
    }

    private Form getCurrentPage()
    {
        if (this.isLocalMode())
        {
            return this.form;
        }
        return this.getDisplay().currentForm();
    }

    /**
     * In local mode the same form is handed back each time and its refCount is raised on every
     * call; other modes get a fresh form from Form.create on each call.
     */
    private final Form getOrCreatePage()
    {
        if (this.isLocalMode())
        {
            final Form form;
            final Form form2 = form = this.form;
            ++form.refCount;
            return form2;
        }
        return Form.create();
    }

    /**
     * Only a window-backed page pushes the form to the window; the local form is already the one
     * on screen.
     */
    private final void showPage(final Form form)
    {
        if (!this.isLocalMode())
        {
            this.window.refreshItemNoRepaint(form);
        }
    }

    /**
     * Empties the local form and sizes it to the area between contentTop and contentBottom, so the
     * next build starts from a blank, scrollable page.
     */
    private final void initPage()
    {
        if (this.isLocalMode() && this.form != null)
        {
            final Form form = this.form;
            form.setScrollable(true);
            this.form.clear();
            final Form form2 = this.form;
            form2.dirtyFlags |= 0x6;
            this.form.setMode(9);
            this.form.setBounds(AppContext.contentTop, AppContext.screenWidth, AppContext.contentBottom - AppContext.contentTop);
            this.form.setSize(AppContext.viewWidth, AppContext.contentBottom - this.form.scrollTop);
            this.form.layout();
        }
    }

    /**
     * Runs before an action to remember which row to come back to. The selected entry's hashCode
     * goes into focusKey and the cursor position into scrollPos, and matchState records whether
     * buildPage should use them. Code 12 is the call made after a deletion, so it skips
     * getSelected and keeps the sibling focusKey already chosen by the delete code.
     */
    private void updateMatchState(final int code)
    {
        Bookmark selected = null;
        if (code != 12)
        {
            selected = this.getSelected();
        }
        if (code == 11 || code == 21 || code == 22 ||
            code == 1 || code == 13 || code == 14 ||
            code == 12 || code == 15 || code == 2 ||
            code == 3 || code == 53)
        {
            // These codes open a form, enter a folder or open a url, so the view is left without
            // restoring focus; reorder and delete codes use 0 so the moved row stays selected.
            if (code == 11 || code == 21 || code == 22 ||
                code == 1 || code == 53 || code == 15)
            {
                this.matchState = 1;
            }
            else
            {
                this.matchState = 0;
            }
            if (selected != null)
            {
                this.focusKey = selected.hashCode();
            }
            this.scrollPos = this.getCurrentPage().cursorY;
        }
        else if (code == -7 || code == -6 || code == -1)
        {
            this.matchState = -1;
        }
    }

    private final void refresh()
    {
        if (!this.isLocalMode())
        {
            this.window.relayout();
        }
    }

    /**
     * reset reloads the list from the store before the root is shown, which drops any unsaved
     * in-memory change.
     */
    public final void loadRoot(final Form form)
    {
        this.reset();
        this.showFolder(form, "/", (short)-1);
    }

    public final void reset()
    {
        this.currentId = -1;
        initState();
    }

    /**
     * Adds one row per entry whose parentId equals currentId, numbering the rows in list order.
     * Layout changes are wrapped in beginUpdate/endUpdate unless the form style has flag 32.
     */
    public final void buildPage(final Form form)
    {
        form.flags |= 0x5;
        final boolean b = !StringUtil.hasFlag(form.style, 32);
        AppContext.getInstance().prepareLayout();
        if (b)
        {
            form.beginUpdate(true);
        }
        final int size = BookmarkPage.bookmarks.size();
        int n = 0;
        if (this.currentId != -1)
        {
            // 第0项作为返回上级目录的 .. 项
            Bookmark bookmark;
            (bookmark = (Bookmark) BookmarkPage.bookmarks.elementAt(0)).id = BookmarkPage.findById((int)this.currentId).parentId;
            bookmark.parentId = this.currentId;
            bookmark.flags = 3;
            ++n;
            // The second argument is the index into the list and the third is the row number that
            // paintItem uses for stripe parity.
            NaviManager.addRow(form, 0, 0);
        }
        form.selectedNode = form.rootNode;
        for (int i = 1; i < size; ++i)
        {
            final Bookmark bookmark;
            final int hashCode = (bookmark = (Bookmark) BookmarkPage.bookmarks.elementAt(i)).hashCode();
            if (bookmark.parentId == this.currentId)
            {
                NaviManager.addRow(form, i, n++);
                // When focus is being restored, the row just added becomes the selection and
                // focusKey is cleared, so only the first match is used.
                if (this.focusKey == hashCode && (this.matchState == -1 || this.matchState == 0))
                {
                    form.selectedNode = form.rootNode;
                    form.selectedIndex = form.rootNode.childCount - 1;
                    this.focusKey = -1;
                }
            }
        }
        // The remembered scroll position is applied only when a row was actually reselected, and
        // then it is cleared.
        if (this.scrollPos != -1 && form.selectedNode != null && form.selectedIndex != -1 && (this.matchState == -1 || this.matchState == 0))
        {
            form.cursorX = (form.cursorY = this.scrollPos);
            this.scrollPos = -1;
        }
        // With no restored row, the cursor goes to index 1, the first real entry below "..", when
        // inside a folder with more than one row; otherwise it goes to 0. For example, ".." plus
        // two bookmarks gives 3 rows, so index 1 is selected.
        if (form.selectedNode != null && form.selectedIndex == -1)
        {
            if (form.selectedNode.childCount > 1 && this.currentId != -1)
            {
                form.scrollIndex = 1;
                form.selectedIndex = 1;
            }
            else
            {
                form.scrollIndex = 0;
                form.selectedIndex = 0;
            }
        }
        if (b)
        {
            form.endUpdate(true);
            form.view.focus(form.selectedNode, form.selectedIndex, 0);
        }
    }

    /**
     * Sets the "ext:bmk" action and a title filled with the path (empty at the root), then builds
     * the rows. Any exception is swallowed, leaving whatever was built so far.
     */
    private void showFolder(final Form form, final String currentPath, final short currentId)
    {
        this.initPage();
        this.currentPath = currentPath;
        this.currentId = currentId;
        try
        {
            form.setAction("ext:bmk");
            form.setTitle(StringUtil.formatMessage(StringTable.get(8), " " + ((this.currentId == -1) ? "" : this.currentPath)));
            this.buildPage(form);
        }
        catch (Exception ex)
        {}
    }

    /**
     * Linear scan that starts at 1, so the placeholder, whose id buildPage rewrites, can never
     * match. Returns the first entry with that id, or null.
     */
    private static Bookmark findById(final int id)
    {
        final Vector bookmarks = BookmarkPage.bookmarks;
        for (int size = bookmarks.size(), i = 1; i < size; ++i)
        {
            final Bookmark bookmark;
            if ((bookmark = (Bookmark) bookmarks.elementAt(i)).id == id)
            {
                return bookmark;
            }
        }
        return null;
    }

    /**
     * Returns only direct children, in list order. Passing -1 gives the root entries.
     */
    private static Bookmark[] getChildren(final int n)
    {
        final Vector bookmarks = BookmarkPage.bookmarks;
        final int size = bookmarks.size();
        final Vector vector = new Vector();
        for (int i = 1; i < size; ++i)
        {
            final Bookmark bookmark;
            if ((bookmark = (Bookmark) bookmarks.elementAt(i)).parentId == n)
            {
                vector.addElement(bookmark);
            }
        }
        final Bookmark[] array = new Bookmark[vector.size()];
        vector.copyInto(array);
        return array;
    }

    /**
     * Builds the "cl" select for the add-bookmark form. The first option is the root (-1),
     * followed by every folder in the whole list, not only the current folder's children. The
     * option for the folder being viewed is pre-checked.
     */
    private void addCatalogs(final Form form)
    {
        final String value = String.valueOf(-1);
        form.beginSelect(0, "cl", form.theme, false);
        form.addOption(StringTable.get(34), value, false);
        final Vector bookmarks = BookmarkPage.bookmarks;
        final int size = bookmarks.size();
        for (int i = 1; i < size; ++i)
        {
            final Bookmark bookmark;
            // 标志位1表示目录
            final boolean isCatalog = ((bookmark = (Bookmark) bookmarks.elementAt(i)).flags & 1) == 1;
            boolean checked = false;
            if (isCatalog)
            {
                if (bookmark.id == this.currentId)
                {
                    checked = true;
                }
                form.addOption(bookmark.name, String.valueOf(bookmark.id), checked);
            }
        }
        form.endSelect(0);
    }

    /**
     * Kinds 0 to 4 choose the form: 0 adds a bookmark, 1 adds a folder, 2 edits a bookmark, 3
     * edits a folder, and 4 adds a bookmark marked direct. Field names n (name), v (url), cl
     * (folder), i (id) and w (direct) are the keys handleCommand reads back.
     */
    private void buildEditForm(final Form form, int n, final String name, final String url, final int id)
    {
        this.initPage();
        try
        {
            String suffix = null;
            final String action = "ext:bmk";
            form.beginUpdate(true);
            boolean direct = false;
            switch (n)
            {
                // Case 4 sets the direct marker, changes n to 0 and falls through, so the rest of
                // the form is identical to kind 0.
                case 4:
                    // 直连书签，其余同新增书签
                    direct = true;
                    n = 0;
                case 0:
                    form.setTitle(StringTable.get(13));
                    form.writeText(StringTable.get(26).toCharArray());
                    suffix = "-add-bookmark";
                    break;
                case 1:
                    form.setTitle(StringTable.get(14));
                    form.writeText(StringTable.get(14).toCharArray());
                    suffix = "-add-catalog";
                    break;
                case 2:
                    form.setTitle(StringTable.get(30));
                    form.writeText(StringTable.get(27).toCharArray());
                    suffix = "-mod-bookmark";
                    break;
                case 3:
                    form.setTitle(StringTable.get(31));
                    form.writeText(StringTable.get(25).toCharArray());
                    suffix = "-mod-catalog";
                    break;
                default:
                    break;
            }
            // The suffix must match one of the "ext:bmk-..." strings that handleCommand compares
            // on confirm.
            form.setAction(action + suffix);
            form.flags |= 0x7;
            form.newLine();
            form.addInput(0, "n", null, name, null, form.theme, 1, 1024, -1, 1, 0, false);
            if (n == 0 || n == 2)
            {
                // The url is editable when it is empty or not internal. An internal url travels as
                // a hidden field, so it is saved back unchanged.
                if (!StringUtil.isNotEmpty(url) || !UrlUtil.isInternal(url))
                {
                    form.writeText(StringTable.get(28).toCharArray());
                    form.newLine();
                    form.addInput(0, "v", null, url, null, form.theme, 1, 1024, -1, 1, 0, false);
                }
                else
                {
                    form.addHidden(0, "v", null, url);
                }
                if (n == 0)
                {
                    form.newLine();
                    form.writeText(StringTable.get(25).toCharArray());
                    form.newLine();
                    this.addCatalogs(form);
                }
            }
            // Edit forms carry the entry id hidden, because confirm finds the entry to change
            // through findById.
            if (n == 2 || n == 3)
            {
                form.addHidden(0, "i", null, String.valueOf(id));
            }
            // handleCommand only checks that "w" is present, so its value does not matter.
            if (direct)
            {
                form.addHidden(0, "w", null, "1");
            }
            form.endUpdate(true);
        }
        catch (Exception ex)
        {}
    }

    public final void showRoot()
    {
        this.navigateTo((short) -1);
    }

    /**
     * Rebuilds the current folder from the list; called after most changes so the view matches the
     * stored order.
     */
    private void reloadCurrent()
    {
        this.navigateTo(this.currentId);
    }

    /**
     * Builds the path by walking parent links up from the target folder and popping the names back
     * in root-first order. For example, folder "B" inside "A" pushes B, then A, and pops to
     * "/A/B/". The walk stops at the root or at an id that is no longer found.
     */
    private void navigateTo(final short currentId)
    {
        this.currentId = currentId;
        String s = "/";
        short n = this.currentId;
        final Stack stack = new Stack();
        Bookmark bookmark;
        while (n != -1 && (bookmark = findById(n)) != null)
        {
            stack.push(bookmark.name);
            n = bookmark.parentId;
        }
        while (stack.size() != 0)
        {
            final String name = (String) stack.pop();
            s = s + name + "/";
        }
        this.currentPath = s;
        final Form form = this.getOrCreatePage();
        this.showFolder(form, this.currentPath, this.currentId);
        this.showPage(form);
        if (this.isLocalMode())
        {
            this.setSoftKeys(this.okCommand, null);
        }
        else if (this.mode != 2)
        {
            this.setSoftKeys(this.okCommand, this.backCommand);
        }
        else
        {
            this.setSoftKeys(this.closeCommand, this.backCommand);
        }
        this.getDisplay().requestRepaint();
    }

    /**
     * Always passes id -1, so it suits the add kinds, which carry no hidden id.
     */
    public final void showEditForm(final int kind, final String name, final String url)
    {
        final Form form = this.getOrCreatePage();
        this.buildEditForm(form, kind, name, url, -1);
        this.showPage(form);
        this.setSoftKeys(this.confirmCommand, this.cancelCommand);
        form.activate(true, -1);
    }

    /**
     * Returns true when folder n appears on the parent chain above the entry parentId. For
     * example, with folder 9 inside folder 4, isAncestor(4, 9) is true, so folder 4 may not be
     * moved into 9. Every id on the chain must exist, and the chain must reach an entry whose
     * parentId is -1.
     */
    private static boolean isAncestor(final int n, int parentId)
    {
        boolean b = false;
        Bookmark bookmark;
        while ((bookmark = findById(parentId)).parentId != -1)
        {
            if (bookmark.parentId == n)
            {
                b = true;
                break;
            }
            parentId = bookmark.parentId;
        }
        return b;
    }

    /**
     * A row is a bookmark row when its first layout byte is 59. Its row field picks the form.rows
     * element, whose first item is the list index given to addRow. An index outside the current
     * list returns null.
     */
    public final Bookmark getSelected()
    {
        final Form currentPage = this.getCurrentPage();
        final int selectedIndex = currentPage.selectedIndex;
        byte[] array;
        if ((array = Form.nodeBytes(currentPage.selectedNode, selectedIndex)) != null && array[0] == 59)
        {
            final int slot = LayoutNode.getField(array, Window.ROW_FIELDS, 0);
            int intValue;
            if ((intValue = (Integer) ((Object[]) currentPage.rows.elementAt(slot))[0]) < 0 || intValue >= BookmarkPage.bookmarks.size())
            {
                return null;
            }
            return (Bookmark) BookmarkPage.bookmarks.elementAt(intValue);
        }
        else
        {
            return null;
        }
    }

    /**
     * Static painter for one row. It fills the alternating stripe unless plain mode is on, then
     * draws a folder or bookmark icon and the name. Returns false when there is no tuple, layout
     * element or entry, so nothing is drawn.
     */
    public static final boolean paintItem(final Painter painter, final Form form, final byte[] element, final Object tuple)
    {
        if (tuple == null)
        {
            return false;
        }
        // tuple[0] is the bookmark index and tuple[1] is the row number, which picks the alternating
        // stripe color.
        final int index = (Integer) ((Object[]) tuple)[0];
        final int row = (Integer) ((Object[]) tuple)[1];
        final Bookmark bookmark = (Bookmark) BookmarkPage.bookmarks.elementAt(index);
        if (element != null && bookmark != null)
        {
            final int x = LayoutNode.getPackedLeft(element, 1);
            final int y = LayoutNode.getPackedValueLow(element, 1);
            final int h = LayoutNode.getPackedValueLow(element, 5);
            final int w = LayoutNode.getPackedLeft(element, 5);
            if (!Resources.isPlainMode())
            {
                painter.setColor((row % 2 == 0) ? Resources.colors[308] : Resources.colors[309]);
                painter.fillRect(x, y, w, h);
            }
            // Centres a 15-pixel-high icon in the row: with h = 25 the icon is drawn at y + 5.
            final int iconY = y + (h - 15 >> 1);
            Image image = null;
            // Folders use image 26, or 27 when flag 2 is set (the ".." row); bookmarks use image
            // 28.
            if ((bookmark.flags & 1) == 1)
            {
                if (StringUtil.hasFlag(bookmark.flags, 2))
                {
                    image = Resources.getImage(27);
                }
                else
                {
                    image = Resources.getImage(26);
                }
            }
            else if ((bookmark.flags & 1) == 0)
            {
                image = Resources.getImage(28);
            }
            if (image != null)
            {
                painter.drawImage(image, x, iconY, 20);
            }
            painter.setColor(Resources.colors[245]);
            if (StringUtil.isEmpty(bookmark.name))
            {
                // An empty name is replaced in the entry itself, so the space is kept and written
                // by the next save.
                bookmark.name = " ";
            }
            painter.setTheme(form.theme);
            // The text starts 15 pixels right of the row edge to clear the icon, and is cut with
            // "..." when it is too wide.
            painter.drawTextClipped(bookmark.name, x + 13 + 2, y, w - 13 - 2, h, 1, 2, "...", true, 0);
            return true;
        }
        return false;
    }

    /**
     * Handles soft-key commands. Ok opens the menu. Back first closes an open menu, then climbs
     * one folder, and only at the root leaves the page. Confirm saves the form, cancel returns
     * without saving, and any other command goes to the display.
     */
    public final void handleCommand(final Command command)
    {
        if (command == null)
        {
            return;
        }
        if (command == this.okCommand)
        {
            this.getMenu().show(this.getDisplay());
            this.getDisplay().requestRepaint();
            return;
        }
        if (command == this.backCommand)
        {
            if (this.getMenu() != null && this.getMenu().state == 1)
            {
                this.getMenu().close();
                this.getDisplay().requestRepaint();
                return;
            }
            if (this.currentId != -1)
            {
                this.navigateTo(findById(this.currentId).parentId);
                return;
            }
            this.refreshSoftKeys();
            this.app.goBack();
            return;
        }
        else
        {
            if (command == this.confirmCommand)
            {
                final Form currentPage = this.getCurrentPage();
                final String[][] fields = currentPage.submitter.getFields();
                final Bookmark bookmark = new Bookmark();
                // New bookmarks require a name and a url. When "cl" is missing or not a number,
                // the entry goes to the root (-1).
                if (currentPage.action.equals("ext:bmk-add-bookmark"))
                {
                    final String name = FormUtil.getValue(fields[0], fields[1], "n");
                    final String url = FormUtil.getValue(fields[0], fields[1], "v");
                    final String direct = FormUtil.getValue(fields[0], fields[1], "w");
                    int catalogId = -1;
                    try
                    {
                        catalogId = Integer.parseInt(FormUtil.getValue(fields[0], fields[1], "cl"));
                    }
                    catch (Exception ex)
                    {}
                    if (name == null || name.length() == 0 || url == null || url.length() == 0)
                    {
                        this.app.showToast(StringTable.get(36));
                        return;
                    }
                    bookmark.name = name;
                    bookmark.url = url;
                    bookmark.flags = 4;
                    if (direct != null)
                    {
                        bookmark.flags |= 0x10;
                    }
                    // The id is taken before the duplicate check, so a replace prompt or a
                    // rejected add still uses up an id number.
                    ++BookmarkPage.nextId;
                    bookmark.id = BookmarkPage.nextId;
                    bookmark.parentId = (short)catalogId;
                    final Bookmark duplicate;
                    // A same-name bookmark already in the target folder triggers the replace
                    // prompt (code 33) instead of adding a second copy.
                    if ((duplicate = findDuplicate(bookmark, bookmark.parentId)) != null)
                    {
                        final Bookmark[] pair = new Bookmark[2];
                        pair[0] = duplicate;
                        pair[1] = bookmark;
                        this.handleAction((byte) 33, pair);
                        return;
                    }
                    this.addBookmark(bookmark);
                }
                else if (currentPage.action.equals("ext:bmk-add-catalog"))
                {
                    String name;
                    if ((name = FormUtil.getValue(fields[0], fields[1], "n")) == null || name.length() == 0)
                    {
                        this.app.showToast(StringTable.get(36));
                        return;
                    }
                    // New folders always go into the folder being viewed and store a normalized
                    // name; a same-name folder there only shows a toast.
                    bookmark.name = StringUtil.normalize(name);
                    bookmark.url = "";
                    bookmark.flags = 5;
                    ++BookmarkPage.nextId;
                    bookmark.id = BookmarkPage.nextId;
                    bookmark.parentId = this.currentId;
                    if (findDuplicate(bookmark, bookmark.parentId) != null)
                    {
                        this.app.showToast(StringTable.get(44));
                        return;
                    }
                    this.addBookmark(bookmark);
                }
                else if (currentPage.action.equals("ext:bmk-mod-bookmark"))
                {
                    final String name = FormUtil.getValue(fields[0], fields[1], "n");
                    final String url = FormUtil.getValue(fields[0], fields[1], "v");
                    if (name == null || name.length() == 0 || url == null || url.length() == 0)
                    {
                        this.app.showToast(StringTable.get(36));
                        return;
                    }
                    // Edits change the found entry in place and keep its id, parent and list
                    // position. The name and url are stored as entered.
                    final Bookmark entry = findById(Integer.parseInt(FormUtil.getValue(fields[0], fields[1], "i")));
                    entry.name = name;
                    entry.url = url;
                    this.save();
                }
                else if (currentPage.action.equals("ext:bmk-mod-catalog"))
                {
                    String name;
                    if ((name = FormUtil.getValue(fields[0], fields[1], "n")) == null || name.length() == 0)
                    {
                        this.app.showToast(StringTable.get(36));
                        return;
                    }
                    final Bookmark entry = findById(Integer.parseInt(FormUtil.getValue(fields[0], fields[1], "i")));
                    entry.name = name;
                    this.save();
                }
                else if (currentPage.action.equals("ext:bmk-list-catalog"))
                {
                    // The move form submits the entry id and the chosen target folder. When no
                    // radio value arrives, the confirm is handled as a cancel.
                    final String idText = FormUtil.getValue(fields[0], fields[1], "id");
                    String catalogText;
                    if ((catalogText = FormUtil.getValue(fields[0], fields[1], "catalog")) != null)
                    {
                        final int id = StringUtil.toInt(idText);
                        final int catalogId = StringUtil.toInt(catalogText);
                        final Bookmark moved = findById(id);
                        final Bookmark duplicate;
                        // A different entry with the same name in the target folder leads to the
                        // merge prompt (code 34). When the only match is the entry itself, it is
                        // already there and nothing moves.
                        if ((duplicate = findDuplicate(moved, catalogId)) != null && moved != duplicate)
                        {
                            final Bookmark[] pair = new Bookmark[2];
                            pair[0] = duplicate;
                            pair[1] = moved;
                            this.handleAction((byte) 34, pair);
                            return;
                        }
                        // A plain move saves and then opens the target folder, so the moved entry
                        // is shown in its new place.
                        if (duplicate == null)
                        {
                            this.setParent(id, catalogId);
                            this.navigateTo((short)catalogId);
                            return;
                        }
                    }
                    else
                    {
                        this.handleCommand(this.cancelCommand);
                        return;
                    }
                }
                // Reached by add, edit, and a move onto the entry's own folder. Mode 2 leaves the
                // page, and other modes redraw the current folder.
                if (this.mode != 2)
                {
                    this.reloadCurrent();
                }
                else
                {
                    this.refreshSoftKeys();
                    this.app.goBack();
                }
            }
            else if (command == this.cancelCommand)
            {
                if (this.mode != 2)
                {
                    this.reloadCurrent();
                }
                else
                {
                    this.refreshSoftKeys();
                    this.app.goBack();
                }
            }
            else if (command == this.closeCommand)
            {
                // In mode 2 the close key opens the selected entry in the current window.
                this.activateSelected(false);
            }
            else if (command != null)
            {
                this.getDisplay().onCommand(command);
            }
            return;
        }
    }

    /**
     * Called just before leaving: it relays the window and reports the dirty state to the app.
     */
    private final void refreshSoftKeys()
    {
        this.refresh();
        if (this.dirty)
        {
            this.app.setBookmarksChanged(true);
        }
    }

    public final void handleKey(final byte code)
    {
        this.handleAction(code, null);
    }

    /**
     * Codes come from the menus. Codes 12 and 34 skip the snapshot here, because the first takes
     * it after deleting and the second sets -1 once the merge is confirmed.
     */
    public final void handleAction(final byte code, final Object arg)
    {
        if (code != 12 && code != 34)
        {
            this.updateMatchState(code);
        }
        final Form currentPage = this.getCurrentPage();
        switch (code)
        {
            case 1:
            {
                final int[] array = new int[1];
                // Simulates key 8, which opens the selected row through dispatchWith.
                this.dispatchWith(8, array);
                return;
            }
            case 11:
                if (currentPage.selectedIndex < 0)
                {
                    return;
                }
                try
                {
                    final Bookmark selected;
                    if ((selected = this.getSelected()) == null || StringUtil.hasFlag(selected.flags, 2))
                    {
                        return;
                    }
                    final Form form = this.getOrCreatePage();
                    Bookmark entry;
                    if ((entry = findById(selected.id)) == null || isFixed(entry) || StringUtil.hasFlag(entry.flags, 2))
                    {
                        return;
                    }
                    // (flags & 1) + 2 maps a bookmark to edit kind 2 and a folder to kind 3. For
                    // example, a folder with flags 5 gives 1 + 2 = 3.
                    this.buildEditForm(form, (selected.flags & 1) + 2, selected.name, selected.url, selected.id);
                    this.showPage(form);
                    this.setSoftKeys(this.confirmCommand, this.cancelCommand);
                    form.activate(true, -1);
                }
                catch (Exception ex)
                {}
                return;
            case 12:
            case 16:
            {
                if (currentPage.selectedIndex >= 0)
                {
                    byte messageCode;
                    // Folders get prompt 16 instead of 12, because deleting one also deletes its
                    // contents.
                    if (StringUtil.hasFlag(this.getSelected().flags, 1))
                    {
                        messageCode = 16;
                    }
                    else
                    {
                        messageCode = code;
                    }
                    // While showMessage returns true the method stops here. The deletion below
                    // runs only on a call where it returns false.
                    if (this.getDisplay().showMessage((byte) -120, messageCode, null))
                    {
                        return;
                    }
                    final Bookmark selectedBm = this.getSelected();
                    Bookmark bookmark;
                    // Focus moves to the next sibling, or the previous one when there is no next,
                    // so the cursor stays near the removed row after the reload.
                    if ((bookmark = findSibling(selectedBm, 1)) == null)
                    {
                        bookmark = findSibling(selectedBm, -1);
                    }
                    if (bookmark != null)
                    {
                        this.focusKey = bookmark.hashCode();
                    }
                    if (selectedBm != null && !StringUtil.hasFlag(selectedBm.flags, 2))
                    {
                        this.removeRecursive(selectedBm.id);
                        this.save();
                    }
                    this.updateMatchState(12);
                    this.reloadCurrent();
                    return;
                }
                return;
            }
            case 13:
                if (currentPage.selectedIndex < 0)
                {
                    return;
                }
                // Swaps with the nearest earlier sibling that is not fixed; code 14 swaps with the
                // next one.
                this.shiftEntry(-1);
                this.reloadCurrent();
                return;
            case 14:
                if (currentPage.selectedIndex < 0)
                {
                    return;
                }
                this.shiftEntry(1);
                this.reloadCurrent();
                return;
            // Builds a radio list of target folders: the root first and checked, then the allowed
            // folders. The entry's id travels in the hidden "id" field. Confirm handles the choice
            // in the "ext:bmk-list-catalog" branch.
            case 15:
                if (currentPage.selectedIndex < 0)
                {
                    return;
                }
                try
                {
                    final Bookmark selected;
                    if ((selected = this.getSelected()) == null || isFixed(selected) || StringUtil.hasFlag(selected.flags, 2))
                    {
                        return;
                    }
                    final Form form = this.getOrCreatePage();
                    final short id = selected.id;
                    this.initPage();
                    try
                    {
                        String s = "ext:bmk";
                        s += "-list-catalog";
                        form.beginUpdate(true);
                        form.setTitle(StringTable.get(25));
                        form.setAction(s);
                        form.flags = 5;
                        final int size = BookmarkPage.bookmarks.size();
                        final byte[] icon = StringUtil.resourceData("ext:li:26");
                        form.addRadio("catalog", String.valueOf(-1), true);
                        form.addImage(icon, null, null, 13, 15, 3);
                        form.writeText(StringTable.get(34).toCharArray());
                        form.newLine();
                        final Bookmark moved = findById(id);
                        for (int l = 1; l < size; ++l)
                        {
                            final Bookmark catalog;
                            // 只列出目录，且不能移动到自身或其子目录下
                            if ((catalog = (Bookmark) BookmarkPage.bookmarks.elementAt(l)).id != id && (catalog.flags & 1) == 1 && ((moved.flags & 1) != 1 || !isAncestor((int)id, catalog.id)))
                            {
                                form.addRadio("catalog", String.valueOf(catalog.id), false);
                                form.addImage(icon, null, null, 13, 15, 3);
                                form.writeText(catalog.name.toCharArray());
                                form.newLine();
                            }
                        }
                        form.addHidden(0, "id", null, String.valueOf(id));
                        form.endUpdate(true);
                    }
                    catch (Exception ex) {}
                    this.showPage(form);
                    this.setSoftKeys(this.confirmCommand, this.cancelCommand);
                    form.activate(true, -1);
                }
                catch (Exception ex)
                {}
                return;
            case 2:
                if (currentPage.selectedIndex >= 0)
                {
                    // Code 2 moves the entry to index 1 and code 3 moves it to the end of the
                    // whole list, which makes it first or last in its own folder.
                    this.moveToEdge(-1);
                    this.reloadCurrent();
                    return;
                }
                return;
            case 3:
                if (currentPage.selectedIndex >= 0)
                {
                    this.moveToEdge(1);
                    this.reloadCurrent();
                    return;
                }
                return;
            case 4:
                if (this.getDisplay().showMessage((byte) -120, code, null))
                {
                    return;
                }
                // Clears everything except fixed entries, walking backward so each removal does
                // not shift the indices still to be visited. Slot 0 is never touched.
                for (int i = BookmarkPage.bookmarks.size() - 1; i > 0; --i)
                {
                    if (!isFixed((Bookmark) BookmarkPage.bookmarks.elementAt(i)))
                    {
                        BookmarkPage.bookmarks.removeElementAt(i);
                    }
                }
                this.save();
                this.navigateTo((short)(-1));
                return;
            case 21:
                this.showEditForm(0, null, null);
                return;
            case 7:
                this.app.showScreen((byte) 12);
                return;
            case 22:
                this.showEditForm(1, null, null);
                return;
            case 6:
                if (currentPage.selectedIndex >= 0)
                {
                    // Code 6 opens the selected bookmark in a new window in local mode.
                    this.activateSelected(true);
                }
                return;
            case 9:
            {
                this.app.showUrl(this.getSelected().url);
                return;
            }
            case 5:
            {
                this.refreshSoftKeys();
                this.app.openCommand("u:bsc");
                return;
            }
            case 31:
                this.app.showScreen((byte) 11);
                return;
            case 32:
            {
                this.app.showScreen((byte) 12);
                return;
            }
            case 33:
                if (this.getDisplay().showMessage((byte) -120, code, arg))
                {
                    return;
                }
                final Bookmark[] pair = (Bookmark[]) arg;
                // The confirmed replacement takes the old entry's slot, so the new bookmark keeps
                // the old one's list position, while the old entry and its id are dropped.
                BookmarkPage.bookmarks.setElementAt(pair[1], BookmarkPage.bookmarks.indexOf(pair[0]));
                this.save();
                if (this.mode != 2)
                {
                    this.reloadCurrent();
                }
                else
                {
                    this.refreshSoftKeys();
                    this.app.goBack();
                }
                return;
            case 34:
                if (this.getDisplay().showMessage((byte) -120, code, arg))
                {
                    return;
                }
                // Merge on move: the moved entry takes the parent of the same-named entry (the
                // target catalog), that entry's children go into the moved entry, and that entry
                // is removed from the list.
                this.updateMatchState(-1);
                // mergePair[0] is the same-named entry already in the target folder and
                // mergePair[1] is the entry being moved.
                final Bookmark[] mergePair = (Bookmark[]) arg;
                final Bookmark[] children = getChildren(mergePair[0].id);
                for (int i = 0; i < children.length; ++i)
                {
                    children[i].parentId = mergePair[1].id;
                }
                this.setParent(mergePair[1].id, mergePair[0].parentId);
                // Both branches remove the absorbed entry and save. Mode 2 then leaves the page,
                // and other modes open the folder that now holds the merged entry.
                if (this.mode != 2)
                {
                    BookmarkPage.bookmarks.removeElement(mergePair[0]);
                    this.save();
                    this.navigateTo(mergePair[1].parentId);
                }
                else
                {
                    BookmarkPage.bookmarks.removeElement(mergePair[0]);
                    this.save();
                    this.refreshSoftKeys();
                    this.app.goBack();
                }
                return;
            case 35:
                if (currentPage.selectedIndex >= 0)
                {
                    Helper.getInstance().show();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Appending puts the new entry last in its folder.
     */
    private void addBookmark(final Bookmark bookmark)
    {
        BookmarkPage.bookmarks.addElement(bookmark);
        this.save();
        AppContext.getInstance().showToast(StringTable.get(45));
    }

    /**
     * The id must exist, because findById is dereferenced without a null check.
     */
    private void setParent(final int id, final int parentId)
    {
        findById(id).parentId = (short)parentId;
        this.save();
    }

    /**
     * Removes children before their parent, depth first. Fixed entries and flag-2 entries are
     * never removed, so a fixed child stays in the list after its folder is gone.
     */
    private final void removeRecursive(final int id)
    {
        final Bookmark entry;
        if ((entry = findById(id)) == null || isFixed(entry) || StringUtil.hasFlag(entry.flags, 2))
        {
            return;
        }
        final Bookmark[] children;
        if ((children = getChildren(id)).length > 0)
        {
            for (int i = 0; i < children.length; ++i)
            {
                this.removeRecursive(children[i].id);
            }
        }
        BookmarkPage.bookmarks.removeElement(entry);
    }

    private static final boolean isFixed(final Bookmark bookmark)
    {
        if (bookmark == null)
        {
            return false;
        }
        return StringUtil.hasFlag(bookmark.flags, 8);
    }

    /**
     * Searches from the entry in direction n (-1 or 1) for the nearest entry with the same parent
     * that is not fixed, then swaps the two list slots. For example, siblings at indices 3 and 6
     * with the entry at 6 and n = -1 check 5, 4 and 3, then swap 3 and 6. If no such entry exists,
     * nothing changes or is saved.
     */
    private void shiftEntry(final int n)
    {
        final Bookmark selected;
        if ((selected = this.getSelected()) == null)
        {
            return;
        }
        if (isFixed(selected))
        {
            return;
        }
        final int index;
        int pos = (index = BookmarkPage.bookmarks.indexOf(selected)) + n;
        // pos > 0 keeps the search away from the placeholder slot.
        for (int size = BookmarkPage.bookmarks.size(); pos > 0 && pos < size; pos += n)
        {
            final Bookmark bookmark;
            if ((bookmark = (Bookmark) BookmarkPage.bookmarks.elementAt(pos)).parentId == selected.parentId && bookmark != selected && !isFixed(bookmark))
            {
                BookmarkPage.bookmarks.setElementAt(bookmark, index);
                BookmarkPage.bookmarks.setElementAt(selected, pos);
                this.save();
                return;
            }
        }
    }

    private void moveToEdge(final int n)
    {
        final Bookmark selected;
        if ((selected = this.getSelected()) == null)
        {
            return;
        }
        if (isFixed(selected))
        {
            return;
        }
        BookmarkPage.bookmarks.removeElement(selected);
        if (n == -1)
        {
            BookmarkPage.bookmarks.insertElementAt(selected, 1);
        }
        else if (n == 1)
        {
            // After the removal, size() is the last position, so the entry is appended.
            BookmarkPage.bookmarks.insertElementAt(selected, BookmarkPage.bookmarks.size());
        }
        this.save();
    }

    /**
     * Keys go first to an open ok-key menu, then the context menu, then the display's overlay, and
     * only then to the page's own handling. Keys the page does not use are forwarded to the
     * display.
     */
    public final void dispatchWith(final int key, final int[] state)
    {
        final Menu menu;
        if ((menu = this.getMenu()) != null && menu.state == 1)
        {
            menu.handleKey(key);
            return;
        }
        if (this.menu != null && this.menu.state == 1)
        {
            this.menu.handleKey(key);
            return;
        }
        if (this.getDisplay().overlay != null && this.getDisplay().overlay.state == 1)
        {
            this.getDisplay().overlay.handleKey(key);
            return;
        }
        boolean b = false;
        switch (key)
        {
            case 49:
                this.showContextMenu();
                return;
            case 48:
            {
                final Window display = this.getDisplay();
                if (this.isLocalMode() && !display.isFullScreen())
                {
                    display.toggleFullScreen();
                }
                return;
            }
            case -6:
            {
                final Command left;
                // Confirming through the left key sets state -1 so the reloaded list reselects the
                // remembered row; the right key does the same for cancel.
                if ((left = this.getDisplay().getLeftCommand()) == this.confirmCommand)
                {
                    this.updateMatchState(-1);
                }
                this.handleCommand(left);
                return;
            }
            case -7:
            {
                final Command right;
                if ((right = this.getDisplay().getRightCommand()) == this.cancelCommand)
                {
                    this.updateMatchState(-1);
                }
                this.handleCommand(right);
                return;
            }
            case 8:
            case 53:
            {
                // The key is passed on to the display only when no bookmark row could be opened.
                b = !this.activateSelected(false);
                break;
            }
            case -8:
            {
                // 本地模式下选中书签时执行删除，否则交给窗口处理
                boolean handled;
                // Outside local mode this key is neither used nor forwarded. In local mode a
                // bookmark row is deleted, and any other row passes the key on.
                if (!this.isLocalMode())
                {
                    handled = true;
                }
                else if (this.hasBookmarkRef())
                {
                    this.handleAction((byte) 12, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                this.getDisplay().requestRepaint();
                b = (!handled);
                break;
            }
            default:
            {
                b = true;
                break;
            }
        }
        if (b)
        {
            this.getDisplay().dispatchKey(key, state);
        }
    }

    /**
     * Opens the selected row and returns true whenever a bookmark row is selected. A folder,
     * including "..", is entered. A bookmark is loaded and the page is left.
     */
    private boolean activateSelected(final boolean newWindow)
    {
        final Form currentPage = this.getCurrentPage();
        if (!currentPage.isSelectable(currentPage.selectedNode, currentPage.selectedIndex))
        {
            return false;
        }
        final Bookmark selected;
        if ((selected = this.getSelected()) == null)
        {
            return false;
        }
        if ((selected.flags & 1) == 1)
        {
            if (StringUtil.hasFlag(selected.flags, 2))
            {
                // The ".." row uses state -1 so the folder just left is reselected in the parent;
                // entering a folder uses 1, storing that folder as the row to come back to.
                this.updateMatchState(-1);
            }
            else
            {
                this.updateMatchState(1);
            }
            this.navigateTo(selected.id);
        }
        else if ((selected.flags & 1) == 0)
        {
            this.updateMatchState(53);
            final short id = selected.id;
            final Bookmark bookmark;
            // Flag 16 becomes the direct argument (1) passed to loadUrl.
            final int direct = StringUtil.hasFlag((bookmark = findById(id)).flags, 16) ? 1 : 0;
            if (this.mode == 4)
            {
                if (newWindow)
                {
                    // The manager is left in its own window before the new one is shown.
                    this.app.goBack();
                    final Window window = this.app.newWindow((byte) 1);
                    this.app.loadUrl(bookmark.url, direct, 5, window);
                }
                else
                {
                    this.app.loadUrl(bookmark.url, direct, 5, this.app.activeWindow());
                }
            }
            else if (bookmark.url != null && bookmark.url.length() > 0 && Resources.hasBrowser)
            {
                this.app.openUrl(bookmark.url, 1);
            }
            this.refresh();
            this.app.goBack();
        }
        return true;
    }

    private void save()
    {
        this.dirty = true;
        saveTo(BookmarkPage.bookmarks, BookmarkPage.nextId);
    }

    /**
     * On failure, asks WebClient to free 122880 bytes and writes once more; the result of the
     * second attempt is not checked.
     */
    public static void saveTo(final Vector vector, final int n)
    {
        if (!writeStore(vector, n))
        {
            WebClient.instance.freeSpace(122880);
            writeStore(vector, n);
        }
    }

    /**
     * Record layout: an int count (list size minus the placeholder), a short nextId, then per
     * entry a short id, a short parentId, a byte flags and UTF name and url. A null name or url,
     * or text beyond writeUTF's length limit, throws, so the method returns false.
     */
    private static boolean writeStore(final Vector vector, final int n)
    {
        boolean b = false;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        final int size = vector.size();
        try
        {
            dataOutputStream.writeInt(size - 1);
            dataOutputStream.writeShort(n);
            for (int i = 1; i < size; ++i)
            {
                final Bookmark bookmark = (Bookmark) vector.elementAt(i);
                dataOutputStream.writeShort(bookmark.id);
                dataOutputStream.writeShort(bookmark.parentId);
                dataOutputStream.writeByte(bookmark.flags);
                dataOutputStream.writeUTF(bookmark.name);
                dataOutputStream.writeUTF(bookmark.url);
            }
            Resources.saveBookmarks(byteArrayOutputStream.toByteArray());
            b = true;
        }
        catch (Exception ex)
        {
            try
            {
                dataOutputStream.close();
                byteArrayOutputStream.close();
            }
            catch (Exception ex2)
            {}
            return b;
        }
        try
        {
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex)
        {}
        return b;
    }

    public static void reloadStore()
    {
        initState();
    }

    private static void initState()
    {
        // When nothing is stored, nextId becomes 0 and the list is left as it was.
        BookmarkPage.nextId = readStore(BookmarkPage.bookmarks);
    }

    /**
     * Returns the stored nextId, or 0 when there is no data. The list is cleared only after the
     * header has been read. A read error keeps the entries read so far and still returns the
     * header's nextId.
     */
    private static short readStore(final Vector vector)
    {
        short storedNextId = 0;
        byte[] array;
        if ((array = Resources.loadBookmarks()) == null)
        {
            return storedNextId;
        }
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try
        {
            final int count = dataInputStream.readInt();
            storedNextId = dataInputStream.readShort();
            vector.removeAllElements();
            // 第0项为返回上级目录的 .. 项
            final Bookmark bookmark = new Bookmark();
            bookmark.name = " .. ";
            vector.addElement(bookmark);
            for (int i = 0; i < count; ++i)
            {
                final Bookmark entry;
                (entry = new Bookmark()).id = dataInputStream.readShort();
                entry.parentId = dataInputStream.readShort();
                entry.flags = dataInputStream.readByte();
                entry.name = dataInputStream.readUTF();
                entry.url = dataInputStream.readUTF();
                vector.addElement(entry);
            }
        }
        catch (Exception ex)
        {
            try
            {
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            catch (Exception ex2)
            {}
            return storedNextId;
        }
        try
        {
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex)
        {}
        return storedNextId;
    }

    /**
     * Menu for the ok key. The codes are handled in handleAction, and the items passed addItem as
     * their third argument are grouped under the item returned just before them.
     */
    private void buildMenu()
    {
        this.localMenu = new Menu(10, -120, this.app, (byte) 0);
        this.localMenu.addItem(StringTable.get(16), (byte) 11, null);
        this.localMenu.addItem(StringTable.get(21), (byte) 12, null);
        this.localMenu.addItem(StringTable.get(17), (byte) 13, null);
        this.localMenu.addItem(StringTable.get(18), (byte) 14, null);
        final Bookmark addItem = this.localMenu.addItem(StringTable.get(15), (byte) 0, null);
        this.localMenu.addItem(StringTable.get(13), (byte) 21, addItem);
        this.localMenu.addItem(StringTable.get(14), (byte) 22, addItem);
        this.localMenu.addItem(StringTable.get(40), (byte) 2, addItem);
        this.localMenu.addItem(StringTable.get(41), (byte) 3, addItem);
        this.localMenu.addItem(StringTable.get(19), (byte) 15, addItem);
        this.localMenu.addItem(StringTable.get(22), (byte) 4, addItem);
        final Bookmark addItem2 = this.localMenu.addItem(StringTable.get(42), (byte) 0, null);
        this.localMenu.addItem(StringTable.get(413), (byte) 9, addItem2);
        this.localMenu.addItem(StringTable.get(10), (byte) 7, null);
    }

    /**
     * Chunks are appended to importBuffer, so a list exported in several chunks can be passed back
     * one call at a time. Nothing is parsed until flushBuffer. Errors are ignored.
     */
    public static void loadBookmarkText(final String s)
    {
        if (StringUtil.isEmpty(s))
        {
            return;
        }
        try
        {
            final byte[] bytes = StringUtil.toBytes(s.toCharArray());
            final LimitedInputStream limitedInputStream;
            (limitedInputStream = new LimitedInputStream(new ByteArrayInputStream(bytes))).limit = Integer.MAX_VALUE;
            final byte[] data;
            if (BookmarkPage.importBuffer == null)
            {
                BookmarkPage.importBuffer = new StringBuffer(256);
            }
            StringUtil.appendUtf8(data = StringUtil.readAll(limitedInputStream, -1, 512), 0, data.length, BookmarkPage.importBuffer);
        }
        catch (Exception ex)
        {}
    }

    /**
     * Parses records split by '`' with columns id|parent|name|url|direct. Missing trailing columns
     * stay null. A record with an empty or non-numeric id is skipped, which also drops the header
     * record from exportText. An empty parent means the root. Returns the highest id or parent id
     * seen, never less than n.
     */
    private static short parseEntries(final String s, final Vector vector, short n)
    {
        final String[] entries = StringUtil.split(s, "`");
        vector.addElement(new Bookmark());
        for (int i = 0; i < entries.length; ++i)
        {
            final String[] columns = StringUtil.split(entries[i], "|");
            String idText = null;
            String parentText = null;
            String name = null;
            String url = null;
            String direct = null;
            try
            {
                idText = columns[0];
                parentText = columns[1];
                name = columns[2];
                url = columns[3];
                direct = columns[4];
            }
            catch (Exception ex) {}
            try
            {
                if (!StringUtil.isEmpty(idText))
                {
                    final short id = Short.parseShort(idText);
                    short parentId;
                    if (StringUtil.isEmpty(parentText))
                    {
                        parentId = -1;
                    }
                    else
                    {
                        parentId = Short.parseShort(parentText);
                    }
                    if (id > n || parentId > n)
                    {
                        n = (short)Math.max(id, parentId);
                    }
                    final Bookmark bookmark;
                    (bookmark = new Bookmark()).id = id;
                    bookmark.parentId = parentId;
                    bookmark.name = StringUtil.normalize(name);
                    // A non-empty url makes a bookmark (flags 4); without one the record becomes a
                    // folder (flags 5). For example, "3||Docs||" gives folder 3 at the root, and n
                    // rises to 3 if it was lower.
                    if (StringUtil.isNotEmpty(url))
                    {
                        bookmark.url = StringUtil.normalize(url);
                        bookmark.flags = 4;
                    }
                    else
                    {
                        bookmark.url = "";
                        bookmark.flags = 5;
                    }
                    if ("1".equals(direct))
                    {
                        bookmark.flags |= 0x10;
                    }
                    vector.addElement(bookmark);
                }
            }
            catch (Exception ex) {}
        }
        return n;
    }

    /**
     * Appends the placeholder and the two string-table entries with flags 0, numbering them from
     * id. Returns the next free id: starting at 1 gives ids 1 and 2 and returns 3.
     */
    public static final short addDefaults(final Vector vector, short id)
    {
        final String[] array = { StringTable.get(551), StringTable.get(552) };
        final String[] array2 = { StringTable.get(553), StringTable.get(554) };
        vector.addElement(new Bookmark());
        for (int i = 0; i < array.length; ++i)
        {
            final Bookmark bookmark;
            (bookmark = new Bookmark()).name = StringUtil.normalize(array[i]);
            bookmark.url = StringUtil.normalize(array2[i]);
            bookmark.flags = 0;
            bookmark.id = id++;
            vector.addElement(bookmark);
        }
        return id;
    }

    /**
     * Returns true only when buffered text was parsed, saved and swapped in without a throw. The
     * buffer is cleared whether or not it held text, unless something throws.
     */
    public static boolean flushBuffer()
    {
        boolean b = false;
        try
        {
            if (BookmarkPage.importBuffer != null && BookmarkPage.importBuffer.length() > 0)
            {
                b = true;
                final Vector vector = new Vector();
                // Ids restart from the imported data, with a floor of 1, so the imported list
                // fully replaces the old one, including its id counter.
                BookmarkPage.nextId = parseEntries(BookmarkPage.importBuffer.toString(), vector, (short)1);
                saveTo(vector, BookmarkPage.nextId);
                // The old vector is emptied in place, so any other holder of it sees an empty
                // list.
                BookmarkPage.bookmarks.removeAllElements();
                BookmarkPage.bookmarks = null;
                BookmarkPage.bookmarks = vector;
            }
            BookmarkPage.importBuffer = null;
        }
        catch (Throwable t)
        {
            b = false;
        }
        return b;
    }

    /**
     * Reads the stored list, not the in-memory one, and writes a header record followed by one
     * record per non-fixed entry. A root parent is written as an empty column. Records are never
     * split: once a chunk passes 10240 characters it is closed, so every chunk ends with '`'.
     */
    public static final String[] exportText()
    {
        final Vector vector = new Vector();
        readStore(vector);
        StringBuffer sb;
        (sb = new StringBuffer()).append("id|父id|名称|url|直连标示`");
        final Vector vector2 = new Vector(8);
        for (int i = 1; i < vector.size(); ++i)
        {
            final Bookmark bookmark;
            if (!isFixed(bookmark = (Bookmark) vector.elementAt(i)))
            {
                sb.append(bookmark.id);
                sb.append("|");
                sb.append((bookmark.parentId == -1) ? "|" : (bookmark.parentId + "|"));
                // '|' separates columns and '`' records, so in names they are replaced with the
                // full-width '｜' and '｀'. In urls they become %7C and %60, so "a|b" is written as
                // "a%7Cb".
                sb.append(bookmark.name.replace('|', '｜').replace('`', '｀'));
                sb.append("|");
                int start = 0;
                int index;
                // 网址中的分隔符 | 转义为 %7C
                if (StringUtil.isNotEmpty(bookmark.url) && (index = bookmark.url.indexOf('|')) != -1)
                {
                    final String url = bookmark.url;
                    for (; index != -1; index = url.indexOf('|', start))
                    {
                        sb.append(url.substring(start, index)).append("%7C");
                        start = index + 1;
                    }
                    sb.append(url.substring(start));
                }
                else
                {
                    sb.append(bookmark.url);
                }
                // Scans back from the end to the '|' written after the name, so only '`' inside
                // the url is rewritten to "%60".
                for (int k = sb.length() - 1; sb.charAt(k) != '|'; --k)
                {
                    if (sb.charAt(k) == '`')
                    {
                        sb.setCharAt(k, '%');
                        sb.insert(k + 1, "60");
                    }
                }
                sb.append("|");
                // The direct column holds "1" for flag 16 and stays empty otherwise.
                if (StringUtil.hasFlag(bookmark.flags, 16))
                {
                    sb.append("1");
                }
                sb.append("`");
                if (sb.length() > 10240)
                {
                    vector2.addElement(sb.toString());
                    sb.setLength(0);
                    sb = new StringBuffer();
                }
            }
        }
        if (sb.length() > 0)
        {
            vector2.addElement(sb.toString());
        }
        final String[] array = new String[vector2.size()];
        vector2.copyInto(array);
        vector2.removeAllElements();
        return array;
    }

    /**
     * Collects the url of every stored entry, skipping the placeholder at index 0. Returns null
     * when nothing is stored.
     */
    public static Vector getUrls()
    {
        final Vector vector = new Vector();
        readStore(vector);
        // A stored list with no entries still holds the placeholder, so it yields an empty vector
        // rather than null.
        if (vector.size() <= 0)
        {
            return null;
        }
        final Vector vector2 = new Vector();
        for (int i = 1; i < vector.size(); ++i)
        {
            vector2.addElement(((Bookmark) vector.elementAt(i)).url);
        }
        return vector2;
    }

    /**
     * Opens only in local mode and only when the selected row is a bookmark row.
     */
    public final void showContextMenu()
    {
        if (!this.isLocalMode())
        {
            return;
        }
        final Window display = this.getDisplay();
        final Form currentPage = this.getCurrentPage();
        if (!this.hasBookmarkRef())
        {
            return;
        }
        display.showMenu(currentPage, -1, -1, this.menu);
        display.requestRepaint();
    }

    /**
     * Finds the first child of parentId with exactly the same name and the same kind (folder or
     * bookmark), skipping flag-2 entries. It can return the entry itself when that entry already
     * sits in parentId.
     */
    private static Bookmark findDuplicate(final Bookmark bookmark, final int parentId)
    {
        if (bookmark == null || bookmark.name == null)
        {
            return null;
        }
        final boolean isCatalog = StringUtil.hasFlag(bookmark.flags, 1);
        final Bookmark[] children;
        if ((children = getChildren(parentId)) != null && children.length > 0)
        {
            for (int i = 0; i < children.length; ++i)
            {
                if (bookmark.name.equals(children[i].name) && !StringUtil.hasFlag(children[i].flags, 2) && isCatalog == StringUtil.hasFlag(children[i].flags, 1))
                {
                    return children[i];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the nearest entry in direction n with the same parent, fixed entries included. The
     * search stops before the placeholder slot.
     */
    public static Bookmark findSibling(final Bookmark bookmark, final int n)
    {
        final int index = BookmarkPage.bookmarks.indexOf(bookmark);
        for (int size = BookmarkPage.bookmarks.size(), i = index + n; i > 0 && i < size; i += n)
        {
            if (((Bookmark) BookmarkPage.bookmarks.elementAt(i)).parentId == bookmark.parentId)
            {
                return (Bookmark) BookmarkPage.bookmarks.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Uses the same row test as getSelected (first layout byte 59) without resolving the entry.
     */
    public final boolean hasBookmarkRef()
    {
        final Form currentPage = this.getCurrentPage();
        byte[] array;
        if ((array = Form.nodeBytes(currentPage.selectedNode, currentPage.selectedIndex)) != null && array[0] == 59)
        {
            return true;
        }
        return false;
    }

    static {
        BookmarkPage.bookmarks = new Vector();
        // Index 0 is the placeholder slot even before anything is stored.
        BookmarkPage.bookmarks.addElement(new Bookmark());
        // The first new id given out before anything is loaded is 2, since callers increment
        // before assigning.
        BookmarkPage.nextId = 1;
        BookmarkPage.importBuffer = null;
    }
}
