package unnamed;

/** The program's clipboard: the last text copied (text selection, code 96). */
public class Clipboard {
    private static Clipboard instance = new Clipboard();
    private String text;

    public static Clipboard getInstance() {
        return instance;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
