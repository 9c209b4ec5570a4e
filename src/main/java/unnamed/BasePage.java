package unnamed;

/**
 * The base of the list pages (BookmarkPage, FileBrowser): the app, the window that shows the
 * page, the page's own form when it is hosted inside another window, its menus and commands, and
 * the folder shown. navigator is the app as well.
 */
public class BasePage {
    public AppContext app;
    public AppContext navigator;
    /** The window of the page; when null the page is hosted in the app's active window. */
    public Window window;
    public Form form;
    public Menu localMenu;
    public Menu menu;
    public Command okCommand;
    public Command backCommand;
    public Command confirmCommand;
    public Command upCommand;
    public String currentPath;
    /** The folder shown; -1 is the root. */
    public short currentId = -1;
    /** The entry (its hashCode) and the scroll position to restore; -1 for none. */
    public int focusKey = -1;
    public int scrollPos = -1;

    public BasePage(AppContext app, Window window) {
        this.app = app;
        this.navigator = app;
        this.window = window;
    }

    /** Sets the soft keys of the window showing the page. */
    public void setSoftKeys(Command left, Command right) {
        Window window = this.window;
        if (window == null && this.app != null) {
            window = this.app.activeWindow();
        }
        if (window != null) {
            window.setSoftKeys(left, right);
        }
    }
}
