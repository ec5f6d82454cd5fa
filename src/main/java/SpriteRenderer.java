import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with the phone's fonts. Font 0 is the small one, font 1 the larger one.
 */
public final class SpriteRenderer {
    private static final Font[] fonts = new Font[2];
    public static final int[] fontHeights = new int[2];
    public static int fontIndex;
    // Set by drawTextBox when lines were left undrawn below its box.
    public static boolean textNeedsRedraw;

    public static void loadFont(final int index) {
        if (index == 0) fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        else fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontHeights[index] = fonts[index].getHeight();
    }

    public static void selectFont(final int index) {
        fontIndex = index;
    }

    public static int stringWidth(final String text) {
        return fonts[fontIndex].stringWidth(text);
    }

    public static void drawString(final Graphics graphics, final String text, final int x, int y, int anchor) {
        // Graphics.drawString refuses VCENTER, so the middle of the line is put on y here. An
        // anchor with no vertical part means TOP.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeights[fontIndex] >> 1;
            anchor &= Graphics.VCENTER ^ -1;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) anchor |= Graphics.TOP;
        graphics.setFont(fonts[fontIndex]);
        // Text inside the ball is dark; all other text falls on dark buttons or the background.
        graphics.setColor(GameCanvas.drawingText ? 0 : 16777215);
        graphics.drawString(text, x, y, anchor);
    }

    // Word-wraps text into lines no wider than width and draws as many as fit in height
    public static void drawTextBox(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final int anchor) {
        int lineX = x;
        if ((anchor & Graphics.HCENTER) != 0) lineX += width >> 1;
        int lineY = y;
        int lineStart = 0;
        textNeedsRedraw = false;
        while (lineStart < text.length()) {
            // A word wider than the box still takes a line of its own.
            int lineEnd = -1;
            int next = lineStart;
            while (next <= text.length()) {
                int wordEnd = text.indexOf(' ', next);
                if (wordEnd < 0) wordEnd = text.length();
                if (lineEnd >= 0 && stringWidth(text.substring(lineStart, wordEnd)) > width) break;
                lineEnd = wordEnd;
                next = wordEnd + 1;
            }
            if (lineY + fontHeights[fontIndex] > y + height) {
                textNeedsRedraw = true;
                return;
            }
            drawString(graphics, text.substring(lineStart, lineEnd), lineX, lineY, anchor);
            lineY += fontHeights[fontIndex];
            lineStart = next;
        }
    }
}
