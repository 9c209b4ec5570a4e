package unnamed;

/** Pixel sizes of the keyword lengths of styles (StyleTable type 16). */
public class TextMetrics  {
    /** 1 auto (0 px), 2 thin (1 px), 3 medium (3 px), 4 thick (5 px). */
    public static int toPixels(int keyword) {
        switch (keyword) {
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 5;
            default:
                return 0;
        }
    }
}
