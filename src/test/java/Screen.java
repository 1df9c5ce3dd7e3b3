/*
 * Stands in for the MIDP Graphics so that tests can inspect a painted frame. drawString stores
 * each string in texts and, at the same index, its x, y and the colour then set in places.
 * drawImage stores only the position. Colour and font are kept so that code reading them back gets
 * what it set. The rectangle, line, arc and clip calls do nothing.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: the Graphics a frame is painted into. It keeps the strings drawn, with their
 * position and colour, and where images were drawn, and draws nothing.
 */
public class Screen extends Graphics
{
  public final List<String> texts = new ArrayList<String>();
  /**
   * Index i matches texts index i, so a string's colour is places.get(texts.indexOf(s))[2].
   */
  public final List<int[]> places = new ArrayList<int[]>();
  // Where each image was drawn.
  public final List<int[]> images = new ArrayList<int[]>();
  private int colour;
  private Font font = Font.getDefaultFont();

  public void drawString(String text, int x, int y, int anchor)
  {
    texts.add(text);
    places.add(new int[] { x, y, colour });
  }

  public boolean shows(String text)
  {
    // Matches whole strings only, so a word inside a longer string is not found.
    return texts.contains(text);
  }

  public void setColor(int colour)
  {
    this.colour = colour;
  }

  public void setColor(int red, int green, int blue)
  {
    // Packs the channels as 0xRRGGBB, so (255, 156, 70) gives 0xFF9C46 as the one-argument
    // setColor would.
    colour = red << 16 | green << 8 | blue;
  }

  public int getColor()
  {
    return colour;
  }

  public void setFont(Font font)
  {
    this.font = font;
  }

  public Font getFont()
  {
    return font;
  }

  public void setClip(int x, int y, int width, int height)
  {
  }

  public void fillRect(int x, int y, int width, int height)
  {
  }

  public void drawRect(int x, int y, int width, int height)
  {
  }

  public void drawLine(int x1, int y1, int x2, int y2)
  {
  }

  public void drawImage(Image image, int x, int y, int anchor)
  {
    // Only the position is kept, and the anchor is ignored.
    images.add(new int[] { x, y });
  }

  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
  }

  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
  {
  }
}
