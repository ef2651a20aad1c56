package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util.HostCallbacks;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Panel;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HtmlViewerTest {

    private final Frame frame = new Frame();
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
        frame.setVisible(true);
        frame.validate();
        scrollPanel = (ScrollPanel) frame.getComponent(0);
    }

    @After
    public void closeViewer() {
        viewer.flushPending();
        frame.dispose();
    }

    private List<String> tokens(String text) {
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
        assertEquals(List.of("a", "<", "b", ">", "&", " ", "A", "&", "", "x", " ", "b"),
                tokens("a&lt;b &gt; &amp; &nbsp; &#65; & &zwj;x &bogus; <b>"));
    }

    @Test
    public void tagsSetStyleColourAndLinkAndTheirClosersRestoreThem() {
        int plain = viewer.currentFont;
        String[][] styles = {{"b", "/b"}, {"strong", "/strong"}, {"i", "/i"}};
        int[] fonts = {FontSet.withStyle(plain, 1), FontSet.withStyle(plain, 1), FontSet.withStyle(plain, 2)};
        for (int i = 0; i < styles.length; i++) {
            viewer.handleTag(styles[i][0]);
            assertEquals(styles[i][0], fonts[i], viewer.currentFont);
            viewer.handleTag(styles[i][1]);
            assertEquals(plain, viewer.currentFont);
        }
        viewer.handleTag("font color=#ff0000");
        assertEquals(Color.red, viewer.foreground);
        viewer.handleTag("/font");
        assertEquals(Color.black, viewer.foreground);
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
        viewer.handleTag("font color=red");
        assertEquals(Color.black, viewer.foreground);
        viewer.handleTag("a name=top");
        assertEquals(-1, viewer.currentLinkIndex);
        assertEquals(Color.black, viewer.foreground);
        assertNull(viewer.parseAttr("img width=20", "src"));
        assertEquals(-1, viewer.parseIntAttr("img src=\"x.gif\"", "height"));
        assertEquals(20, viewer.parseIntAttr("img width=\"20\"", "width"));
    }

    @Test
    public void breaksStartLinesLongTextWrapsAndTheScrollBarFollowsTheEnd() {
        HtmlViewer.renderFrom(viewer, viewer.postPrefix + "one<br>two");
        int lines = scrollPanel.textLayout.totalHeight;
        HtmlViewer.renderFrom(viewer, viewer.postPrefix + "one<br>two");
        int brHeight = scrollPanel.textLayout.totalHeight - lines;
        lines = scrollPanel.textLayout.totalHeight;
        HtmlViewer.renderFrom(viewer, viewer.postPrefix + "one<p>two");
        assertTrue(scrollPanel.textLayout.totalHeight - lines > brHeight);
        HtmlViewer.renderFrom(viewer, viewer.postPrefix + "word ".repeat(300));
        assertTrue(scrollPanel.textLayout.maxWidth <= scrollPanel.canvas.viewWidth);
        assertTrue(scrollPanel.textLayout.totalHeight > scrollPanel.canvas.viewHeight);
        assertEquals(scrollPanel.textLayout.totalHeight + 8 - scrollPanel.canvas.viewHeight,
                scrollPanel.getVScrollValue());
    }
}
