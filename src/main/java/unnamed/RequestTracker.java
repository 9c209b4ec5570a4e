package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Cookies of the HTTP requests: each response's "Set-Cookie" headers are kept per host (the
 * name=value part; a later cookie of the same name replaces it, an empty value removes it), and
 * every request to that host sends them back in one "Cookie" header.
 */
public class RequestTracker {

    private static RequestTracker instance;

    /** host (without port) -> Hashtable of cookie name -> value. */
    private final Hashtable cookies = new Hashtable();

    public static synchronized RequestTracker getInstance() {
        if (instance == null) instance = new RequestTracker();
        return instance;
    }

    private static String hostKey(String host) {
        int colon = host.indexOf(':');
        return (colon == -1 ? host : host.substring(0, colon)).toLowerCase();
    }

    /** Adds the "Cookie" header for host (host[:port]) to a request not yet sent. */
    public void addHeaders(String host, String path, HttpConnection hc) throws IOException {
        String value = this.cookieHeader(host);
        if (value != null) hc.setRequestProperty("Cookie", value);
    }

    /** The cookies a request to url would send ("a=1; b=2"), or null when there are none. */
    public String getCookies(String url) {
        if (StringUtil.isEmpty(url) || UrlUtil.isInternal(url)) return null;
        return this.cookieHeader(UrlUtil.splitUrl(url)[0]);
    }

    private synchronized String cookieHeader(String host) {
        Hashtable jar = (Hashtable) this.cookies.get(hostKey(host));
        if (jar == null || jar.isEmpty()) return null;
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = jar.keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            if (sb.length() > 0) sb.append("; ");
            sb.append(name).append('=').append((String) jar.get(name));
        }
        return sb.toString();
    }

    /** Stores the cookies that the response of host (host[:port]) sets. */
    public void processResponse(String host, HttpConnection hc) throws IOException {
        String key;
        for (int i = 0; (key = hc.getHeaderFieldKey(i)) != null || i == 0; i++) {
            if (key != null && key.equalsIgnoreCase("Set-Cookie")) this.store(host, hc.getHeaderField(i));
        }
    }

    private synchronized void store(String host, String header) {
        if (header == null) return;
        int end = header.indexOf(';');
        String pair = end == -1 ? header : header.substring(0, end);
        int eq = pair.indexOf('=');
        if (eq <= 0) return;
        String name = pair.substring(0, eq).trim();
        String value = pair.substring(eq + 1).trim();
        Hashtable jar = (Hashtable) this.cookies.get(hostKey(host));
        if (jar == null) this.cookies.put(hostKey(host), jar = new Hashtable());
        if (value.length() == 0) jar.remove(name);
        else jar.put(name, value);
    }
}
