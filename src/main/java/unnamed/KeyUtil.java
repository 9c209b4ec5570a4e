package unnamed;

/** Key classification for the key codes AppContext hands on (see AppContext.toKey). */
public class KeyUtil {
    /** The keypad keys: digits 0-9 (48..57), '*' (42) and '#' (35). */
    public static boolean isDigitKey(int key) {
        return (key >= 48 && key <= 57) || key == 42 || key == 35;
    }
}
