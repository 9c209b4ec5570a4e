package unnamed;

import java.util.Vector;

/** Sends a form's controls. */
public class Submitter  {
    private final Form form;

    public Submitter(Form form) {
        this.form = form;
    }

    /**
     * The name (row 0) and value (row 1) of every control that would be sent, in document order:
     * hidden fields, text and file inputs, the chosen option of a select, check boxes and radios
     * that are on (with their value); no buttons.
     */
    public String[][] getFields() {
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < this.form.store.size(); i++) {
            Object[] c = (Object[]) this.form.store.elementAt(i);
            int type = ((Integer) c[4]).intValue();
            String value = c[1] == null ? "" : new String((char[]) c[1]);
            if (type == 4 || type == 5) {
                if (!value.equals("1")) {
                    continue;
                }
                value = c[3] == null ? "on" : (String) c[3];
            } else if (type == 13) {
                continue;
            }
            names.addElement(c[0]);
            values.addElement(value);
        }
        String[][] fields = new String[2][names.size()];
        names.copyInto(fields[0]);
        values.copyInto(fields[1]);
        return fields;
    }

    public void submit(byte[] p0, AppContext p1, Window p2) {}
}
