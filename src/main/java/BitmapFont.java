import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-width font read from a sheet of glyph cells, 16 cells to a row. Each character's cell
 * is shown by clip and offset, as GameCanvas2.drawClippedImage does.
 */
public final class BitmapFont {
    // Every font of the game shares one cell width, so the static textWidth can measure any text.
    private static int cellWidth = 6;
    public int charWidth;
    public int lineHeight;
    public int height;
    private String chars;
    private Image sheet;

    /**
     * chars lists the characters in sheet order; null means the printable ASCII run from '!' to
     * '~'. A character that the sheet lacks, such as the space, only moves the pen on.
     */
    public BitmapFont(int charWidth, int lineHeight, String chars, Image sheet) {
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        this.height = lineHeight;
        this.chars = chars;
        this.sheet = sheet;
        BitmapFont.cellWidth = charWidth;
    }

    public final int getHeight() {
        return this.height;
    }

    public static int textWidth(String text) {
        return text.length() * BitmapFont.cellWidth;
    }

    /**
     * Draws each glyph cell at its place, then restores the clip that drawClippedImage leaves
     * narrowed.
     */
    public final void draw(Graphics g, String text, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int columns = this.sheet.getWidth() / this.charWidth;
        int cells = columns * (this.sheet.getHeight() / this.lineHeight);
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            int cell = this.chars == null ? c - '!' : this.chars.indexOf(c);
            if (cell >= 0 && cell < cells) {
                GameCanvas2.drawClippedImage(g, this.sheet, x + i * this.charWidth, y, this.charWidth, this.lineHeight,
                        cell % columns * this.charWidth, cell / columns * this.lineHeight);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
