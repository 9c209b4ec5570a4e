package unnamed;

import java.util.Vector;

/**
 * A theme file, applied from the file manager ("Apply Theme", WebClient.applyTheme). It is UTF-8
 * text, one setting a line; empty lines, lines starting with '#' and lines that are not settings
 * are skipped:
 * <pre>
 * color.N=RRGGBB   palette entry N (Resources.colors), the colour in hex
 * image.N=NAME     share image N: the file NAME in the theme file's folder
 * </pre>
 * images holds { NAME, path, bytes } at N (the share form reads the path and the bytes); null when
 * the theme names no image.
 */
public class Theme {
    public Vector images;

    /**
     * Reads the theme in data, the file at path ("/e/themes/blue.txt"), and sets its colours in the
     * palette at once.
     */
    public static Theme read(byte[] data, String path) {
        Theme theme = new Theme();
        String folder = path.substring(0, path.lastIndexOf('/') + 1);
        String[] lines = StringUtil.split(StringUtil.toText(data), "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            int dot = line.indexOf('.');
            if (line.startsWith("#") || eq == -1 || dot == -1 || dot > eq) continue;
            try {
                String key = line.substring(0, dot);
                int n = Integer.parseInt(line.substring(dot + 1, eq).trim());
                String value = line.substring(eq + 1).trim();
                if (key.equals("color")) {
                    Resources.colors[n] = Integer.parseInt(value, 16);
                } else if (key.equals("image")) {
                    if (theme.images == null) theme.images = new Vector();
                    if (theme.images.size() <= n) theme.images.setSize(n + 1);
                    theme.images.setElementAt(new Object[] { value, folder + value,
                        FileHandle.read(folder + value) }, n);
                }
            } catch (Exception e) {
            }
        }
        return theme;
    }
}
