/*
 * Lets the user walk storage roots and directories: in BROWSER mode it can copy and paste, rename,
 * delete, inspect and open files, or apply one as a theme, and in the picker modes it hands a
 * directory or file path back to the parent window. Navigation builds a path string and passes it
 * through showPath to a Worker. loadListing opens that path, falls back to the "/" virtual root on
 * failure and fills a Form with rows of {name, path, {kind, flags}}. drawItem paints those rows,
 * and the selection helpers read them back through panel.rows. Menu and key input arrive as byte
 * codes in handleAction, and copy keeps its source in pendingPath and pendingName until a later
 * paste.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Page that lists file-system roots, directories and files. BROWSER is the general browser with file
 * operations, DIRECTORY_PICKER picks a directory and FILE_PICKER picks a file. The variant chooses the remembered start
 * path, and in the listing variant 1 shows only directories and ".uhtml" files.
 */
public final class FileBrowser extends BasePage
{
    /**
     * Written by saveLocation on every exit, so the next BROWSER/variant 0 browser reopens where the
     * last one left off.
     */
    public static String rootPath = "/";
    
    /**
     * Rename and back soft keys are created only in BROWSER mode, so the picker modes leave them
     * null. Rename submits the form built by action 0x18, and back leaves the rename or attribute
     * form by reloading the current directory.
     */
    private Command renameCommand = null;
    private Command backCommand = null;

    /**
     * Rename arguments as a String[] holding the new name, then the full path. The rename command
     * sets it before its Worker starts, and confirmRename reads it as arg[0] and arg[1].
     */
    private Object pendingArgs = null;
    /**
     * Full path and bare name of the file marked by the copy action 0x17. Paste (0x03) needs a
     * non-empty pendingName, and copyFile writes that name into the current directory.
     */
    private String pendingPath = null;
    private String pendingName = null;

    /**
     * One of BROWSER, DIRECTORY_PICKER or FILE_PICKER, declared at the end of the class.
     */
    private byte mode = BROWSER;

    /**
     * Besides choosing the start path, variant 1 enables the open item in BROWSER mode. It also
     * decides which PathPicker root action 0x64 updates.
     */
    private byte variant = 0;

    /**
     * Row tuples for the platform media folders, built once in the constructor. They are listed
     * only at the "/" root, ahead of the storage roots.
     */
    private Vector entries;

    /**
     * BROWSER starts at rootPath for variant 0 and PathPicker.lastAltRoot for variant 1.
     * DIRECTORY_PICKER uses lastRoot or lastAltRoot by variant, FILE_PICKER always uses lastRoot,
     * and any other case stays at "/". The constructor only sets state: nothing is listed until
     * render or a navigation call reaches showPath.
     */
    public FileBrowser(AppContext context, Window page, int mode, int variant)
    {
        super(context, page);
        this.mode = (byte) mode;
        this.variant = (byte) variant;

        currentPath = "/";
        if (this.mode == BROWSER) {
            if (this.variant == 0) currentPath = rootPath;
            else if (this.variant == 1) currentPath = PathPicker.lastAltRoot;
            confirmCommand = new Command(StringTable.get(422), (short) -1);
            upCommand = new Command(StringTable.get(428), (short) -1);
            renameCommand = new Command(StringTable.get(427), (short) -1);
            backCommand = new Command(StringTable.get(423), (short) -1);

            byte selectedVariant = this.variant;
            FileBrowser controller = this;
            controller.menu = new Menu(0xA, -121, controller.app);
            // The open item 0x68 is offered only when editing is allowed or for variant 1.
            // openSelected applies the same test before opening a file with PathPicker.
            if (AppInfo.canEdit() || selectedVariant == 1) {
                controller.menu.addItem(StringTable.get(610), (byte) 0x68, null);
            }
            // 0x4D has no case of its own in handleAction, so it falls to the default branch,
            // applyTheme.
            controller.menu.addItem("Apply Theme", (byte) 0x4D, null);
            controller.menu.addItem(StringTable.get(611), (byte) 0x15, null);
            controller.menu.addItem(StringTable.get(612), (byte) 0x17, null);
            controller.menu.addItem(StringTable.get(614), (byte) 0x18, null);
            controller.menu.addItem(StringTable.get(616), (byte) 0x19, null);
            controller.menu.addItem(StringTable.get(613), (byte) 0x03, null);
            controller.menu.addItem(StringTable.get(627), (byte) 0x65, null);
            setCommands(confirmCommand, upCommand);
            
        } else if (this.mode == DIRECTORY_PICKER) {
            if (this.variant == 0) {
                currentPath = PathPicker.lastRoot;
                
            } else if (this.variant == 1) {
                currentPath = PathPicker.lastAltRoot;
            }
            confirmCommand = new Command(StringTable.get(422), (short) -1);
            upCommand = new Command(StringTable.get(428), (short) -1);
            
            buildMenu(DIRECTORY_PICKER);
            setCommands(confirmCommand, upCommand);
            
        } else if (this.mode == FILE_PICKER) {
            currentPath = PathPicker.lastRoot;
            confirmCommand = new Command(StringTable.get(422), (short) -1);
            upCommand = new Command(StringTable.get(428), (short) -1);
            buildMenu(FILE_PICKER);
            setCommands(confirmCommand, upCommand);
        }

        // The shortcut rows depend on neither mode nor variant.
        entries = buildRoots();
    }

    /**
     * At the "/" root only the right soft key is set, so the menu that confirm opens cannot be
     * reached there. Up stays in both cases.
     */
    public final void setCommands(Command confirm, Command up)
    {
        if (isRootPath()) {
            navigator.activeWindow().setSoftKeys(null, up);
        } else {
            navigator.activeWindow().setSoftKeys(confirm, up);
        }
    }

    /**
     * Lists currentPath again, reusing the given panel.
     */
    public final void render(Form panel)
    {
        showPath(panel, currentPath);
    }

    /**
     * "/" is the virtual root, whose listing is the storage roots rather than a real directory.
     */
    private final boolean isRootPath()
    {
        return "/".equals(currentPath);
    }

    /**
     * A null panel is replaced by a fresh Form. The worker gets task code 20 with this page, the
     * panel and the path. The panel is set on the active window right after the worker starts,
     * without waiting for it to be filled.
     */
    private void showPath(Form panel, String path)
    {
        if (panel == null) panel = Form.create();

        Object[] args = { this, panel, path };
        Worker t = new Worker(20, args);
        t.start();

        navigator.activeWindow().setForm(panel);
    }

    /**
     * A non-root path that cannot be opened or listed falls back to "/". "/" is listed from the
     * roots of a handle opened with a null path. currentPath changes only after a listing
     * succeeds, so a failure path calling saveLocation records the previous directory.
     */
    public final void loadListing(Form panel, String path)
    {
        String[] names = null;
        FileHandle conn = null;
        try {
            if (!"/".equals(path)) {
                try {
                    conn = FileHandle.open(path, Connector.READ_WRITE);
                    if (conn != null) {
                        names = conn.listChildren();
                    }
                } catch (Exception e) {
                    // The error is shown, then the root is tried instead of giving up.
                    Alerts.showGenericError();
                    path = "/";
                }
                if (names == null) path = "/";
            }
            // Reached both for a requested "/" and for the fallback above.
            if ("/".equals(path)) {
                FileHandle handle = FileHandle.open(null, -1);
                names = (handle != null) ? handle.listRoots() : null;
            }
            // No names even for the roots. The message depends on AppInfo.hasPermission, and the
            // page is left through saveLocation.
            if (names == null) {
                if (!AppInfo.hasPermission()) {
                    Alerts.showMessage(new StringBuffer()
                            .append(StringTable.get(96))
                            .append(StringTable.get(641)).toString());
                } else {
                    Alerts.showGenericError();
                }
                saveLocation();
                return;
            }
            currentPath = path;

            if (panel == null) panel = Form.create();
            panel.setMode(1);
            panel.setId("ext:fls");
            panel.addTag(10);
            panel.addTag(9);
            panel.addTag(15);
            panel.flags |= 8;
            panel.setColumns(2);
            panel.beginForm();
            panel.beginBody();
            {
                // Row width is the screen width minus the margin on both sides, and row height is
                // the font height plus 4 pixels. A 176-pixel screen with margin 2 gives width 172.
                int width = AppContext.screenWidth - (panel.margin << 1);
                int height = StringUtil.fontHeight(AppContext.font);
                height += 4;

                // Focus starts on the first row: "..." inside a directory, or the first shortcut
                // at the root.
                panel.focus = 0;
                if (!isRootPath()) {
                    String prevName = "...";
                    String prevPath = "...";
                    // The "..." row is a directory row (kind 1) with flags 0x01|0x02 = 3. The 0x02
                    // flag makes openSelected go up instead of entering, and makes canModify
                    // return false.
                    Window.addListRow(panel, 57,
                        width, height, new Object[] { prevName, prevPath,
                        new byte[] { 1, (byte)0x01|(byte)0x02 } });
                } else {
                    for (int i = 0; i < entries.size(); i++) {
                        Window.addListRow(panel, 57,
                            width, height, (Object[]) entries.elementAt(i));
                    }
                }
                // Directory names from the file connection end in "/". Here only directories and
                // names ending in ".uhtml" are kept.
                if (variant == 1) {
                    for (int i = 0; names != null && i < names.length; i++) {
                        String entryName = names[i];
                        boolean isFile = !(entryName.endsWith("/"));
                        if (isFile && !entryName.endsWith(".uhtml"))
                            continue;
                        // A name with a "/" before its last character is skipped: "docs/" has its
                        // slash at the last index and stays, while "a/b/" (slash at index 1 of 4)
                        // is dropped. The trailing "/" is then cut from directory names.
                        int sep = entryName.indexOf('/', 0);
                        if (sep >= 0 && sep < entryName.length() - 1)
                            continue;
                        String name = entryName.substring(0, isFile ? entryName.length() : entryName.length() - 1);
                        // Rows are {display name, name, {kind, flags}}. Kind and flags are both 1
                        // for directories and both 0 for files, the layout that drawItem,
                        // selectedFlags and openSelected read.
                        Window.addListRow(panel, 57,
                            width, height, new Object[] { name, name,
                            new byte[] { (byte)(!isFile ? 1 : 0), (byte)(!isFile ? 1 : 0) } });
                    }
                } else {
                    // first pass lists directories, second pass lists files
                    for (int pass = 0; pass < 2; pass++) {
                        for (int i = 0; names != null && i < names.length; i++) {
                            String entryName = names[i];
                            boolean isFile = !(entryName.endsWith("/"));
                            // Pass 0 keeps only directories and pass 1 only files. Directories
                            // therefore come first, and each group keeps the order the connection
                            // returned.
                            if (!((!isFile || pass != 0) && (isFile || pass != 1)))
                                continue;
                            int sep = entryName.indexOf('/', 0);
                            if (sep >= 0 && sep < entryName.length() - 1)
                                continue;
                            String name = entryName.substring(0, isFile ? entryName.length() : entryName.length() - 1);
                            Window.addListRow(panel, 57,
                                width, height, new Object[] { name, name,
                                new byte[] { (byte)(!isFile ? 1 : 0), (byte)(!isFile ? 1 : 0) } });
                        }
                    }
                }
            }
            panel.endBody();
            panel.endForm();

            panel.finish(true, -1);

            // Soft keys are refreshed because the new path may have moved into or out of the "/"
            // root.
            setCommands(confirmCommand, upCommand);
        } catch (Exception e) {
            saveLocation();
            
            // A security failure is recognised only when the exception's string form contains
            // "securityexception" in any letter case. It gets the same permission message as an
            // empty root listing.
            final boolean securityError = (e.toString().toLowerCase().indexOf("securityexception") != -1);
            if (!securityError) {
                Alerts.showGenericError();
            } else {
                Alerts.showMessage(new StringBuffer()
                        .append(StringTable.get(96))
                        .append(StringTable.get(641)).toString());
            }
        } finally {
            // Runs on every outcome, the early return included: the panel's revision is bumped,
            // the window repainted and the directory handle closed if still open.
            panel.revision++;
            navigator.activeWindow().requestRepaint();
            try {
                if (conn != null && !conn.isClosed()) conn.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Commands are matched by identity against this page's own commands, and any other non-null
     * command goes to the active window.
     */
    public final void handleCommand(Command command)
    {
        if (command == null) {
            return;
        }
        if (command == confirmCommand) {
            // Confirm shows the active window's popup menu.
            Menu menu = navigator.activeWindow().popup;
            AppContext context = navigator;

            menu.show(context.activeWindow());

            context.activeWindow().requestRepaint();

        } else if (command == upCommand) {
            Menu menu = navigator.activeWindow().popup;
            // An open popup (state 1) is closed first and consumes the command, so up never
            // navigates while a menu is showing.
            if (menu != null && menu.state == 1) {
                navigator.activeWindow().popup.close();
                navigator.activeWindow().requestRepaint();
                return;
            }
            // At "/", up leaves the page; elsewhere it moves to the parent directory.
            if (isRootPath()) {
                saveLocation();
                Alerts.goBack();
            } else {
                navigateTo(null);
            }
        } else if (command == backCommand) {
            // Leaves the rename or attribute form: soft keys go back to confirm and up, and an
            // empty name reloads the current directory.
            setCommands(confirmCommand, upCommand);
            navigateTo("");
        } else if (command == renameCommand) {
            Form form = navigator.activeWindow().currentForm();
            String[][] fields = form.submitter.getFields();

            // Accepted only on the rename form from action 0x18. There, fields row 0 holds the
            // names "n" and "h", and row 1 holds their values: the typed new name and the hidden
            // full path. Anything else is ignored silently.
            if (form.formId.equals("ext:fls-rename") && fields != null &&
                fields[0][0] != null && fields[0][0].equals("n") &&
                fields[0][1] != null && fields[0][1].equals("h") &&
                fields[1][0] != null && fields[1][1] != null) {
                
                String newName = fields[1][0];
                String path = fields[1][1];

                String[] args = { newName, path };
                pendingArgs = args;
                Worker t = new Worker(6, this);
                t.start();
            }
        } else if (command != null && (navigator != null)) {
            navigator.activeWindow().onCommand(command);
        }
    }

    /**
     * The current directory becomes rootPath in every mode, picker modes included, and the
     * navigator then goes back.
     */
    public final void saveLocation()
    {
        rootPath = currentPath;
        navigator.goBack();
    }

    private boolean hasSelection()
    {
        Form form = navigator.activeWindow().currentForm();
        if (form.selectedNode == null ||
            form.selectedIndex == -1) {
            return false;
        }
        return true;
    }
    /**
     * Relies on currentPath ending in "/", which navigateTo keeps: "E:/docs/" and "a.txt" give
     * "E:/docs/a.txt".
     */
    private String selectedPath() {
        return new StringBuffer().append(currentPath).append(selectedName()).toString();
    }

    /**
     * The display name is element 0 of the row tuple found through itemAt.
     */
    private String selectedName()
    {
        byte[] item = selectedItem();
        Object[] tuple = (Object[]) itemAt(item);
        return (String) tuple[0];
    }
    
    /**
     * Codes come from the menus built in the constructor and buildMenu, and from openSelected and
     * handleKey. Any code without a case runs applyTheme on the selected file.
     */
    public final void handleAction(byte action)
    {
        switch (action) {
            case 0x01:
                // Reuses the key handler with key code 8, which opens the selected row.
                int[] arr = new int[1];
                handleKey(8, arr);
            break;
            case 0x03:
                // Paste needs an earlier copy; otherwise message 625 is shown and no worker
                // starts.
                if (!hasPendingName()) {
                    Alerts.showMessage(StringTable.get(625));
                    return;
                }
                Worker t = new Worker(5, this);
                t.start();
            break;
            case 0x15:
                // Delete needs a selected row that canModify accepts. The worker with task code 7
                // starts only when the window's showMessage returns false.
                if (!hasSelection()) return;
                if (!canModify()) return;
                if (!navigator.activeWindow().showMessage((byte) -121, action, null)) {
                    t = new Worker(7, this);
                    t.start();
                }
            break;
            case 0x17:
                // Directory rows carry 1 in their flags and file rows 0, so only rows without flag
                // 1 are accepted. Copy only remembers path and name; no data moves until paste
                // runs copyFile.
                int flags = selectedFlags();
                boolean copyOk = false;
                if (!StringUtil.hasFlag(flags, 1)) copyOk = true;
                if (copyOk) {
                    pendingPath = selectedPath();
                    pendingName = selectedName();
                    Alerts.showMessage(StringTable.get(624));
                } else {
                    Alerts.showGenericError();
                }
            break;
            case 0x18:
                if (!hasSelection()) return;
                if (!canModify()) return;

                // Builds the "ext:fls-rename" form: the full path as text, an input "n" prefilled
                // with the current name, and a hidden "h" holding the full path, the fields the
                // rename command checks. Failures while building are swallowed, and the window is
                // repainted either way.
                FileBrowser controller = this;
                Form form = null;
                form = Form.create();
                try {
                    StringBuffer buf = new StringBuffer();
                    buf.append("ext:fls").append("-rename");
                    form.setId(buf.toString());
                    form.setMode(1);
                    form.beginForm();
                    form.beginBody();
                    form.addTitle(StringTable.get(614));
                    form.writeText(controller.selectedPath().toCharArray());
                    form.endRow();
                    form.addInput(0, "n",
                            null,
                            controller.selectedName(), null,
                            AppContext.font, 4, 512, -1, 2, 1,
                            false);
                    form.addHidden(StringUtil.encodeValue("h"), null, StringUtil.encodeValue(controller
                            .selectedPath()), 0);
                    form.finish(true, -1);
                    form.endCell();

                    form.endForm();
                    controller.navigator.activeWindow().setForm(form);
                    controller.navigator.activeWindow().setSoftKeys(controller.renameCommand,
                            controller.backCommand);
                } catch (Exception e) {
                } finally {
                    controller.navigator.activeWindow().requestRepaint();
                }
            break;
            case 0x19:
                if (!hasSelection()) return;
                if (!canModify()) return;

                // Builds an attribute form: name, containing directory, size (files only),
                // last-modified time, and yes/no answers for hidden, readable and writable, each
                // chosen between strings 162 and 163. Only the back soft key is offered.
                controller = this;
                form = Form.create();
                form.setMode(1);
                FileHandle conn = null;
                try {                    
                    form.setId("ext:fls-attribute");
                    form.beginForm();
                    form.beginBody();
                    form.addTitle(StringTable.get(616));
                    form.addStyle("background-color:#1874CD;");
                    form.beginRow();
                    form.writeText(StringUtil.formatMessage(StringTable.get(623), ":").toCharArray());
                    form.endCell();
                    form.writeText(controller.selectedName().toCharArray());
                    form.endRow();
                    form.addStyle("background-color:#1874CD;");
                    form.beginRow();
                    form.writeText(StringUtil.formatMessage(StringTable.get(617), ":").toCharArray());
                    form.endCell();

                    form.writeText(controller.currentPath.toCharArray());
                    form.endRow();
                    // Opened after the name and directory rows are written. A failing open reaches
                    // the catch with a partly built form, and that form is never set on the
                    // window.
                    conn = FileHandle.open(controller.selectedPath(), Connector.READ_WRITE);
                    if (!conn.isDirectory()) {
                        form.addStyle("background-color:#63B8FF;");
                        form.beginRow();
                        form.writeText(StringUtil.formatMessage(StringTable.get(618), ":").toCharArray());
                        form.endCell();

                        form.writeText(StringUtil.formatSize(conn.fileSize())
                                .toCharArray());
                    }
                    form.addStyle("width:100%");
                    form.beginCell();
                    form.writeText(StringUtil.formatMessage(StringTable.get(619), ":").toCharArray());
                    form.writeText(StringUtil.formatTime(-1, conn
                            .lastModified()).toCharArray());
                    form.addStyle("width:100%");
                    form.beginCell();
                    form.writeText(StringUtil.formatMessage(StringTable.get(620), ":").toCharArray());
                    form.writeText(((conn.isHidden()) ? StringTable.get(162) : StringTable.get(163))
                        .toCharArray());
                    form.endRow();
                    form.writeText(StringUtil.formatMessage(StringTable.get(621), ":").toCharArray());
                    form.writeText(((conn.canRead()) ? StringTable.get(162) : StringTable.get(163))
                        .toCharArray());
                    form.endRow();
                    form.writeText(StringUtil.formatMessage(StringTable.get(622), ":").toCharArray());
                    form.writeText(((conn.canWrite()) ? StringTable.get(162) : StringTable.get(163))
                        .toCharArray());
                    form.endRow();
                    form.endCell();
                    form.endForm();

                    controller.navigator.activeWindow().setForm(form);
                    controller.navigator.activeWindow().setSoftKeys(null, controller.backCommand);
                } catch (Exception e) {
                    Alerts.showGenericError();
                } finally {
                    try {
                        if (conn != null && !conn.isClosed()) conn.close();
                    } catch (Exception ignored) {
                    }
                    controller.navigator.activeWindow().requestRepaint();
                }
            break;
            case 0x64:
                controller = this;
                // Only the directory picker writes a result: the current directory goes into the
                // parent window's item, and the variant picks which PathPicker root remembers it.
                // Every mode then goes back.
                if (controller.mode == DIRECTORY_PICKER) {
                    controller.navigator.getParentWindow().setItemText(controller.currentPath);
                    controller.saveLocation();
                    if (controller.variant == 0) {
                        PathPicker.lastRoot = controller.currentPath;
                    } else if (controller.variant == 1) {
                        PathPicker.lastAltRoot = controller.currentPath;
                    }
                }
                Alerts.goBack();
            break;
            case 0x65:
                // Cancel leaves without a result, keeping the current directory in rootPath.
                saveLocation();
                Alerts.goBack();
            break;
            case 0x66:
                if (!hasSelection()) return;
                if (!canModify()) return;

                // Only file rows (flags without 1) go on.
                flags = selectedFlags();
                boolean isFile = flags == -1 ? false
                    : !StringUtil.hasFlag(flags, 1);
                if (!isFile) return;

                controller = this;
                // Only FILE_PICKER uses the choice. The parent window's form supplies the accepted
                // types and size limit. A size or type error shows a message instead of storing
                // the path. Success writes the path into that form, remembers the directory in
                // PathPicker.lastRoot and saves the location.
                if (controller.mode == FILE_PICKER) {
                    if (controller.app != null) {
                        Form panel = controller.navigator.getParentWindow()
                                .currentForm();
                        String acceptedTypes = panel.acceptedTypes();
                        int maxSize = panel.maxFileSize();
                        String selectedPath = controller.selectedPath();
                        // Rejected when the field's size limit is set and below the file size. fileSize
                        // returns -1 on failure, which never triggers this check.
                        if (maxSize != -1 &&
                            maxSize < fileSize(selectedPath)) {
                            controller.navigator.showError(new String[] {
                                StringUtil.formatMessage(
                                    StringTable.get(172), StringUtil
                                    .formatSize(maxSize)) });
                        } else if (StringUtil.isNotEmpty(acceptedTypes)
                                && (FileHandle.getExtension(selectedPath).length() == 0 || StringUtil.find(acceptedTypes,
                                    FileHandle.getExtension(selectedPath).substring(1), 0) == -1)) {
                            // Reached when types are set and the extension is empty or, with its
                            // first character dropped, is not found in acceptedTypes.
                            controller.navigator
                                    .showError(new String[] { StringTable
                                            .get(173) });
                        } else {
                            panel.setValue(selectedPath.toCharArray());
                            PathPicker.lastRoot = controller.currentPath;
                            controller.saveLocation();
                        }
                    } else {
                        controller.saveLocation();
                    }
                }
                Alerts.goBack();
            break;
            case 0x67:
                controller = this;
                // Clear empties the application's input field, when there is one, and leaves
                // without choosing.
                if (app != null) {
                    controller.app.inputField().setText("");
                }
                controller.saveLocation();
            break;
            case 0x68:
                openSelected();
            break;
            default:
                applyTheme();
            break;
        }
    }

    /**
     * The current directory is reloaded in both outcomes, so a pasted file shows up before the
     * result message.
     */
    public final void finishCopy()
    {
        if (copyFile()) {
            navigateTo("");
            Alerts.showMessage(StringTable.get(630));
        } else {
            navigateTo("");
            Alerts.showGenericError();
        }
    }

    public final boolean hasPendingName()
    {
        if (pendingName != null && pendingName.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Streams one source to dst, from disk or, when fromCache is set, from panel.photos. Copying
     * stops early once the listener stops running. Every Throwable is swallowed, and the streams
     * and handle are closed in all cases.
     */
    public static final void copyToStream(String src, OutputStream dst, ProgressListener listener, Form panel, int index, int count, boolean fromCache)
    {
        FileHandle conn = null;
        ByteArrayInputStream cachedStream = null;
        InputStream input = null;

        int bytesRead = 0;
        long lastUpdate = 0L;
        byte[] cachedBytes = null;
        try {
            if ((fromCache)) {
                if (panel != null && panel.photos != null) {
                    int start = "photo://UC_Photo_".length();
                    int end = src.indexOf(".png");
                    int offset = Integer.parseInt(src.substring(start, end));
                    cachedBytes = (byte[]) panel.photos.elementAt(offset);
                }
                if (cachedBytes != null) {
                    cachedStream = new ByteArrayInputStream(cachedBytes);
                    input = new DataInputStream(cachedStream);
                }
            } else {
                conn = FileHandle.open(src, Connector.READ_WRITE);
                if (!(conn.isDirectory()) && conn.exists()) {
                    input = conn.openInputStream();
                }
            }
            if (input != null) {
                // Reads 10 KB chunks. The total is the cached array length or the file size, and
                // it is used only in the progress label.
                byte[] buffer = new byte[10240];

                StringBuffer buf = new StringBuffer(StringTable.get(688));
                long max = (fromCache) ? cachedBytes.length : conn
                        .fileSize();
                int read;

                while ((read = input.read(buffer)) != -1) {
                    if (!listener.isRunning()) {
                        break;
                    }
                    dst.write(buffer, 0, read);
                    bytesRead += read;

                    long current = System.currentTimeMillis();
                    // The label is rebuilt at most about once a second. Resetting the length keeps
                    // the prefix from string 688. For multi-file jobs it then adds " [i/n] " with
                    // a 1-based index (index 0 of 3 shows " [1/3] "), followed by bytes done and
                    // the total.
                    if (current - lastUpdate > 1000L) {
                        buf.setLength(StringTable.get(688).length());
                        if (count > 1) {
                            buf.append(" [").append(index + 1).append('/')
                                    .append(count).append("] ");
                        }
                        buf.append(StringUtil.formatSize(bytesRead));
                        buf.append('/').append(StringUtil.formatSize(max));

                        String label = buf.toString();
                        if (listener.isRunning()) {
                            listener.update(label);
                        }
                        lastUpdate = System.currentTimeMillis();
                    }
                }
                // Called only when an input was opened, after the loop ends or is stopped.
                AppInfo.finishTransfer();
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
            try {
                if (cachedStream != null) cachedStream.close();
            } catch (IOException ignored) {
            }
            try {
                if (conn != null && !conn.isClosed()) conn.close();
            } catch (Exception ignored) {
            }
        }
    }

    private final boolean copyFile()
    {
        // Pasting into the virtual root is refused, because it is not a real directory, and so is
        // pasting onto the source file itself, which opening the output would empty.
        if (pendingName == null || pendingName.length() == 0 || isRootPath()
            || pendingPath.equals(currentPath + pendingName)) {
            return false;
        }
        FileHandle target = null;
        FileHandle source = null;
        OutputStream output = null;
        InputStream input = null;
        try {
            // The copy keeps the source file name inside the current directory. A file of that
            // name is emptied first: the output stream writes over its start only.
            StringBuffer targetFile = new StringBuffer().append(currentPath).append(pendingName);
            target = FileHandle.open(targetFile.toString(), Connector.READ_WRITE);
            source = FileHandle.open(pendingPath, Connector.READ_WRITE);
            
            if (!target.exists()) target.create();
            else target.truncate(0);
            input = source.openInputStream();
            output = target.openOutputStream();

            byte[] buffer = new byte[1024];
            int read = 0;

            // Copies in 1 KB blocks until read returns 0 or -1. The streams are closed before
            // returning true, so a failing close turns the result into false.
            while ((read = input.read(buffer, 0, buffer.length)) > 0) {
                output.write(buffer, 0, read);
            }
            input.close();
            output.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {
            }
            try {
                if (target != null && !target.isClosed()) target.close();
            } catch (Exception ignored) {
            }
            try {
                if (source != null && !source.isClosed()) source.close();
            } catch (Exception ignored) {
            }
        }
    }

    public final void confirmRename()
    {
        // Uses the arguments stored by the rename command. The directory is reloaded whether or
        // not the rename succeeded.
        String[] arg = (String[]) pendingArgs;
        if (renameFile(arg[1], arg[0])) {
            navigateTo("");
            Alerts.showSuccess();
        } else {
            navigateTo("");
            Alerts.showGenericError();
        }
    }

    /**
     * Returns false when StringUtil.isNotEmpty fails for either argument. Names longer than 200
     * characters are cut to their first 200 before renaming, so a 250-character name keeps
     * characters 0 to 199. Any exception gives false.
     */
    public static boolean renameFile(String path, String name)
    {
        boolean success = false;
        FileHandle conn = null;
        try {
            if (!(StringUtil.isNotEmpty(path)) || !(StringUtil.isNotEmpty(name))) {
                return false;
            }
            int max = 200;
            if (name.length() > max)
                name = name.substring(0, max);
            conn = FileHandle.open(path, Connector.READ_WRITE);
            conn.rename(name);
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (conn != null && !conn.isClosed()) conn.close();
            } catch (Exception ignored) {
            }
        }
        return success;
    }

    public final void confirmDelete()
    {
        // Deletes the selected row's full path, then reloads the directory in both outcomes.
        if (deleteFile(selectedPath()))
        {
            navigateTo("");
            Alerts.showSuccess();
        } else {
            navigateTo("");
            Alerts.showGenericError();
        }
    }

    public static boolean deleteFile(String path)
    {
        // The result starts true and becomes false only through an exception from open or delete.
        boolean success = true;
        FileHandle conn = null;
        try {
            conn = FileHandle.open(path, Connector.READ_WRITE);
            conn.delete();
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (conn != null && !conn.isClosed()) conn.close();
            } catch (Exception ignored) {
            }
        }
        return success;
    }

    /**
     * Without flags there is nothing to modify. Otherwise modification is allowed unless flag 2 is
     * set, which among this page's rows only "..." carries.
     */
    public final boolean canModify()
    {
        int flags = selectedFlags();
        if (flags == -1) {
            return false;
        }
        return !StringUtil.hasFlag(flags, 2);
    }

    private final int selectedFlags()
    {
        // Byte 1 of the row's attribute array is the flags byte.
        Object[] tuple = (Object[]) itemAt(selectedItem());
        byte[] bytes = (byte[]) tuple[2];
        return bytes[1];
    }

    /**
     * Null when nothing usable is selected: no node, an index outside the node's children, or a
     * child the panel does not treat as selectable. A child is either a raw byte[] or a LayoutNode
     * whose data holds the bytes.
     */
    private byte[] selectedItem()
    {
        Form panel = navigator.activeWindow().currentForm();
        LayoutNode node = panel.selectedNode;
        int index = panel.selectedIndex;
        
        if (node == null || index < 0 || index >= node.childCount ||
            !(panel.isSelectable(node, index))) {
            return null;
        }
        byte[] result = null;
        if (node != null && index != -1) {
            if (node.children[index] instanceof byte[]) {
                result = ((byte[]) node.children[index]);
            } else {
                result = ((LayoutNode) node.children[index]).data;
            }
        }
        return result;
    }

    private Object itemAt(byte[] item) {
        Form panel = navigator.activeWindow().currentForm();
        // Field 0 of the item, read with Window.ROW_FIELDS, is its index into panel.rows, the
        // tuples passed to addListRow.
        int id = LayoutNode.getField(item, Window.ROW_FIELDS, 0);
        return (Object[]) panel.rows.elementAt(id);
    }

    /**
     * Returns true when the key is consumed, including when nothing is selected. Only items of
     * type 57, the list rows added by loadListing, are handled; false lets handleKey pass the key
     * on. Directories flagged 0x02 go up and other directories are entered. Files complete the
     * picker or, in BROWSER, open through PathPicker when allowed.
     */
    private boolean openSelected()
    {
        byte[] info;
        if ((info = selectedItem()) == null) return true;
        if (info[0] != 57) return false;

        Object[] arg = (Object[]) itemAt(info);
        byte[] attr = (byte[]) arg[2];
        if (attr[0] == 1) {
            if (StringUtil.hasFlag(attr[1], 2)) {
                navigateTo(null);
                
            } else {
                navigateTo((String) arg[1]);
            }
        } else if (attr[0] == 0) {
            if (mode == DIRECTORY_PICKER) {
                handleAction((byte) 0x64);
                
            } else if (mode == FILE_PICKER) {
                handleAction((byte) 0x66);

            } else if (mode == BROWSER && (AppInfo.canEdit() || variant == 1)) {
                new PathPicker(app).open(selectedPath(), this);
            }
        }
        return true;
    }

    /**
     * Null moves to the parent and "" reloads currentPath. Any other name is appended, with a "/"
     * added when missing, so "docs" under "E:/" gives "E:/docs/". The result is loaded through
     * showPath with a new panel.
     */
    private void navigateTo(String name)
    {
        StringBuffer buf = new StringBuffer(30);
        if (name == null) {
            if (isRootPath()) return;
            String parent = parentPath(currentPath);
            buf.append(parent);

        } else {
            buf.append(currentPath).append(name);
            if (!"".equals(name) && !name.endsWith("/"))
                buf.append('/');
        }
        showPath(null, buf.toString());
    }

    /**
     * Keeps the text up to the second "/" from the end: "E:/a/b/" finds "/" at 6, then at 4, and
     * returns "E:/a/".
     */
    private static String parentPath(String dir) {
        String parent = dir;
        int depth = 0;

        for (int i = dir.length() - 1; i >= 0; i--) {
            if (dir.charAt(i) == '/') {
                if (depth == 1) {
                    depth = i;
                    break;
                }
                depth++;
            }
        }
        if (depth >= 0) {
            parent = parent.substring(0, depth + 1);
        }
        return parent;
    }

    /**
     * Paints one list row: icon 27 for directory rows flagged 0x02, 26 for other directories and
     * 28 for files. The label follows to the right, clipped with "..." when too wide. The method
     * always returns true.
     */
    public static boolean drawItem(Painter renderer, Form panel, byte[] placement, Object arg)
    {
        int x = LayoutNode.getPackedLeft(placement, 1);
        int y = LayoutNode.getPackedValueLow(placement, 1);

        y += 2;
        int width = LayoutNode.getPackedLeft(placement, 5);
        int height = LayoutNode.getPackedValueLow(placement, 5);
        int imageSize = 15;
        // Centres the 15-pixel icon vertically. Shift binds more loosely than minus, so this is
        // (height - 15) / 2: height 21 gives y + 3.
        int yOffset = y + (height - imageSize >> 1);
        Object[] config = (Object[]) arg;

        String label = (String) config[0];
        byte[] meta = (byte[]) config[2];
        Image icon = null;
        if (meta[0] == 1) {
            if (StringUtil.hasFlag(meta[1], 0x02)) {
                icon = Resources.getImage(27);
            } else {
                icon = Resources.getImage(26);
            }
        } else if (meta[0] == 0) {
            icon = Resources.getImage(28);
        }
        if (icon != null) {
            int anchor = 20;
            renderer.drawImage(icon, x, yOffset, anchor);
        }
        Brush current = Resources.brushes[250];
        renderer.setBrush(current);
        renderer.setColor(panel.color);

        // Text starts 15 pixels right of x, 13 plus 2 of spacing.
        int textX = x + 13 + 2;
        int textWidth = width - 13 - 2;
        int textAnchor = 1;
        int baseline = 2;
        renderer.drawTextClipped(label, textX, y, textWidth, height, textAnchor, baseline, "...", true, 0);
        return true;
    }

    /**
     * DIRECTORY_PICKER offers choose-directory and cancel. FILE_PICKER offers pick, clear and cancel.
     */
    private final void buildMenu(int kind)
    {
        FileBrowser controller = this;
        controller.menu = new Menu(0xA, -121, controller.app);
        if (kind == DIRECTORY_PICKER) {
            controller.menu.addItem(StringTable.get(626),
                (byte) 0x64, null);
            controller.menu.addItem(StringTable.get(627),
                (byte) 0x65, null);
        } else if (kind == FILE_PICKER) {
            controller.menu.addItem(StringTable.get(628),
                (byte) 0x66, null);
            controller.menu.addItem(StringTable.get(654),
                (byte) 0x67, null);

            controller.menu.addItem(StringTable.get(627),
                (byte) 0x65, null);
        }
    }
    
    /**
     * Builds shortcut rows for the platform media folders as directory rows with flags {1,1}. With
     * file connection or memory-card support, names and paths come from the fileconn.dir system
     * properties; otherwise, on NAND storage, three fixed folders are used. A slot whose path is
     * null is left out, so the vector holds 0 to 5 rows.
     */
    private static Vector buildRoots()
    {
        Vector rootsList = new Vector(5);

        String[] names = new String[5];
        String[] paths = new String[5];
        if (AppInfo.supportsFileConn() || AppInfo.supportsMmc()) {
            names[0] = StringUtil.getProperty("fileconn.dir.graphics.name");
            paths[0] = StringUtil.getProperty("fileconn.dir.graphics");

            names[1] = StringUtil.getProperty("fileconn.dir.music.name");
            paths[1] = StringUtil.getProperty("fileconn.dir.music");

            names[2] = StringUtil.getProperty("fileconn.dir.tones.name");
            paths[2] = StringUtil.getProperty("fileconn.dir.tones");

            names[3] = StringUtil.getProperty("fileconn.dir.photos.name");
            paths[3] = StringUtil.getProperty("fileconn.dir.photos");

            names[4] = StringUtil.getProperty("fileconn.dir.videos.name");
            paths[4] = StringUtil.getProperty("fileconn.dir.videos");
            try {
                final String filePrefix = "file://";
                int[] labels = { 649, 650, 651, 652, 653 };

                for (int i = 0; i < names.length; i++) {
                    names[i] = lastSegment(names[i]);
                    // A missing name, or one whose first character is at most U+0100, is replaced
                    // by the localized label of the same slot (649 to 653).
                    if (names[i] == null || (names[i] != null && names[i].charAt(0) <= '\u0100')) {
                        names[i] = StringTable.get(labels[i]);
                    }
                }
                int prefixLen = filePrefix.length();
                for (int i = 0; i < paths.length; i++) {
                    if (paths[i] != null && paths[i].startsWith(filePrefix)) {
                        paths[i] = paths[i].substring(prefixLen + 1);
                    }
                }
            } catch (Exception e) {
            }

        } else if (AppInfo.hasNandStorage()) {
            names[0] = StringTable.get(649);
            paths[0] = "Nand/picture/";

            names[1] = StringTable.get(650);
            paths[1] = "Nand/music/";

            // The video folder takes 653, the label of slot 4 in the other branch, although it
            // sits in slot 2 here.
            names[2] = StringTable.get(653);
            paths[2] = "Nand/video/";
        }
        for (int i = 0; i < names.length; i++) {
            if (paths[i] != null) {
                byte[] attr = new byte[] { 1, 1 };
                Object[] row = { names[i], paths[i], attr };
                rootsList.addElement(row);
            }
        }
        return rootsList;
    }

    private static String lastSegment(String path) {
        if (path == null || path.length() <= 1) return path;

        String result = path;
        int sep;
        try {
            if (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }
            if ((sep = result.lastIndexOf('/')) >= 0 && sep < result.length()) {
                result = result.substring(sep + 1);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the file size of path, or -1 when it cannot be opened or read.
     */
    private static long fileSize(String path)
    {
        FileHandle conn = null;
        try {
            conn = FileHandle.open(path, Connector.READ_WRITE);
            return conn.fileSize();
        } catch (Exception e) {
        } finally {
            try {
                if (conn != null && !conn.isClosed()) conn.close();
            } catch (Exception ignored) {
            }
        }
        return -1L;
    }

    /**
     * Reads the whole selected file, caches its bytes under its path and applies the returned id
     * as the theme. A resource state of 5 is switched to 3 before caching.
     */
    public void applyTheme()
    {
        String url = selectedPath();
        byte[] imageData = null;
        try {
            imageData = FileHandle.read(url);
        } catch (Exception e) {
            // a file that could not be read whole is not applied
            Alerts.showGenericError();
        }

        if (Resources.currentState() == 5) {
            Resources.setState(3);
        }        
        int id = Resources.cache(imageData, url);
        WebClient.instance.applyTheme(id);
    }
    
    /**
     * An open popup, then an open overlay, takes every key first. Otherwise -8 deletes the
     * selection and goes back, -7 and -6 run the window's right and left commands, and 8 and 0x35
     * open the selected row. Anything not consumed goes to the window's dispatchKey.
     */
    public final void handleKey(int keyCode, int[] state)
    {
        if (navigator.activeWindow().popup != null && navigator.activeWindow().popup.state == 1) {
            navigator.activeWindow().popup.handleKey(keyCode);
        } else if (navigator.activeWindow().overlay != null && navigator.activeWindow().overlay.state == 1) {
            navigator.activeWindow().overlay.handleKey(keyCode);
        } else {
            switch (keyCode) {
                case -8:
                    handleAction((byte) 0x15);
                    Alerts.goBack();
                return;
                
                case -7:
                    handleCommand(navigator.activeWindow().getRightCommand());
                return;
                
                case -6:
                    handleCommand(navigator.activeWindow().getLeftCommand());
                return;
                
                case 8:
                if (openSelected()) return;
                break;
                
                case 0x35:
                if (openSelected()) return;
                break;
            }
            navigator.activeWindow().dispatchKey(keyCode, state);
        }
    }

    /**
     * BROWSER is the general browser, DIRECTORY_PICKER the directory picker and FILE_PICKER the
     * file picker.
     */
    private static final byte BROWSER = 0;
    private static final byte DIRECTORY_PICKER = 1;
    private static final byte FILE_PICKER = 2;
}
