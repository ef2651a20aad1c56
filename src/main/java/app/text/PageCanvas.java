/*
 * Draws a bevelled border and paints the TextLayout's visible lines inside it, shifted by the
 * scroll offsets and an 8-pixel left margin. Mouse moves and clicks undo that shift to get content
 * coordinates, then hit-test the layout. A click on a link index loads its URL through the viewer.
 * ScrollPanel supplies the offsets through setScroll, and updateSize keeps the view size in step
 * with the component.
 */
package app.text;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;

/**
 * A scrollable canvas that shows part of the content and handles
 * mouse clicks on links.
 *
 * <p><strong>NOTE:</strong>&nbsp; For access by a
 * {@link ScrollPanel ScrollPanel}.
 *
 * @see	ScrollPanel
 * @see HtmlViewer
 *
 */
class PageCanvas extends Canvas {
  private HtmlViewer htmlViewer;
  private ScrollPanel scrollPanel;
  public int viewWidth = 0;
  public int viewHeight = 0;
  private int scrollX;
  public int scrollY;
  /**
   * Used by both clipAndTranslate and the mouse handlers, so drawing and hit-testing stay aligned.
   */
  public static final int MARGIN = 8;

  /**
   * lines is clamped to 1..10 and sets the preferred height, e.g. 4 lines gives 100 + 4 * 25 = 200
   * pixels.
   */
  public PageCanvas(HtmlViewer viewer, ScrollPanel panel, int lines) {
    if (lines < 1)
      lines = 1;
    if (lines > 10)
      lines = 10;
    htmlViewer = viewer;
    scrollPanel = panel;
    setFont(htmlViewer.fonts.getFont(0));
    resize(50, 100 + lines * 25);
  }

  public void setScroll(int x, int y) {
    scrollX = x;
    scrollY = y;
    repaint();
  }

  public boolean mouseMove(Event event, int x, int y) {
    TextLayout layout = scrollPanel.textLayout;
    // Reverses the translation in clipAndTranslate to turn window coordinates into content
    // coordinates.
    int pointX = x + (scrollX - MARGIN);
    int pointY = y + scrollY;
    if (layout.hitTest(pointX, pointY) >= 0) {
      htmlViewer.setCursorType(Cursor.HAND_CURSOR);
      if (!FontSet.enabled)
        return true;
    }
    htmlViewer.setCursorType(Cursor.DEFAULT_CURSOR);
    return true;
  }

  public boolean mouseExit(Event event, int x, int y) {
    htmlViewer.setCursorType(Cursor.DEFAULT_CURSOR);
    return true;
  }

  public boolean mouseDown(Event event, int x, int y) {
    TextLayout layout = scrollPanel.textLayout;
    int offsetX = x + (scrollX - MARGIN);
    int offsetY = y + scrollY;
    // A non-negative result is a URL index. Negative results are TextLayout miss codes and are
    // ignored.
    int hit = layout.hitTest(offsetX, offsetY);
    if (hit >= 0)
      htmlViewer.loadUrl(layout.getUrl(hit));
    return true;
  }

  public void clipAndTranslate(Graphics g) {
    // Clips to the view area just inside the border, starting at MARGIN on the left and 1 pixel
    // from the top.
    g.clipRect(MARGIN, 1, viewWidth, viewHeight - 1);
    g.translate(-scrollX + MARGIN, -scrollY);
  }

  public void updateSize() {
    Dimension size = size();
    // Subtracts 2 from the height for the top and bottom border lines, and 16 from the width for
    // MARGIN on both sides.
    viewHeight = size.height - 2;
    viewWidth = size.width - 16;
  }

  public void paint(Graphics g) {
    boolean flag = FontSet.enabled;
    updateSize();
    Dimension size = size();
    g.setColor(Color.darkGray);
    g.drawLine(0, 0, size.width, 0);
    g.drawLine(0, 0, 0, size.height);
    g.setColor(Color.gray);
    g.drawLine(0, 1, size.width - 2, 1);
    g.drawLine(1, 0, 1, size.height - 2);
    g.setColor(Color.white);
    g.drawLine(size.width - 1, 0, size.width - 1, size.height - 1);
    g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
    // Refreshes the view size before drawing, so visible lines are picked with the current
    // viewHeight.
    clipAndTranslate(g);
    scrollPanel.textLayout.paintLines(g);
    if (HtmlViewer.flipFlag)
      FontSet.enabled = !flag;
  }
}
