import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scrolling text panel of the menu canvas: instructions, about, the global notice and the
 * submission text, and the wrapped lines of the quit prompts.
 */
public final class GameCanvas {
    private GameCanvas2 canvas;
    private BitmapFont font;
    private String[] lines;
    private int firstLine = 0;

    public GameCanvas(GameCanvas2 canvas, BitmapFont font, String text) {
        this.canvas = canvas;
        this.font = font;
        this.lines = this.wrap(text);
    }

    public final String[] wrapLines() {
        return this.lines;
    }

    /**
     * Breaks the text at spaces, and at each '\n', into lines that fit the screen width less one
     * character on either side. A word longer than a line is cut.
     */
    private String[] wrap(String text) {
        int maxChars = this.canvas.getWidth() / this.font.charWidth - 2;
        Vector result = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                ++end;
            }
            String word = text.substring(start, end);
            while (word.length() > maxChars) {
                if (line.length() > 0) {
                    result.addElement(line);
                    line = "";
                }
                result.addElement(word.substring(0, maxChars));
                word = word.substring(maxChars);
            }
            if (word.length() > 0) {
                if (line.length() == 0) {
                    line = word;
                } else if (line.length() + 1 + word.length() > maxChars) {
                    result.addElement(line);
                    line = word;
                } else {
                    line = line + " " + word;
                }
            }
            if (end < text.length() && text.charAt(end) == '\n') {
                result.addElement(line);
                line = "";
            }
            start = end + 1;
        }
        if (line.length() > 0) {
            result.addElement(line);
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }

    /** Draws the lines that fit between the title and the footer, from the first visible one. */
    public final void paint(Graphics g) {
        int top = GameCanvas2.titleY + this.font.lineHeight + 8;
        int rowHeight = this.font.lineHeight + 2;
        int rows = (this.canvas.getScreenHeight() - this.font.getHeight() - top) / rowHeight;
        for (int i = 0; i < rows && this.firstLine + i < this.lines.length; ++i) {
            this.font.draw(g, this.lines[this.firstLine + i], this.font.charWidth, top + rowHeight * i);
        }
    }

    public final void scrollUp() {
        if (this.firstLine > 0) {
            --this.firstLine;
        }
    }

    public final void scrollDown() {
        if (this.firstLine < this.lines.length - 1) {
            ++this.firstLine;
        }
    }
}
