package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.*;

/**
 * A control of a page that FIRE (or a tap) reached, Window.activate: edit() opens a text input in
 * an lcdui TextBox and a select as an lcdui List of its options, toggles a check box, turns a
 * radio on (the others of its name in its form off), opens the file picker for a file input
 * (FileBrowser mode 2 in a window of its own, which fills the input and leaves), and submits the
 * form of a button (Submitter.submit). The one edited last is current (AppContext.inputField).
 */
public class InputField implements CommandListener {
    public static InputField current;
    private final Window window;
    private final Form form;
    private final byte[] element;
    /** The control's entry in form.store: {name, value char[], Integer form, extra, Integer type}. */
    private final Object[] control;

    public InputField(Window window, byte[] element) {
        this.window = window;
        this.form = window.currentForm();
        this.element = element;
        this.control = (Object[]) this.form.store.elementAt(LayoutNode.getAttribute(element, 2));
    }

    public void edit() {
        AppContext app = this.window.app;
        String value = new String(FormUtil.getValue(this.form.store, this.element));
        current = this;
        app.inputText = value;
        app.inputMode = 0;
        switch (this.element[0]) {
            case 4:
                this.setText(value.equals("1") ? "0" : "1");
                break;
            case 5:
                for (int i = 0; i < this.form.store.size(); i++) {
                    Object[] c = (Object[]) this.form.store.elementAt(i);
                    if (((Integer) c[4]).intValue() == 5 && c[2].equals(this.control[2]) && String.valueOf(c[0]).equals(String.valueOf(this.control[0]))) {
                        c[1] = new char[]{'0'};
                    }
                }
                this.setText("1");
                break;
            case 7:
                if (this.control[3] == Boolean.TRUE) {
                    break;
                }
                app.inputMode = LayoutNode.getField(this.element, Form.INPUT_FIELDS, 1);
                int max = LayoutNode.getField(this.element, Form.INPUT_FIELDS, 0);
                String title = LayoutNode.getString(this.element, Form.INPUT_FIELDS, 3);
                TextBox box = new TextBox(title.length() > 0 ? title : this.control[0] == null ? "" : (String) this.control[0], null,
                        Math.max(max > 0 ? max : 1024, value.length()),
                        LayoutNode.getField(this.element, Form.INPUT_FIELDS, 2) == 3 ? TextField.PASSWORD : TextField.ANY);
                box.setString(value);
                this.show(box);
                break;
            case 9:
                Vector options = this.form.dataStore.getOptions(this.element);
                List list = new List(this.form.title == null ? "" : this.form.title, Choice.IMPLICIT);
                for (int i = 0; i < options.size(); i++) {
                    String[] option = (String[]) options.elementAt(i);
                    list.append(option[0], null);
                    if (option[1].equals(value)) {
                        list.setSelectedIndex(i, true);
                    }
                }
                this.show(list);
                break;
            case 6:
                app.openFiles(2, 0);
                break;
            case 13:
                this.form.submitter.submit(null, app, this.window);
                break;
        }
    }

    /** Shows screen with OK and Cancel; commandAction takes the answer. */
    private void show(Screen screen) {
        screen.addCommand(new javax.microedition.lcdui.Command(StringTable.get(9), javax.microedition.lcdui.Command.OK, 1));
        screen.addCommand(new javax.microedition.lcdui.Command(StringTable.get(627), javax.microedition.lcdui.Command.CANCEL, 2));
        screen.setCommandListener(this);
        Display.getDisplay(this.window.app.client).setCurrent(screen);
    }

    /** OK (or choosing in the list) sets the control's value; the page shows again either way. */
    public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
        Display.getDisplay(this.window.app.client).setCurrent(this.window.app);
        if (c.getCommandType() == javax.microedition.lcdui.Command.CANCEL) {
            return;
        }
        if (d instanceof TextBox) {
            this.setText(((TextBox) d).getString());
        } else if (d instanceof List && ((List) d).getSelectedIndex() >= 0) {
            String[] option = (String[]) this.form.dataStore.getOptions(this.element).elementAt(((List) d).getSelectedIndex());
            this.setText(option[1]);
        }
    }

    /** Sets the control's value ("1"/"0" for a check box or radio) and repaints its window. */
    public void setText(String text) {
        this.control[1] = text.toCharArray();
        this.window.app.inputText = text;
        this.window.requestRepaint();
    }
}
