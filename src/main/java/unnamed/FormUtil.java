package unnamed;

import java.io.*;
import java.util.*;

public class FormUtil  {
    /**
     * data as text in charset (UTF-8 when none is named), or null when the charset is unknown.
     * mode 2, the one Menu asks, is the text as it is.
     */
    public static Object decode(String charset, byte[] data, int mode) {
        try {
            return new String(data, charset == null ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    /** The id a file input asks its photo data with: its control index. */
    public static int getImageId(byte[] e) {
        return LayoutNode.getAttribute(e, 2);
    }

    /** A button's label. */
    public static String getLabel(Vector store, byte[] e) {
        char[] value = getValue(store, e);
        return value == null ? null : new String(value);
    }

    /** The label of the option of a select that is its value (the first one when none is). */
    public static String getSelection(Vector store, Vector options, byte[] e) {
        String value = new String(getValue(store, e));
        for (int i = 0; i < options.size(); i++) {
            String[] option = (String[]) options.elementAt(i);
            if (option[1].equals(value)) {
                return option[0];
            }
        }
        return options.size() > 0 ? ((String[]) options.elementAt(0))[0] : null;
    }

    /** The value of the first field called name (names and values from Submitter.getFields), or null. */
    public static String getValue(String[] names, String[] values, String name) {
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return values[i];
            }
        }
        return null;
    }

    /** A control's value: its text, or "1"/"0" for a check box or radio; never null. */
    public static char[] getValue(Vector store, byte[] e) {
        char[] value = (char[]) ((Object[]) store.elementAt(LayoutNode.getAttribute(e, 2)))[1];
        return value == null ? new char[0] : value;
    }
}
