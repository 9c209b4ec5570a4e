package unnamed;

/**
 * Address helpers of the HTTP code. A web address is "scheme://host[:port]/path?query#fragment";
 * an internal one ("ext:...") names a page of the program itself and never goes to the network.
 */
public class UrlUtil {

    /** Image types a shared address may carry as an attached picture (the share form's file types). */
    private static final String[] ATTACHABLE = { ".jpg", ".jpeg", ".png", ".gif" };

    /** True when the address points at a picture that can be attached as a file. */
    public static boolean allowsAttachment(String url) {
        if (StringUtil.isEmpty(url) || isInternal(url)) return false;
        String path = splitUrl(url)[1];
        int end = path.indexOf('?');
        if (end != -1) path = path.substring(0, end);
        path = path.toLowerCase();
        for (int i = 0; i < ATTACHABLE.length; i++) {
            if (path.endsWith(ATTACHABLE[i])) return true;
        }
        return false;
    }

    /** text for a query value: UTF-8, every byte but letters, digits and "-_.~" as %XX. */
    public static String encode(String text) {
        byte[] b = StringUtil.toBytes(text);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            char c = (char) (b[i] & 0xff);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** True for an internal address ("ext:..."), which the program answers itself. */
    public static boolean isInternal(String url) {
        return url != null && url.regionMatches(true, 0, "ext:", 0, 4);
    }

    /** Length of the "scheme:" prefix of url, or 0 when it has none. */
    private static int schemeLength(String url) {
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == ':') return i > 0 ? i + 1 : 0;
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) return 0;
        }
        return 0;
    }

    /**
     * The address of link relative to the page at base: absolute links stay as they are,
     * "//host/..." takes base's scheme, "/..." base's host, "?..." and "#..." base's path, others
     * base's folder, with "." and ".." segments taken out.
     */
    public static String resolve(String base, String link) {
        if (link == null) return base;
        link = link.trim();
        if (base == null || schemeLength(link) > 0) return link;
        int hash = base.indexOf('#');
        if (hash != -1) base = base.substring(0, hash);
        if (link.length() == 0) return base;
        int scheme = schemeLength(base);
        if (link.startsWith("//")) return base.substring(0, scheme) + link;
        int hostStart = base.startsWith("//", scheme) ? scheme + 2 : scheme;
        int pathStart = hostStart;
        while (pathStart < base.length() && "/?#".indexOf(base.charAt(pathStart)) == -1) pathStart++;
        String root = base.substring(0, pathStart);
        String path = base.substring(pathStart);
        if (link.charAt(0) == '#') return base + link;
        int query = path.indexOf('?');
        if (link.charAt(0) == '?') return root + (query != -1 ? path.substring(0, query) : path) + link;
        if (query != -1) path = path.substring(0, query);
        if (path.length() == 0) path = "/";
        if (link.charAt(0) != '/') path = path.substring(0, path.lastIndexOf('/') + 1) + link;
        else path = link;
        return root + removeDots(path);
    }

    /** path with its "." and ".." segments taken out (the query is left as it is). */
    private static String removeDots(String path) {
        int end = path.indexOf('?');
        if (end == -1) end = path.length();
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= end; ) {
            int next = path.indexOf('/', i);
            if (next == -1 || next > end) next = end;
            String segment = path.substring(i, next);
            if (segment.equals("..")) {
                sb.setLength(Math.max(0, sb.toString().lastIndexOf('/')));
            } else if (!segment.equals(".")) {
                sb.append('/').append(segment);
            }
            if ((segment.equals(".") || segment.equals("..")) && next == end) sb.append('/');
            i = next + 1;
        }
        if (sb.length() == 0) sb.append('/');
        return sb.append(path.substring(end)).toString();
    }

    /**
     * { "host[:port]", "/path?query" } of a web address, with the scheme and the fragment left
     * out; the path is "/" when the address has none.
     */
    public static String[] splitUrl(String url) {
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int hash = url.indexOf('#', start);
        if (hash != -1) url = url.substring(0, hash);
        int slash = start;
        while (slash < url.length() && "/?".indexOf(url.charAt(slash)) == -1) slash++;
        String path = url.substring(slash);
        if (path.length() == 0 || path.charAt(0) == '?') path = "/" + path;
        return new String[] { url.substring(start, slash), path };
    }
}
