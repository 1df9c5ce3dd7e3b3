import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the MIDP system fonts. Flags: 4 right-aligned at x, 8 or 128 centred on x,
 * otherwise left at x; 32 centred on y, 64 bottom at y, otherwise top at y. Flags 2 (body text)
 * and 128 (paragraph) wrap the text on word boundaries at wrapWidth pixels; any other text is a
 * label and stays on one line. Text is red where the caller set red (the focused row of a score
 * table) and white otherwise: the other colours that the callers leave set are those of the boxes
 * behind the text.
 */
public class TextRenderer
{
  public Graphics graphics;

  public int wrapWidth;

  private int startWidth;

  private Font[] fonts;

  public TextRenderer(int width, int fontCount)
  {
    startWidth = width;
    wrapWidth = width;
    fonts = new Font[fontCount];
  }

  // Forgets the chosen fonts and the wrap width, before setArea chooses them again.
  public void reset()
  {
    for (int i = 0; i < fonts.length; i++) {
      fonts[i] = null;
    }
    wrapWidth = startWidth;
  }

  // Gives font slot `font` the system font of the given style that is tallest within `height`
  // pixels, and wraps text at `width`.
  public void setArea(int font, int style, int width, int height)
  {
    int[] sizes = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
    for (int i = 0; i < sizes.length; i++) {
      fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, style, sizes[i]);
      if (fonts[font].getHeight() <= height) {
        break;
      }
    }
    wrapWidth = width;
  }

  // Gives every slot that setArea left empty the default font.
  public void layout()
  {
    for (int i = 0; i < fonts.length; i++) {
      if (fonts[i] == null) {
        fonts[i] = Font.getDefaultFont();
      }
    }
  }

  private Font font(int font)
  {
    if (fonts[font] == null) {
      fonts[font] = Font.getDefaultFont();
    }
    return fonts[font];
  }

  public int lineHeight(int font)
  {
    return font(font).getHeight();
  }

  public int measureWidth(int font, String text)
  {
    return font(font).stringWidth(text);
  }

  // The widest line of text once wrapped at wrapWidth (the last argument is not read).
  public int wrappedWidth(int font, String text, int unused)
  {
    Vector lines = wrap(font, text, wrapWidth);
    int widest = 0;
    for (int i = 0; i < lines.size(); i++) {
      widest = Math.max(widest, measureWidth(font, (String) lines.elementAt(i)));
    }
    return widest;
  }

  public int wrappedHeight(int font, String text)
  {
    return wrap(font, text, wrapWidth).size() * lineHeight(font);
  }

  public void drawText(int font, String text, int x, int y, int flags)
  {
    drawText(graphics, font, text, x, y, flags);
  }

  public void drawText(Graphics g, int font, String text, int x, int y, int flags)
  {
    Vector lines;
    if ((flags & (2 | 128)) == 0) {
      lines = new Vector();
      lines.addElement(text);
    } else {
      lines = wrap(font, text, wrapWidth);
    }
    int h = lineHeight(font);
    if ((flags & 32) != 0) {
      y -= lines.size() * h / 2;
    } else if ((flags & 64) != 0) {
      y -= lines.size() * h;
    }
    int colour = g.getColor();
    if (colour != 0xff0000) {
      g.setColor(0xffffff);
    }
    g.setFont(font(font));
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      int lx = x;
      if ((flags & 4) != 0) {
        lx = x - measureWidth(font, line);
      } else if ((flags & (8 | 128)) != 0) {
        lx = x - measureWidth(font, line) / 2;
      }
      g.drawString(line, lx, y + i * h, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(colour);
  }

  // Splits text into lines no wider than width, breaking at spaces and at '\n'. A word wider
  // than width stands alone on its line.
  private Vector wrap(int font, String text, int width)
  {
    Vector lines = new Vector();
    int start = 0;
    while (start <= text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      String line = "";
      int from = start;
      while (from < end) {
        int space = text.indexOf(' ', from);
        if (space < 0 || space > end) {
          space = end;
        }
        String word = text.substring(from, space);
        String joined = line.length() == 0 ? word : line + " " + word;
        if (line.length() > 0 && measureWidth(font, joined) > width) {
          lines.addElement(line);
          line = word;
        } else {
          line = joined;
        }
        from = space + 1;
      }
      lines.addElement(line);
      start = end + 1;
    }
    return lines;
  }
}
