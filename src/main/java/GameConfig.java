/**
 * The race layout. The frame buffer is the menu canvas's size, 240x320; prepare() places the horizon,
 * the scenery layers and the car within it.
 */
public final class GameConfig {
    private static int centerX;
    private static int horizonOffset;
    private static int mountainY;
    private static int treeLineY;
    private static int roadBottom;
    private static int carY;

    /** The road texture's size. */
    public static int trackWidth() {
        return 500;
    }

    public static int trackHeight() {
        return 80;
    }

    public static int viewWidth() {
        return GMIDlet.canvas.getWidth();
    }

    public static int viewHeight() {
        return GMIDlet.canvas.getHeight();
    }

    public static int lapTotal() {
        return 3;
    }

    /** A lap runs the road profile once, 10000 profile units. */
    public static int lapLength() {
        return 10000;
    }

    /**
     * The road texture always lies at y 248 to 328 and the nearest road rows fall 8 to 128 px
     * below horizonOffset, so the horizon sits 8 px above 248. The ground strip starts there, the
     * 60 px mountains (mountainY) and 30 px trees (treeLineY) stand on it, and the car's bottom is
     * 8 px above the view's bottom.
     */
    public static void prepare() {
        GameConfig.centerX = GameConfig.viewWidth() / 2;
        GameConfig.roadBottom = GameConfig.viewHeight() - 72;
        GameConfig.horizonOffset = GameConfig.roadBottom - 8;
        GameConfig.mountainY = GameConfig.roadBottom - 60;
        GameConfig.treeLineY = GameConfig.roadBottom - 30;
        GameConfig.carY = GameConfig.viewHeight() - 8;
    }

    public static int centerX() {
        return GameConfig.centerX;
    }

    public static int horizonOffset() {
        return GameConfig.horizonOffset;
    }

    public static int mountainY() {
        return GameConfig.mountainY;
    }

    public static int treeLineY() {
        return GameConfig.treeLineY;
    }

    public static int roadBottom() {
        return GameConfig.roadBottom;
    }

    public static int carY() {
        return GameConfig.carY;
    }

    public static int drawDepth() {
        return 20;
    }

    public static int segmentCount() {
        return 10;
    }

    /** The offset stored with the start marker. */
    public static int levelCode() {
        return 0;
    }
}
