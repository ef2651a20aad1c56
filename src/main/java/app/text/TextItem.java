/*
 * One drawable element on a page line: accumulated text, an image, or a marker state. Items chain
 * through next. draw places the item at a given x, y with line height h, underlines linked text
 * and outlines linked images. findHit reports the link index for linked items.
 */
package app.text;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * An object that represents an item of text, an image, or a marker
 * in an HTML page.
 *
 * @see TextSegment
 * @see HtmlViewer
 *
 */
class TextItem {
  public int width = 0;
  private int fontIndex;
  /**
   * 0 for text or images; STYLE_PLAIN or STYLE_BULLET makes the item a marker.
   */
  private int state = 0;
  private Color color;
  private StringBuffer text = null;
  private Image image = null;
  private String anchor = null;
  /**
   * Index into TextLayout's URL list, or -1 when the item is not a link.
   */
  private int linkIndex;
  private ImageObserver observer;
  private TextItem next = null;
  public static int STYLE_PLAIN = 1;
  public static int STYLE_BULLET = 2;

  public TextItem(int font, Color color, int link) {
    fontIndex = font;
    linkIndex = link;
    this.color = color;
  }

  /**
   * Clears any link, so marker items never report a link hit.
   */
  public void setStyle(int s, int w, Color c) {
    linkIndex = -1;
    color = c;
    width = w;
    state = s;
  }

  public void setImage(Image img, int w, ImageObserver obs) {
    state = 0;
    width = w;
    image = img;
    observer = obs;
  }

  /**
   * Width grows by the measured width of each piece, so width matches the whole joined string.
   */
  public void appendText(String t, int w) {
    if (text == null)
      text = new StringBuffer();
    text.append(t);
    width += w;
  }

  /**
   * Ignores x and y. Linked items return their index, markers and items without text return
   * MISS_NONE, and plain text returns -1.
   */
  public int findHit(int x, int y) {
    if (linkIndex >= 0)
      return linkIndex;
    if (state != 0 || text == null)
      return TextLayout.MISS_NONE;
    return -1;
  }

  public void draw(Graphics g, FontSet fs, int x, int y, int h) {
    boolean flag = FontSet.enabled;
    if (image != null) {
      // Lines the image's bottom up with the line bottom, y + h.
      y = (y + h) - image.getHeight(null);
      g.drawImage(image, x, y, observer);
      if (linkIndex < 0)
        return;
      g.setColor(color);
      // Two nested rectangles draw a two-pixel border around a linked image.
      g.drawRect(x - 1, y - 1, width + 2, h + 2);
      g.drawRect(x, y, width, h);
      if (!flag)
        return;
    }
    if (state > 0) {
      if (state != STYLE_BULLET)
        return;
      g.setColor(color);
      int size = 8;
      // Draws an 8-pixel circle whose left edge is 24 pixels left of the item's right edge, e.g. x
      // 10 and width 40 puts it at 26. Its bottom sits 2 pixels above the line bottom.
      g.fillArc((x + width) - size * 3,
                (y + h) - size - 2, size, size, 0, 360);
      if (!flag)
        return;
    }
    if (text != null) {
      Font font = fs.getFont(fontIndex);
      // A reference check avoids setting the Graphics font when it is already the same object.
      if (font != g.getFont())
        g.setFont(font);
      g.setColor(color);
      g.drawString(text.toString(), x, y + h);
      if (linkIndex >= 0)
        g.drawLine(x + 1, y + h + 1, x + width, y + h + 1);
    }
  }

  public TextItem getNext() {
    return next;
  }

  public void setNext(TextItem item) {
    next = item;
  }
}
