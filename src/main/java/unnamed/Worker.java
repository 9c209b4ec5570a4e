package unnamed;

/**
 * A thread for one piece of work that must not hold up the key/paint thread. code 20 lists a
 * directory (arg { FileBrowser, Form, path }), 5 pastes, 6 renames and 7 deletes (arg the
 * FileBrowser), 19 runs the text selection's autoscroll (arg null).
 */
public class Worker extends Thread {
    private int code;
    private Object arg;

    public Worker(int code, Object arg) {
        this.code = code;
        this.arg = arg;
    }

    public void run() {
        switch (this.code) {
            case 20: {
                Object[] args = (Object[]) this.arg;
                ((FileBrowser) args[0]).loadListing((Form) args[1], (String) args[2]);
                break;
            }
            case 5: ((FileBrowser) this.arg).finishCopy(); break;
            case 6: ((FileBrowser) this.arg).confirmRename(); break;
            case 7: ((FileBrowser) this.arg).confirmDelete(); break;
            case 19: PredictiveTextController.getInstance().scrollLoop(); break;
        }
    }
}
