package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
        this.collect(-1, names, values, new Vector());
        String[][] fields = new String[2][names.size()];
        names.copyInto(fields[0]);
        values.copyInto(fields[1]);
        return fields;
    }

    /** As getFields, for the controls of HTML form formIndex (-1: all); types gets each one's control type. */
    private void collect(int formIndex, Vector names, Vector values, Vector types) {
        for (int i = 0; i < this.form.store.size(); i++) {
            Object[] c = (Object[]) this.form.store.elementAt(i);
            int type = ((Integer) c[4]).intValue();
            String value = c[1] == null ? "" : new String((char[]) c[1]);
            if (formIndex != -1 && ((Integer) c[2]).intValue() != formIndex) {
                continue;
            }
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
            types.addElement(c[4]);
        }
    }

    /**
     * Sends the HTML form of the focused control (a submit button also sends its own name and
     * label; with the focus on no control, every control is sent) to its action, relative to the
     * page, and loads the answer into target (the form's window when null). The form's own action
     * and method (setAction, setMethod) come before those of the HTML form; method 2 is POST. GET
     * adds the fields to the address; POST sends them url-encoded, or as multipart/form-data when
     * a file input is among them: its file is file when given, else the phone's file (or the
     * form's photo) its value names, read on the task's thread. An internal action (ext:) goes to
     * AppContext.submitAddress's address for it, or else to AppContext.openCommand with the fields
     * as its query.
     */
    public void submit(byte[] file, AppContext app, Window target) {
        Form form = this.form;
        byte[] focus = Form.nodeBytes(form.focusNode, form.focusIndex);
        int ctrl = focus == null ? -1 : LayoutNode.getAttribute(focus, 2);
        Object[] button = ctrl == -1 ? null : (Object[]) form.store.elementAt(ctrl);
        int formIndex = button == null ? -1 : ((Integer) button[2]).intValue();
        Object[] html = formIndex >= 0 && formIndex < form.forms.size() ? (Object[]) form.forms.elementAt(formIndex) : null;
        String action = form.action != null ? form.action : html != null && html[0] != null ? (String) html[0] : form.url;
        int method = form.method != 0 ? form.method : html != null ? ((Integer) html[1]).intValue() : 1;
        String charset = html != null && html[3] != null ? (String) html[3] : form.charset != null ? form.charset : "UTF-8";
        Vector names = new Vector();
        Vector values = new Vector();
        Vector types = new Vector();
        this.collect(formIndex, names, values, types);
        if (button != null && ((Integer) button[4]).intValue() == 13 && button[0] != null) {
            names.addElement(button[0]);
            values.addElement(new String((char[]) button[1]));
            types.addElement(button[4]);
        }
        if (target == null) {
            target = form.view;
        }
        action = UrlUtil.resolve(form.url, action);
        if (UrlUtil.isInternal(action)) {
            String address = app.submitAddress(action);
            if (address == null) {
                app.openCommand(action + (action.indexOf('?') == -1 ? '?' : '&') + query(names, values, charset));
                return;
            }
            action = address;
        }
        final String boundary = "----form" + System.currentTimeMillis();
        final boolean upload = method == 2 && types.indexOf(new Integer(6)) != -1;
        ProgressListener task = new ProgressListener(target) {
            public void run() {
                // made here, as FileBrowser.copyToStream copies only while its task runs
                if (upload) this.postData = multipart(names, values, types, file, charset, boundary, this, form);
                super.run();
            }
        };
        task.action = ProgressListener.LOAD_PAGE;
        task.url = action;
        if (method != 2) {
            int hash = action.indexOf('#');
            task.url = (hash == -1 ? action : action.substring(0, hash));
            task.url += (task.url.indexOf('?') == -1 ? '?' : '&') + query(names, values, charset);
        } else if (!upload) {
            task.contentType = "application/x-www-form-urlencoded";
            task.postData = toBytes(query(names, values, charset), charset);
        } else {
            task.contentType = "multipart/form-data; boundary=" + boundary;
        }
        task.start();
    }

    /** name=value pairs joined by '&', url-encoded in charset. */
    private static String query(Vector names, Vector values, String charset) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            if (names.elementAt(i) == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            encode(sb, (String) names.elementAt(i), charset);
            sb.append('=');
            encode(sb, (String) values.elementAt(i), charset);
        }
        return sb.toString();
    }

    /** Appends s url-encoded: letters, digits and "-_.*" as they are, a blank as '+', other bytes as %XX. */
    private static void encode(StringBuffer sb, String s, String charset) {
        byte[] b = toBytes(s, charset);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) != -1) {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
    }

    private static byte[] toBytes(String s, String charset) {
        try {
            return s.getBytes(charset);
        } catch (IOException e) {
            return s.getBytes();
        }
    }

    /**
     * The multipart/form-data body: a part per field, a file input's part with its file's name and
     * bytes (file, else FileBrowser.copyToStream with task's progress; "photo://" from form.photos).
     */
    private static byte[] multipart(Vector names, Vector values, Vector types, byte[] file, String charset, String boundary, ProgressListener task, Form form) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        for (int i = 0; i < names.size(); i++) {
            if (names.elementAt(i) != null && ((Integer) types.elementAt(i)).intValue() == 6) count++;
        }
        for (int i = 0, index = 0; i < names.size(); i++) {
            if (names.elementAt(i) == null) {
                continue;
            }
            String value = (String) values.elementAt(i);
            StringBuffer head = new StringBuffer("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(names.elementAt(i)).append('"');
            byte[] body;
            if (((Integer) types.elementAt(i)).intValue() == 6) {
                body = file;
                head.append("; filename=\"").append(value.substring(value.lastIndexOf('/') + 1)).append("\"\r\nContent-Type: application/octet-stream");
            } else {
                body = toBytes(value, charset);
            }
            head.append("\r\n\r\n");
            byte[] headBytes = toBytes(head.toString(), charset);
            out.write(headBytes, 0, headBytes.length);
            if (body != null) {
                out.write(body, 0, body.length);
            } else {
                FileBrowser.copyToStream(value, out, task, form, index++, count, value.startsWith("photo://"));
            }
            out.write('\r');
            out.write('\n');
        }
        byte[] end = ("--" + boundary + "--\r\n").getBytes();
        out.write(end, 0, end.length);
        return out.toByteArray();
    }
}
