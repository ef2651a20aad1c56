/*
 * Posted text is queued as a PostedText on a TaskQueue, and when the task runs, renderText hands
 * its bytes to parseBytes. parseBytes keeps a copy of the bytes, splits them with HtmlTokenizer,
 * and sends plain tokens to the current TextLayout and tag tokens to handleTag. handleTag starts
 * lines, places images, records links and changes font and color through a fixed-size stack that
 * pushFont, pushColor and popState share. The first render replaces the layout and resets
 * scrolling; later renders add to the same layout. Tag and attribute names are read by index from
 * tagNames, which is built when the class loads.
 */
package app.text;

import app.util.HostCallbacks;
import app.util.TaskQueue;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Panel;
import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Formats and displays posted HTML text in a
 * {@link ScrollPanel ScrollPanel}.  Posted text is rendered by a
 * {@link app.util.TaskQueue TaskQueue}.
 *
 * @see FontSet
 * @see ScrollPanel
 * @see HtmlTokenizer
 *
 */
public class HtmlViewer {
  public final String italicTag = "i";
  /**
   * Names taken from tagNames are looked up by index; the literal names are compared as written.
   */
  public final String colorAttr = tagNames[2];
  public final String sizeTag = tagNames[14];
  public final String blankText = "";
  public final String imageTag = tagNames[0];
  public final String imageUrlAttr = tagNames[11];
  public final String widthAttr = tagNames[4];
  public final String heightAttr = tagNames[3];
  public final String strongTag = "strong";
  public final String linkAttr = tagNames[5];
  public final String tableTag = tagNames[6];
  public final String linkTag = tagNames[19];
  public final String strongCloseTag = "strong";
  public final String boldTag = tagNames[9];
  public final String closeTagPrefix = "/";
  public final String fontTag = tagNames[10];
  public final String headingTag = tagNames[7];
  public final String anchorTag = tagNames[17];
  public final String titleTag = tagNames[16];
  private final String formTag = tagNames[20];
  private final String paragraphTag = tagNames[13];
  public final String postPrefix = tagNames[15];
  public final String emptyText = "";
  public final String spaceSeparator = " ";
  private final String delimiters = tagNames[12];
  /**
   * Collects every byte passed to parseBytes, including postPrefix and the message, so getText
   * returns everything rendered so far.
   */
  private ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
  public FontSet fonts;
  private HostCallbacks loader;
  private Container container;
  private ScrollPanel scrollPanel;
  private TaskQueue scheduler = new TaskQueue();
  private HtmlTokenizer tokenizer = new HtmlTokenizer();
  private URL baseUrl;
  /**
   * Capacity of the parallel font and color stacks; a push made while 50 entries are held is
   * ignored.
   */
  private int stackSize = 50;
  private int stackFonts[] = new int[stackSize];
  private Color stackColors[] = new Color[stackSize];
  /**
   * Next free stack slot; 0 means the stack is empty and popState does nothing.
   */
  private int stackTop = 0;
  private int initialWidth;
  public int indent = 0;
  /**
   * Index into the layout's URL list for the link being rendered, or -1 outside a link.
   */
  public int currentLinkIndex = -1;
  /**
   * Set by TextLayout.lineBreak and resetLine.
   */
  public int contentHeight = 0;
  /**
   * When true, TextLayout.appendText never starts a new line for width.
   */
  public boolean noWrap = false;
  /**
   * FontSet index that TextLayout.appendText uses to measure text.
   */
  public int currentFont = 1;
  public Color background = Color.white;
  public Color foreground = Color.black;
  public Color linkColor = Color.blue;
  /**
   * Cleared after the first renderText, so only the first render rebuilds the layout and resets
   * the scroll.
   */
  boolean firstRender = true;
  public static boolean flipFlag = false;
  /**
   * Each entry is passed through xorChars and then xorDecode once, when the class is initialized.
   */
  private static String[] tagNames = {
    xorDecode(xorChars("\0214b")),
    xorDecode(xorChars("W)")),
    xorDecode(xorChars("\0336ipZ")),
    xorDecode(xorChars("\020<lx@\014")),
    xorDecode(xorChars("\0170ak@")),
    xorDecode(xorChars("\020+`y")),
    xorDecode(xorChars("\032+")),
    xorDecode(xorChars("1")),
    xorDecode(xorChars("W8")),
    xorDecode(xorChars("2")),
    xorDecode(xorChars("\0366kk")),
    xorDecode(xorChars("\013+f")),
    xorDecode(xorChars("XP\010\025")),
    xorDecode(xorChars(" ")),
    xorDecode(xorChars("\0130\177z")),
    xorDecode(xorChars("D;w!")),
    xorDecode(xorChars("\0140qsM")),
    xorDecode(xorChars("1")),
    xorDecode(xorChars(";<kkM\012")),
    xorDecode(xorChars("\0240kt")),
    xorDecode(xorChars("\0366wr"))};

  /**
   * fonts must exist before the ScrollPanel is built, because the PageCanvas constructor calls
   * fonts.getFont(0).
   */
  public HtmlViewer(HostCallbacks loader, Container container,
		    Panel panel, int lines) {
    boolean flag = FontSet.enabled;
    this.loader = loader;
    this.container = container;
    fonts = new FontSet();
    this.scrollPanel = new ScrollPanel(this, panel, lines);
    initialWidth = this.scrollPanel.canvas.viewWidth;
    // The panel is added to the container with the constraint string from tagNames[18].
    this.container.add(this.scrollPanel, tagNames[18]);
    this.scrollPanel.canvas.setBackground(background);
    this.scrollPanel.canvas.repaint();
    if (flag)
      flipFlag = !flipFlag;
  }

  /**
   * Delegates to TaskQueue.stop; what happens to queued PostedText tasks depends on TaskQueue.
   */
  public void flushPending() {
    scheduler.stop();
  }

  public void setBase(URL url) {
    baseUrl = url;
  }

  public String getText() {
    return rawBytes.toString();
  }

  public void setCursorType(int type) {
    container.setCursor(new Cursor(type));
  }

  /**
   * Takes the first token between double quotes, so a quoted value such as "a.html" becomes
   * a.html, then resolves it against baseUrl. When load is true it also asks the loader to fetch
   * the text. A MalformedURLException is printed and null is returned.
   */
  URL resolveUrl(String ref, boolean load) {
    if (ref == null)
      return null;
    StringTokenizer tok = new StringTokenizer(ref, "\"");
    String target = tok.nextToken();
    URL url = null;
    try {
      url = new URL(baseUrl, target);
      if (load)
        loader.fetchText(url, false, null);
    } catch (MalformedURLException e) {
      System.out.println(e.toString());
    }
    return url;
  }

  /**
   * Null text is ignored and a null message counts as empty. Rendering happens later, when the
   * TaskQueue runs the PostedText, which also calls the loader's refresh after rendering.
   */
  public void postText(String message, String text) {
    if (text == null)
      return;
    if (message == null)
      message = "";
    String data = new StringBuffer(postPrefix)
      .append(message).append(text).toString();
    scheduler.enqueue(new PostedText(this, data));
  }

  /**
   * The Graphics is clipped and translated the same way as in PageCanvas.paint, so new text lands
   * at the scrolled position. parseBytes disposes of it.
   */
  private void renderText(String text) {
    byte textBytes[] = text.getBytes();
    if (firstRender) {
      // Replaces the TextLayout made by the ScrollPanel constructor, discarding its lines and URL
      // list.
      scrollPanel.recreateLayout();
      scrollPanel.canvas.setScroll(0, 0);
    }
    Graphics g = scrollPanel.canvas.getGraphics();
    scrollPanel.canvas.clipAndTranslate(g);
    parseBytes(g, textBytes);
    if (firstRender)
      scrollPanel.repaint();
    firstRender = false;
  }

  private void parseBytes(Graphics g, byte[] bytes) {
    boolean flag = FontSet.enabled;
    try {
      // ByteArrayOutputStream.write(byte[]) declares IOException, which is swallowed here.
      rawBytes.write(bytes);
    } catch (Exception e) {
    }
    tokenizer.setInput(bytes);
    String token = tokenizer.nextToken();
    boolean joinNext = false;
    if (token != null && flag) {
      scrollPanel.updateScrollbars();
      return;
    }
    while (token != null) {
      if (tokenizer.tagPending) {
        // Tag tokens are lower-cased before matching, so name comparisons ignore case.
        handleTag(token.toLowerCase());
      } else {
        // One pending space becomes a single leading space on the next text token.
        String prefix = tokenizer.spacePending ? spaceSeparator : emptyText;
        if (tokenizer.entityPending && tokenizer.inEscape) {
          joinNext = true;
        } else if (tokenizer.entityPending && !tokenizer.inEscape) {
          prefix = emptyText;
        } else if (joinNext) {
          // the token after an escaped entity gets no leading space
          prefix = emptyText;
          joinNext = false;
        }
        // Blank tokens add nothing to the line, not even their prefix space.
        if (!token.equals(blankText))
          scrollPanel.textLayout.appendText(prefix.concat(token));
      }
      token = tokenizer.nextToken();
    }
    // Finishes the current line so its height and width count, and paints the visible lines before
    // the scrollbars are resized.
    scrollPanel.textLayout.layoutAndPaint(g);
    g.dispose();
    scrollPanel.updateScrollbars();
  }

  public void loadUrl(URL url) {
    loader.fetchText(url, true, null);
  }

  /**
   * The first token of the tag selects the branch. Each branch returns after it has been handled.
   * Unmatched names change nothing.
   */
  public void handleTag(String tag) {
    boolean flag = FontSet.enabled;
    PageCanvas canvas = scrollPanel.canvas;
    TextLayout layout = scrollPanel.textLayout;
    String name = firstToken(tag);
    TextSegment line = layout.currentLine;
    if (name.equals(paragraphTag) || name.equals(tagNames[1])) {
      layout.lineBreak(1);
      if (!flag)
        return;
    }
    if (name.equals(imageTag)) {
      layout.lineBreak(1);
      // lineBreak replaces currentLine, so the new line is fetched again before the image is put
      // on it.
      line = layout.currentLine;
      String src = parseAttr(tag, imageUrlAttr);
      if (src == null)
        return;
      // A missing or non-numeric width or height arrives as -1.
      int width = parseIntAttr(tag, widthAttr);
      int height = parseIntAttr(tag, heightAttr);
      URL imageUrl = resolveUrl(src, false);
      line.loadImage(imageUrl, width, height, scrollPanel);
      line.resetRun();
      if (!flag)
        return;
    }
    if (name.equals(anchorTag)) {
      String ref = parseAttr(tag, linkAttr);
      if (ref != null) {
        // Drops the first and last characters of the value, e.g. "a.html" with quotes becomes
        // a.html.
        ref = ref.substring(1, ref.length() - 1);
        // addUrl resolves the link with load set to true, so the loader is asked to fetch each
        // link target as soon as it is seen.
        currentLinkIndex = layout.addUrl(ref);
        pushColor(currentFont, linkColor);
      }
      line.resetRun();
      if (!flag)
        return;
    }
    if (name.equals(tagNames[8])) {
      // Pops the color pushed for the link and ends link indexing for the following text.
      popState();
      currentLinkIndex = -1;
      line.resetRun();
      if (!flag)
        return;
    }
    if (name.equals(tableTag)) {
      // Starts a new line with no added spacing.
      layout.lineBreak(0);
      if (!flag)
        return;
    }
    if (name.equals(strongTag) || name.equals(boldTag)) {
      pushFont(FontSet.withStyle(currentFont, Font.BOLD));
      line.resetRun();
      if (!flag)
        return;
    }
    if (name.startsWith(closeTagPrefix)) {
      String suffix = name.substring(closeTagPrefix.length());
      // Only these closing names pop state; any other closing tag returns with no effect.
      if (!suffix.equals(fontTag) && !suffix.equals(strongCloseTag)
          && !suffix.equals(italicTag) && !suffix.equals(boldTag)
          && !suffix.equals(headingTag))
        return;
      popState();
      line.resetRun();
      if (!flag)
        return;
    }
    if (name.equals(italicTag)) {
      pushFont(FontSet.withStyle(currentFont, Font.ITALIC));
      line.resetRun();
      if (!flag)
        return;
    }
    if (name.equals(fontTag)) {
      Color color = parseColor(tag, colorAttr);
      int font = currentFont;
      if (color != null) {
        pushColor(font, color);
        if (flag)
          pushFont(font);
      } else {
        // Pushes the unchanged font so that the matching closing tag has an entry to pop.
        pushFont(font);
      }
      line.resetRun();
    }
  }

  /**
   * Stores a null color, so the matching popState restores only the font.
   */
  void pushFont(int f) {
    if (stackTop < stackSize) {
      stackFonts[stackTop] = currentFont;
      stackColors[stackTop] = null;
      ++stackTop;
      currentFont = f;
    }
  }

  /**
   * Saves the current font and foreground before switching both, so popState restores both.
   */
  void pushColor(int f, Color c) {
    if (stackTop < stackSize) {
      stackFonts[stackTop] = currentFont;
      stackColors[stackTop] = foreground;
      ++stackTop;
      currentFont = f;
      foreground = c;
    }
  }

  void popState() {
    if (stackTop > 0) {
      --stackTop;
      currentFont = stackFonts[stackTop];
      // A null slot marks a font-only push. The slot is cleared so a later push that stores only a
      // font cannot leave an old color behind.
      if (stackColors[stackTop] != null) {
        foreground = stackColors[stackTop];
        stackColors[stackTop] = null;
      }
    }
  }

  public final String firstToken(String str) {
    return new StringTokenizer(str, delimiters).nextToken();
  }

  /**
   * The value must start with '#' followed by three two-digit hex parts, e.g. "#ff8000" gives 255,
   * 128, 0. A value that is too short throws StringIndexOutOfBoundsException, which is caught and
   * gives null.
   */
  public final Color parseColor(String tag, String attr) {
    String colorStr = parseAttr(tag, attr);
    if (colorStr == null)
      return null;
    if (colorStr.charAt(0) != '#')
      return null;
    try {
      int r = Integer.valueOf(colorStr.substring(1, 3), 16).intValue();
      int g = Integer.valueOf(colorStr.substring(3, 5), 16).intValue();
      int b = Integer.valueOf(colorStr.substring(5, 7), 16).intValue();
      // Integer.valueOf accepts a part written as "-1", which this check turns into null.
      return r == -1 || g == -1 || b == -1 ? null : new Color(r, g, b);
    } catch (RuntimeException e) {
    }
    return null;
  }

  /**
   * Strips double quotes and parses the first token as a decimal number. It returns -1 for a
   * missing, empty or non-numeric value.
   */
  public final int parseIntAttr(String tag, String attr) {
    String valueStr = parseAttr(tag, attr);
    if (valueStr == null)
      return -1;
    StringTokenizer tok = new StringTokenizer(valueStr, "\"");
    try {
      return tok.countTokens() < 1 ? -1
						: (Integer.valueOf(tok.nextToken()).intValue());
    } catch (NumberFormatException e) {
    }
    return -1;
  }

  /**
   * Matches the first place attr occurs anywhere in the tag, skips attr and the one character
   * after it, and returns the next token split on delimiters. For example, attr at index 4 with
   * length 3 makes the rest start at index 8. Any exception gives null.
   */
  public final String parseAttr(String tag, String attr) {
    try {
      int startPos = tag.indexOf(attr);
      if (startPos < 0)
        return null;
      String rest = tag.substring(startPos + attr.length() + 1);
      return new StringTokenizer(rest, delimiters)
						.nextToken();
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Gives PostedText access to the private renderText.
   */
  static void renderFrom(HtmlViewer viewer, String text) {
    viewer.renderText(text);
  }

  static HostCallbacks getLoader(HtmlViewer viewer) {
    return viewer.loader;
  }

  /**
   * A one-character string gets one extra XOR before xorDecode.
   */
  private static char[] xorChars(String s) {
    char chars[] = s.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 0x28;
    return chars;
  }

  private static String xorDecode(char s[]) {
    // Each character is XORed with a key that repeats every five positions. The result is
    // interned, so == and equals agree on these names.
    for (int i = 0, len = s.length; i < len; ++i) {
      int key;
      switch (i % 5) {
        case 0:
          key = 120;
          break;
        case 1:
          key = 89;
          break;
        case 2:
          key = 5;
          break;
        case 3:
          key = 31;
          break;
        default:
          key = 40;
          break;
      }
      s[i] ^= key;
    }
    return new String(s).intern();
  }
}
