/*
 * Builds a chain of TextSegment lines as text is appended, starting a new line when a piece would
 * pass the canvas viewWidth. It records the widest line and the lowest bottom for the scrollbars,
 * and keeps the URL list that link indexes refer to. Painting first works out the visible line
 * range from the vertical scroll, and hitTest searches only that range.
 */
package app.text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.net.URL;
import java.util.Vector;

/**
 * Manages {@link TextSegment TextSegment} objects and the current
 * rendering position on the page.
 *
 * <p><strong>NOTE:</strong>&nbsp; For access by a
 * {@link ScrollPanel ScrollPanel}.
 *
 * @see HtmlViewer
 * @see ScrollPanel
 *
 */
class TextLayout {
  private HtmlViewer host;
  private ScrollPanel scrollPanel;
  private PageCanvas canvas;
  private Vector urls = new Vector();
  public TextSegment currentLine;
  private TextSegment firstLine = null;
  private TextSegment lastLine = null;
  private TextSegment visibleStart = null;
  private TextSegment visibleEnd = null;
  public int maxWidth = 0;
  public int totalHeight = 0;
  /**
   * Miss codes are negative so that they cannot be confused with URL indexes.
   */
  public static final int MISS_NONE = -3;
  public static final int MISS_BELOW = -2;
  public static final int MISS_ABOVE = -1;

  public TextLayout(HtmlViewer viewer, ScrollPanel panel) {
    host = viewer;
    scrollPanel = panel;
    canvas = scrollPanel.canvas;
    currentLine = newLine();
  }

  /**
   * Uses the range from the last paintLines, and only lines whose vertical span contains y are
   * asked for a hit.
   */
  public int hitTest(int x, int y) {
    int hit = MISS_NONE;
    for (TextSegment line = visibleStart;
         line != null && line != visibleEnd; line = line.getNext()) {
      if (y >= line.getTop() && y < line.getBottom())
        hit = line.findRun(x, y);
      if (hit != MISS_NONE)
        break;
      if (FontSet.enabled)
        break;
    }
    return hit;
  }

  /**
   * Each call adds a new entry, even for a duplicate ref, and returns its index. An unresolvable
   * ref returns -1 and adds nothing.
   */
  public int addUrl(String ref) {
    URL url = host.resolveUrl(ref, true);
    if (url != null)
      urls.addElement(url);
    return url != null ? urls.size() - 1 : -1;
  }

  public URL getUrl(int index) {
    if (index < 0 || index >= urls.size())
      return null;
    return (URL) urls.elementAt(index);
  }

  /**
   * Start is the first line whose bottom is at or below startY. End, which is excluded, is the
   * first later line whose top is at or below endY, or null. For example, lines at 0-20, 20-40 and
   * 40-60 with startY 25 and endY 45 start at the second line and run to the end.
   */
  public void setVisibleRange(int startY, int endY) {
    boolean flag = FontSet.enabled;
    TextSegment line = firstLine;
    int value = 0;
    int threshold = 0;
    boolean comparing;
    // skip lines that end above startY
    while (true) {
      if (line != null) {
        value = line.getBottom();
        threshold = startY;
        if (flag) {
          comparing = true;
          break;
        }
        if (value < threshold) {
          line = line.getNext();
          continue;
        }
      }
      visibleStart = line;
      comparing = false;
      break;
    }
    // then skip lines that start above endY
    while (true) {
      if (comparing) {
        if (value < threshold) {
          line = line.getNext();
          if (!flag) {
            comparing = false;
            continue;
          }
        }
      } else if (line != null) {
        value = line.getTop();
        threshold = endY;
        comparing = true;
        continue;
      }
      break;
    }
    visibleEnd = line;
  }

  public void paintLines(Graphics g) {
    // The visible range runs from the vertical scroll value down one viewHeight.
    setVisibleRange(scrollPanel.getVScrollValue(),
                    scrollPanel.getVScrollValue() + canvas.viewHeight);
    TextSegment line = visibleStart;
    do {
      if (line == visibleEnd)
        break;
      if (line == null)
        break;
      line.paint(g, host.fonts);
      line = line.getNext();
    } while (!FontSet.enabled);
  }

  public void layoutAndPaint(Graphics g) {
    finishLine();
    paintLines(g);
  }

  public void appendText(String text) {
    if (text == null)
      return;
    Font font = host.fonts.getFont(host.currentFont);
    FontMetrics fm = canvas.getFontMetrics(font);
    boolean full = currentLine.isFull();
    int textWidth = fm.stringWidth(text);
    int available = canvas.viewWidth - currentLine.getUsed();
    // Wraps before appending when the piece would pass the width left, e.g. viewWidth 300, 250
    // used and a 60-wide piece. A piece wider than a whole line is still appended to the new line.
    if (!host.noWrap && !full && textWidth > available)
      resetLine();
    currentLine.append(text, textWidth, fm.getHeight());
  }

  private TextSegment newLine() {
    // Each new line is linked after lastLine, so the chain keeps the order of input.
    TextSegment line = new TextSegment(host);
    if (firstLine == null) {
      firstLine = line;
      lastLine = line;
      if (!FontSet.enabled)
        return line;
    }
    lastLine.setNext(line);
    lastLine = line;
    return line;
  }

  /**
   * Adds spacing of height times the current font's line height, but only once content exists.
   * contentHeight moves when the finished line added height or the spacing is larger than the
   * current gap, e.g. totalHeight 120 and font height 15 give 135.
   */
  public void lineBreak(int height) {
    int prevHeight = totalHeight;
    finishLine();
    int diff = 0;
    if (totalHeight > 0) {
      Font font = host.fonts.getFont(host.currentFont);
      FontMetrics fm = canvas.getFontMetrics(font);
      diff = height * fm.getHeight();
      if (FontSet.enabled)
        diff = 0;
    }
    if ((totalHeight != prevHeight) || diff > host.contentHeight - totalHeight)
      host.contentHeight = totalHeight + diff;
    currentLine = newLine();
  }

  /**
   * Wraps without extra spacing; contentHeight becomes the bottom of the finished content.
   */
  public void resetLine() {
    finishLine();
    host.contentHeight = totalHeight;
    currentLine = newLine();
  }

  /**
   * Lines for which isFull is true add nothing to maxWidth or totalHeight.
   */
  public void finishLine() {
    if (!currentLine.isFull()) {
      if (currentLine.getUsed() > maxWidth)
        maxWidth = currentLine.getUsed();
      if (currentLine.getBottom() > totalHeight)
        totalHeight = currentLine.getBottom();
    }
  }

}
