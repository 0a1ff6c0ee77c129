package game.hexagon;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with the phone's system font, in a light colour for the dark screens.
 * Anchors are those of MIDP's Graphics; VCENTER is allowed too.
 */
public final class TextRenderer
{
    public int glyphHeight;
    public int leading = 2;

    private final Font font;
    private final int color;
    private final int altColor;

    public TextRenderer(int size, int color, int altColor)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
        glyphHeight = font.getHeight();
        this.color = color;
        this.altColor = altColor;
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at '\n'.
     *
     * @return per line its start and its length
     */
    public short[][] wrap(char[] text, int width)
    {
        short[][] lines = new short[text.length + 1][];
        int count = 0;
        int start = 0;
        while (start < text.length)
        {
            int end = start;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n'
                    && font.charsWidth(text, start, end - start + 1) <= width)
            {
                if (text[end] == ' ')
                {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length && text[end] != '\n' && lastSpace > start)
            {
                end = lastSpace;
            }
            else if (end == start && text[end] != '\n')
            {
                end++;
            }
            lines[count++] = new short[] {(short) start, (short) (end - start)};
            start = end < text.length && (text[end] == ' ' || text[end] == '\n') ? end + 1 : end;
        }
        short[][] result = new short[count][];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        drawString(g, text.toCharArray(), x, y, anchor);
    }

    /** Draws one line at the point (x, y). */
    public void drawString(Graphics g, char[] text, int x, int y, int anchor)
    {
        g.setFont(font);
        g.setColor(color);
        drawChars(g, text, 0, text.length, x, y, anchor);
    }

    public void drawString(Graphics g, String text, int x, int y, int width, int height, int anchor)
    {
        drawString(g, text.toCharArray(), x, y, width, height, anchor);
    }

    /** Draws text wrapped into the box, placed in it by anchor. */
    public void drawString(Graphics g, char[] text, int x, int y, int width, int height, int anchor)
    {
        short[][] lines = wrap(text, width);
        int textHeight = lines.length * (glyphHeight + leading) - leading;
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y += (height - textHeight) / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y += height - textHeight;
        }
        drawLines(g, text, lines, x, y, width, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM), 0, lines.length);
    }

    /** Draws count lines from first, one under the other, from y down. */
    public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count)
    {
        g.setFont(font);
        g.setColor(color);
        drawLineRange(g, text, lines, x, y, width, anchor, first, count);
    }

    /** Draws lines as drawLines does, in the lighter colour used on the black turn banner. */
    public void drawLinesAlt(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count)
    {
        g.setFont(font);
        g.setColor(altColor);
        drawLineRange(g, text, lines, x, y, width, anchor, first, count);
    }

    private void drawLineRange(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count)
    {
        int lineX = x;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            lineX = x + width / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            lineX = x + width;
        }
        for (int i = first; i < lines.length && i < first + count; i++)
        {
            drawChars(g, text, lines[i][0], lines[i][1], lineX, y, anchor | Graphics.TOP);
            y += glyphHeight + leading;
        }
    }

    private void drawChars(Graphics g, char[] text, int offset, int length, int x, int y, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= font.charsWidth(text, offset, length) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= font.charsWidth(text, offset, length);
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= glyphHeight / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= glyphHeight;
        }
        g.drawChars(text, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
