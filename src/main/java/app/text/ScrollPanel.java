/*
 * Lays out the owner's panel, both scrollbars and the PageCanvas with a BorderLayout, using
 * constraint strings from the labels table. It owns the current TextLayout, which HtmlViewer can
 * replace through recreateLayout. Scroll events copy both bar values to the canvas.
 * updateScrollbars sizes the bars from the layout's extent and then moves the vertical bar to its
 * maximum, so each update shows the end of the content.
 */
package app.text;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Panel;
import java.awt.Scrollbar;

/**
 * A Panel object with a Scrollbar object for horizontal scrolling and
 * another Scrollbar for vertical scrolling.  In addition to the
 * scrollbars, the ScrollPanel holds the page canvas and a Panel
 * passed in by its owner.
 * This Panel also sets up the TextLayout object to handle any layout
 * functions.
 *
 * <p><strong>NOTE:</strong>&nbsp; For access by an
 * {@link HtmlViewer HtmlViewer}.
 *
 * @see PageCanvas
 * @see TextLayout
 * @see HtmlViewer
 *
 */
class ScrollPanel extends Panel {
  private Scrollbar hBar = new Scrollbar(Scrollbar.HORIZONTAL);
  private Scrollbar vBar = new Scrollbar(Scrollbar.VERTICAL);
  private HtmlViewer host;
  public PageCanvas canvas;
  public TextLayout textLayout;
  private Panel container;
  /**
   * Cleared in the constructor when the system property named by labels[4] equals labels[5]. It
   * chooses how updateScrollbars sets the bar maximums.
   */
  private boolean fullRedraw = true;
  private static String[] labels = {
    xorDecode(toXorChars("BK{\034\011")),
    xorDecode(toXorChars("_K|\034\011")),
    xorDecode(toXorChars("IEz\034")),
    xorDecode(toXorChars("OAg\034\004~")),
    xorDecode(toXorChars("fE\177\011OzA{\033\010cJ")),
    xorDecode(toXorChars("=\0129FS"))};

  public ScrollPanel(HtmlViewer viewer, Panel panel, int lines) {
    host = viewer;
    container = panel;
    container.repaint();
    BorderLayout layout = new BorderLayout();
    setLayout(layout);
    layout.setHgap(2);
    layout.setVgap(2);
    // The canvas must exist before addComponents adds it and before TextLayout is built, since the
    // TextLayout constructor reads this panel's canvas.
    canvas = new PageCanvas(host, this, lines);
    addComponents();
    textLayout = new TextLayout(host, this);
    if (System.getProperty(labels[4]).equals(labels[5]))
      fullRedraw = false;
  }

  public void recreateLayout() {
    textLayout = new TextLayout(host, this);
  }

  public void addComponents() {
    add(labels[0], container);
    add(labels[2], vBar);
    add(labels[1], hBar);
    add(labels[3], canvas);
    validate();
  }

  public void doLayout() {
    super.doLayout();
    // Refreshes the canvas view size after every layout pass, so wrapping and bar sizes use
    // current dimensions.
    canvas.updateSize();
  }

  public boolean handleEvent(Event event) {
    if (event.id == Event.SCROLL_ABSOLUTE || event.id == Event.SCROLL_LINE_DOWN
        || event.id == Event.SCROLL_LINE_UP || event.id == Event.SCROLL_PAGE_DOWN
        || event.id == Event.SCROLL_PAGE_UP || event.id == 1005
        || event.id == 1004 || event.id == 1006
        || event.id == 1007) {
      // Any of these events copies both bar values, whichever bar sent it.
      canvas.setScroll(getHScrollValue(), getVScrollValue());
      return true;
    }
    return super.handleEvent(event);
  }

  public final int getHScrollValue() {
    return hBar.getValue();
  }

  public final int getVScrollValue() {
    return vBar.getValue();
  }

  public void updateScrollbars() {
    int scrollX = getHScrollValue();
    int scrollY = getVScrollValue();
    // Adds 8 pixels below the content and never lets the range fall below the view, e.g.
    // totalHeight 100 with viewHeight 300 gives 300.
    int height = textLayout.totalHeight + 8;
    if (height < canvas.viewHeight)
      height = canvas.viewHeight;
    if (fullRedraw) {
      // Uses the whole content height as the maximum. The other branch subtracts the visible
      // amount, e.g. height 500 and viewHeight 300 gives 200.
      vBar.setValues(scrollY, canvas.viewHeight, 0, height);
      hBar.setValues(scrollX, canvas.viewWidth, 0, textLayout.maxWidth);
      if (FontSet.enabled) {
        vBar.setValues(scrollY, canvas.viewHeight, 0,
                       height - canvas.viewHeight);
        hBar.setValues(scrollX, canvas.viewWidth, 0,
                       textLayout.maxWidth - canvas.viewWidth);
      }
    } else {
      vBar.setValues(scrollY, canvas.viewHeight, 0,
                     height - canvas.viewHeight);
      hBar.setValues(scrollX, canvas.viewWidth, 0,
                     textLayout.maxWidth - canvas.viewWidth);
    }
    hBar.setPageIncrement(canvas.viewWidth);
    vBar.setPageIncrement(canvas.viewHeight);
    // Scrolls to the end of the content after every update.
    vBar.setValue(vBar.getMaximum());
    // Reads the values back from the bars, so the canvas gets them as the bars hold them after
    // setValues.
    canvas.setScroll(hBar.getValue(), vBar.getValue());
    canvas.repaint();
  }

  private static char[] toXorChars(String s) {
    char chars[] = s.toCharArray();
    // A one-character string gets one extra XOR before xorDecode.
    if (chars.length < 2)
      chars[0] ^= 0x61;
    return chars;
  }

  private static String xorDecode(char chars[]) {
    // Each character is XORed with a key that repeats every five positions. The result is
    // interned.
    for (int i = 0, len = chars.length; i < len; ++i) {
      int key;
      switch (i % 5) {
        case 0:
          key = 12;
          break;
        case 1:
          key = 36;
          break;
        case 2:
          key = 9;
          break;
        case 3:
          key = 104;
          break;
        default:
          key = 97;
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }

}
