/**
 * The canvas's size, read by update(). The layout is drawn for a 240-pixel wide screen.
 */
public final class ScreenMetrics {
    public static int width, height;
    public static int centerX, centerY;
    public static final int baseWidth = 240;
    public static int softKeyHeight;

    public static void update() {
        width = LaBolaMagicaMidlet.myGame.getWidth();
        height = LaBolaMagicaMidlet.myGame.getHeight();
        centerX = width >> 1;
        centerY = height >> 1;
    }
}
