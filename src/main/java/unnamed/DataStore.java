package unnamed;

import java.util.Vector;

/** The data of a form's controls and images that is not in its records. */
public class DataStore  {
    private final Form form;

    public DataStore(Form form) {
        this.form = form;
    }

    /** The choices of a select: String[] {label, value} each. */
    public Vector getOptions(byte[] select) {
        return (Vector) ((Object[]) this.form.store.elementAt(LayoutNode.getAttribute(select, 2)))[3];
    }

    public void request(int p0, char[] p1) {}
}
