/*
 * Tests HtmlViewer and its helpers inside one frame. The viewer gets callbacks that record fetched
 * URLs, and the ScrollPanel it adds as the frame's first child exposes the text layout and the
 * canvas. The tests cover entities, tags that set font, colour and link state, attribute parsing
 * and relative URLs. They also render posts through renderFrom to check line breaks, wrapping,
 * scrolling, and drawing inside the margin; the layout test runs on the event thread, and the
 * margin test reads real screen pixels.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util.HostCallbacks;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HtmlViewerTest {

    private final Frame frame = new Frame();
    /**
     * Records the URLs the viewer passes to fetchText; returning null means nothing is posted.
     */
    private final List<URL> fetched = new ArrayList<>();
    private HtmlViewer viewer;
    private ScrollPanel scrollPanel;

    @Before
    public void showViewer() {
        viewer = new HtmlViewer(new HostCallbacks() {
            public void putValue(String key, String value) { }
            public void dispose() { }
            public String readState() { return null; }
            public void refresh() { }
            public void putValueWithType(String key, String value, String type) { }
            public String fetchText(URL url, boolean show, String message) {
                fetched.add(url);
                return null;
            }
        }, frame, new Panel(), 3);
        frame.setSize(300, 200);
        // Relies on the viewer having added its ScrollPanel as the frame's first component.
        scrollPanel = (ScrollPanel) frame.getComponent(0);
    }

    @After
    public void closeViewer() {
        viewer.flushPending();
        frame.dispose();
    }

    private List<String> tokens(String text) {
        // A fresh tokenizer gets the text's bytes and is drained until nextToken returns null.
        HtmlTokenizer tokenizer = new HtmlTokenizer();
        tokenizer.setInput(text.getBytes());
        List<String> tokens = new ArrayList<>();
        for (String token = tokenizer.nextToken(); token != null; token = tokenizer.nextToken()) {
            tokens.add(token);
        }
        return tokens;
    }

    @Test
    public void entitiesStandForTheirText() {
        // Plain spaces between words are not tokens; entities come out as their text, in decimal
        // or hex form, &nbsp; comes out as a space, a bare & comes out as itself, and a tag comes
        // out as its name without brackets.
        assertEquals(List.of("a", "<", "b", ">", "&", " ", "A", "A", "&", "", "x", " ", "b", "&"),
                tokens("a&lt;b &gt; &amp; &nbsp; &#65; &#x41; & &zwj;x &bogus; <b> &"));
    }

    @Test
    public void tagsSetStyleColourAndLinkAndTheirClosersRestoreThem() {
        int plain = viewer.currentFont;
        String[][] styles = {{"b", "/b"}, {"strong", "/strong"}, {"i", "/i"}};
        // b and strong both map to FontSet style 1 and i to style 2, each applied to the plain
        // font; every closer must restore the plain font.
        int[] fonts = {FontSet.withStyle(plain, 1), FontSet.withStyle(plain, 1), FontSet.withStyle(plain, 2)};
        for (int i = 0; i < styles.length; i++) {
            viewer.handleTag(styles[i][0]);
            assertEquals(styles[i][0], fonts[i], viewer.currentFont);
            viewer.handleTag(styles[i][1]);
            assertEquals(plain, viewer.currentFont);
        }
        // A six-digit hex colour sets the foreground, and /font goes back to black.
        viewer.handleTag("font color=#ff0000");
        assertEquals(Color.red, viewer.foreground);
        viewer.handleTag("/font");
        assertEquals(Color.black, viewer.foreground);
        // An href link takes linkColor and index 0 of the layout's URLs, and that same URL is
        // handed to fetchText at once; /a resets the colour to black and the index to -1.
        viewer.handleTag("a href=\"http://localhost/page.html\"");
        assertEquals(viewer.linkColor, viewer.foreground);
        assertEquals(0, viewer.currentLinkIndex);
        assertEquals(List.of(scrollPanel.textLayout.getUrl(0)), fetched);
        viewer.handleTag("/a");
        assertEquals(Color.black, viewer.foreground);
        assertEquals(-1, viewer.currentLinkIndex);
    }

    @Test
    public void aBadColourOrAMissingAttributeChangesNothing() {
        // Named colours and three-digit hex leave the foreground black, and an anchor without href
        // creates no link.
        viewer.handleTag("font color=red");
        viewer.handleTag("font color=#f00");
        assertEquals(Color.black, viewer.foreground);
        viewer.handleTag("a name=top");
        assertEquals(-1, viewer.currentLinkIndex);
        assertEquals(Color.black, viewer.foreground);
        // A missing attribute gives null from parseAttr and -1 from parseIntAttr, as does a value
        // that is not a plain number such as 50%; quotes around a number are accepted.
        assertNull(viewer.parseAttr("img width=20", "src"));
        assertEquals(-1, viewer.parseIntAttr("img src=\"x.gif\"", "height"));
        assertEquals(20, viewer.parseIntAttr("img width=\"20\"", "width"));
        assertEquals(-1, viewer.parseIntAttr("img width=50%", "width"));
    }

    @Test
    public void aRelativeSourceFollowsTheBase() throws Exception {
        viewer.setBase(new URL("http://localhost/dir/"));
        // The quotes are stripped, and the name resolves against the base set just before.
        assertEquals("http://localhost/dir/logo.gif", viewer.resolveUrl("\"logo.gif\"", false).toString());
    }

    // On the event thread, so that no paint comes between the layout and the text.
    @Test
    public void breaksStartLinesLongTextWrapsAndTheScrollBarFollowsTheEnd() throws Exception {
        EventQueue.invokeAndWait(() -> {
            // addNotify and validate give the frame its peers and sizes without showing it, so the
            // canvas has a view size to wrap against.
            frame.addNotify();
            frame.validate();
            HtmlViewer.renderFrom(viewer, viewer.postPrefix + "one two three");
            TextLayout layout = scrollPanel.textLayout;
            // After one single-line post, totalHeight equals one line's height, and last is that
            // line's segment.
            int line = layout.totalHeight;
            TextSegment last = layout.currentLine;
            HtmlViewer.renderFrom(viewer, viewer.postPrefix + "one<br>two");
            // The next post must begin on the line right after the last one, and <br> gives it two
            // lines, for three in all.
            assertTrue("no empty line between posts", last.getNext().getUsed() > 0);
            assertEquals(3 * line, layout.totalHeight);
            HtmlViewer.renderFrom(viewer, viewer.postPrefix + "one<p>two");
            // <p> adds a blank line as well as the break, so three more lines make six.
            assertEquals(6 * line, layout.totalHeight);
            // Three hundred words must wrap within the view width and overflow its height; the
            // scroll value then sits at the end, for example a total of 600 plus 8 minus a view of
            // 150 gives 458.
            HtmlViewer.renderFrom(viewer, viewer.postPrefix + "word ".repeat(300));
            assertTrue(layout.maxWidth <= scrollPanel.canvas.viewWidth);
            assertTrue(layout.totalHeight > scrollPanel.canvas.viewHeight);
            assertEquals(layout.totalHeight + 8 - scrollPanel.canvas.viewHeight, scrollPanel.getVScrollValue());
        });
    }

    @Test
    public void everyPostIsDrawnInsideTheMargin() throws Exception {
        // The frame must be on screen and idle before painting, or the capture sees nothing.
        frame.setVisible(true);
        Robot robot = new Robot();
        robot.waitForIdle();
        int[] redLeft = {Integer.MAX_VALUE};
        EventQueue.invokeAndWait(() -> {
            HtmlViewer.renderFrom(viewer, viewer.postPrefix + "first");
            HtmlViewer.renderFrom(viewer, viewer.postPrefix + "<font color=#ff0000>red</font>");
            // sync flushes the drawing to the screen before the capture, in the same event-thread
            // pass.
            Toolkit.getDefaultToolkit().sync();
            Rectangle area = new Rectangle(scrollPanel.canvas.getLocationOnScreen(), scrollPanel.canvas.getSize());
            BufferedImage screen = robot.createScreenCapture(area);
            for (int x = 0; x < screen.getWidth(); x++) {
                for (int y = 0; y < screen.getHeight(); y++) {
                    if ((screen.getRGB(x, y) & 0xffffff) == 0xff0000) {
                        redLeft[0] = Math.min(redLeft[0], x);
                    }
                }
            }
        });
        // The leftmost red pixel belongs to the second post, which must start at or past
        // PageCanvas.MARGIN and before x 20, as the first post does.
        assertTrue("red drawn from x " + redLeft[0], redLeft[0] >= PageCanvas.MARGIN && redLeft[0] < 20);
    }
}
