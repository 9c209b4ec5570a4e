package unnamed;

/** Text classifiers of the menus and the selection. */
public class TextRules {
    /** An address that names a folder (ends with '/'), which has nothing to save. */
    public static boolean isFolder(String url) {
        return url != null && url.endsWith("/");
    }

    /** A number to dial: digits with '+', '-', '(', ')' or spaces, at least one digit. */
    public static boolean isNumeric(String text) {
        if (text == null) return false;
        boolean digit = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') digit = true;
            else if ("+-() ".indexOf(c) < 0) return false;
        }
        return digit;
    }

    /**
     * An address with nothing to show, copy or send: empty, an anchor or an internal or script
     * address.
     */
    public static boolean isSafeUrl(String url) {
        return url == null || url.length() == 0 || url.startsWith("#") || url.startsWith("ext:")
                || url.startsWith("javascript:");
    }

    /** Text without a letter or a digit. */
    public static boolean isSymbolText(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            if (ResourceFetcher.isLetter(text.charAt(i))) return false;
        }
        return true;
    }
}
