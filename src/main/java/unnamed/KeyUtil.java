package unnamed;

import javax.microedition.lcdui.Canvas;

/** Key classification for the key codes AppContext hands on (see AppContext.toKey). */
public class KeyUtil {
    /** The keypad keys: digits 0-9 (48..57), '*' (42) and '#' (35). */
    public static boolean isDigitKey(int key) {
        return (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND;
    }
}
