package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The language screen (WebClient.loader), an lcdui list of the language packs a server offers.
 * show() fetches the list from the address of the setting (system property) "lang.list": the
 * ResourceFetcher in mode 3 reads "url,name,code;url,name,code..." into its entries. Choosing a
 * pack installs it (mode 1, entry currentIndex): it becomes the stored pack, and the soft keys,
 * the title and the main menu take its labels at once. Cancel leaves and stops a running load.
 * ResourceFetcher.loadUrl reports through setState: 1 list ready, 3 installing, 4 done (also
 * when a download failed while the list is shown: it stays), 7 error.
 */
public class Loader implements CommandListener {
    /** The entry of ResourceFetcher.entries that is loaded. */
    public int currentIndex;
    List list;
    private javax.microedition.lcdui.Command cancel;
    private volatile boolean cancelled;
    /** The list of packs is shown. */
    private boolean listShown;
    /** The app's soft key commands before an install; an install makes new ones. */
    private Command[] before;

    /** Opens the screen and loads the list of packs. */
    public void show() {
        ResourceFetcher fetcher = WebClient.fetcher;
        String url = StringUtil.getProperty("lang.list");
        if (StringUtil.isEmpty(url)) {
            fetcher.showToast(StringTable.get(454));
            return;
        }
        this.list = new List(StringTable.get(452), List.IMPLICIT);
        this.cancel = new javax.microedition.lcdui.Command(StringTable.get(627),
                javax.microedition.lcdui.Command.CANCEL, 1);
        this.list.addCommand(this.cancel);
        this.list.setCommandListener(this);
        this.cancelled = false;
        this.listShown = false;
        fetcher.entries = new Vector();
        fetcher.entries.addElement(new String[]{url, "", ""});
        this.currentIndex = 0;
        fetcher.mode = 3;
        this.display().setCurrent(this.list);
        fetcher.startLoading();
    }

    private Display display() {
        return Display.getDisplay(WebClient.instance);
    }

    public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
        ResourceFetcher fetcher = WebClient.fetcher;
        if (c == this.cancel) {
            this.cancelled = true;
            this.display().setCurrent(fetcher);
        } else if (c == List.SELECT_COMMAND && this.listShown && this.list.getSelectedIndex() >= 0) {
            this.currentIndex = this.list.getSelectedIndex();
            this.before = new Command[]{fetcher.menuCommand, fetcher.selectCommand, fetcher.backCommand,
                fetcher.shareCommand};
            fetcher.mode = 1;
            fetcher.startLoading();
        }
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /** Something is shown already (the list): a failed download can end quietly. */
    public boolean hasPage() {
        return this.listShown;
    }

    /** The packs, String[] {url, name, code} each: the list shows their names. */
    public void setEntries(Vector entries) {
        this.list.deleteAll();
        for (int i = 0; i < entries.size(); i++) {
            this.list.append(((String[]) entries.elementAt(i))[1], null);
        }
    }

    public void setState(byte state) {
        if (this.cancelled) return;
        ResourceFetcher fetcher = WebClient.fetcher;
        if (state == 1) {
            this.listShown = true;
        } else if (state == 3) {
            String[] entry = (String[]) fetcher.entries.elementAt(this.currentIndex);
            this.list.setTitle(entry[1] + "...");
        } else if (state == 4) {
            this.list.setTitle(StringTable.get(452));
            if (fetcher.mode == 1 && this.before != null && this.before[0] != fetcher.menuCommand) {
                final Command[] old = this.before;
                this.before = null;
                this.display().callSerially(new Runnable() {
                    public void run() {
                        relabel(old);
                    }
                });
            }
        } else if (state == 7) {
            Alert alert = new Alert(null, StringTable.get(454), null, AlertType.ERROR);
            this.display().setCurrent(alert, this.listShown ? (Displayable) this.list : fetcher);
        }
    }

    /**
     * After an install: the windows' soft keys that were the old commands become the new ones
     * (the commands are compared by identity), the other commands and the main menu take the new
     * labels, and the browser shows again with "Done".
     */
    private void relabel(Command[] old) {
        ResourceFetcher fetcher = WebClient.fetcher;
        Command[] now = {fetcher.menuCommand, fetcher.selectCommand, fetcher.backCommand, fetcher.shareCommand};
        for (int i = 0; i < fetcher.viewStack.size(); i++) {
            Window window = (Window) fetcher.viewStack.elementAt(i);
            window.setSoftKeys(swap(window.getLeftCommand(), old, now), swap(window.getRightCommand(), old, now));
        }
        fetcher.exitCommand.label = StringTable.get(424);
        fetcher.closeCommand.label = StringTable.get(425);
        fetcher.cancelCommand.label = StringTable.get(627);
        fetcher.clearCmd.label = StringTable.get(654);
        fetcher.backButton.title = fetcher.backCommand.label;
        fetcher.mainMenu = fetcher.buildMainMenu();
        this.display().setCurrent(fetcher);
        fetcher.showToast(StringTable.get(455));
    }

    private static Command swap(Command c, Command[] old, Command[] now) {
        for (int i = 0; i < old.length; i++) {
            if (c == old[i]) return now[i];
        }
        return c;
    }
}
