/*
 * Runs the applet end to end inside AppletHost against the message server; each test gets a new
 * host and started applet and closes them afterwards. Helpers walk the AWT tree to reach the
 * viewer's container, its drawing canvas and the two buttons, and press a button by dispatching an
 * ActionEvent to it. The tests cover the layout and the icon animation, stop and start, reload,
 * messages from another session and from the server console, ringing, page posts and dispose, and
 * pixel and mouse checks that need a real screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppletTest
{
	private AppletHost host;
	private LSDApplet_1 applet;

	@Before
	public void startApplet() throws Exception
	{
		// Each host is new, but the server process and its message log carry over from earlier
		// tests in the same JVM.
		host = new AppletHost();
		applet = host.start();
	}

	@After
	public void closeApplet()
	{
		host.close();
	}

	private Container viewer()
	{
		// Expects the applet's BorderLayout to hold the viewer's container in CENTER; if that
		// changes, the cast or a null fails here.
		return (Container)((BorderLayout)applet.getLayout()).getLayoutComponent(BorderLayout.CENTER);
	}

	private Canvas canvas()
	{
		// The canvas is the CENTER of that container; the pixel and mouse tests capture and move
		// over it.
		return (Canvas)((BorderLayout)viewer().getLayout()).getLayoutComponent(BorderLayout.CENTER);
	}

	private Button button(int index)
	{
		// Index 0 is the reload button and 1 the mode button, in the order init adds them.
		return (Button)applet.buttonPanel.getComponent(index);
	}

	private void press(Button button)
	{
		// dispatchEvent delivers the ActionEvent straight to the button's listeners on the calling
		// thread, with no real click.
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	private Set<String> framesSeen(long millis) throws InterruptedException
	{
		// Samples the icon panel's image every 20 ms for millis and keeps the distinct names, so a
		// running animation yields several names and a blank icon only one.
		Set<String> frames = new HashSet<>();
		for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			frames.add(host.frameOf(applet.iconPanel));
		return frames;
	}

	@Test
	public void startShowsTheTopPanelAboveTheTextAndSwingsTheIcon() throws Exception
	{
		Container top = applet.buttonPanel.getParent();
		assertSame(top, ((BorderLayout)viewer().getLayout()).getLayoutComponent(BorderLayout.NORTH));
		assertEquals("Reload", button(0).getLabel());
		assertEquals("Stop", button(1).getLabel());
		// The colour panel should show logo.gif, the image parameter, within 10 seconds.
		assertTrue(AppletHost.waitFor(() -> "logo.gif".equals(host.frameOf(LSDApplet_1.getColorPanel(applet))), 10000));
		// All four frames, icon0 to icon3, must appear within 1.5 seconds.
		assertTrue(framesSeen(1500).containsAll(List.of("icon0.gif", "icon1.gif", "icon2.gif", "icon3.gif")));
	}

	@Test
	public void stopBlanksTheIconAndStartBringsItBack() throws Exception
	{
		// Waiting for icon1 first ensures the animation is running before stop is pressed.
		assertTrue(AppletHost.waitFor(() -> "icon1.gif".equals(host.frameOf(applet.iconPanel)), 10000));
		press(button(1));
		assertEquals("Start", button(1).getLabel());
		// After stop the icon should settle on blank.gif within 2 seconds and show nothing else
		// for the next half second.
		assertTrue(AppletHost.waitFor(() -> "blank.gif".equals(host.frameOf(applet.iconPanel)), 2000));
		assertEquals(Set.of("blank.gif"), framesSeen(500));
		press(button(1));
		assertEquals("Stop", button(1).getLabel());
		// After start, icon1 should come back within 1.5 seconds.
		assertTrue(framesSeen(1500).contains("icon1.gif"));
	}

	@Test
	public void reloadAsksTheHostToShowThePageAgain()
	{
		press(button(0));
		// Reload should reach showDocument exactly once, with the document base.
		assertEquals(List.of(applet.getDocumentBase()), host.shown);
	}

	@Test
	public void postsOfAnotherSessionShowInTheTranscript() throws Exception
	{
		// msg carries the URL-encoded packed table |sid|other|type|2|msg|Hello from other|; the
		// server drops the sid pair and stores the rest as a record, which this applet's session
		// gets on its next poll.
		AppletHost.post("sid=other&type=2&msg=%7Csid%7Cother%7Ctype%7C2%7Cmsg%7CHello+from+other%7C");
		assertTrue(AppletHost.waitFor(() -> applet.readState().contains("Hello from other"), 5000));
	}

	@Test
	public void aLineTypedAtTheServerShowsAsANotice() throws Exception
	{
		// A console line reaches the applet as a notice with an empty session, yet it still shows
		// in the transcript.
		AppletHost.notice("Server notice");
		assertTrue(AppletHost.waitFor(() -> applet.readState().contains("Server notice"), 5000));
	}

	@Test
	public void newTextRingsTheIcon() throws Exception
	{
		assertTrue(AppletHost.waitFor(() -> "icon1.gif".equals(host.frameOf(applet.iconPanel)), 10000));
		// The reply to this post brings new text, and plays counts the clip calls that follow.
		applet.putValue("msg", "ring");
		assertTrue(AppletHost.waitFor(() -> host.plays > 0, 5000));
	}

	@Test
	public void thePageCanPostReadTheTranscriptAndDisposeTheApplet() throws Exception
	{
		applet.putValue("msg", "From the page");
		assertTrue(AppletHost.waitFor(() -> applet.readState().contains("From the page"), 5000));
		String log = "";
		// A new session, late, starts at the start of the log; since a notice always comes alone
		// in its own reply, it can take several polls to reach the records.
		for(int i = 0; i < 5; i++)
			log += AppletHost.post("sid=late&type=1&msg=");
		// URLEncoder turns the spaces into +, so the record shows up in the raw replies as
		// From+the+page.
		assertTrue(log, log.contains("From+the+page"));
		applet.dispose();
		assertTrue(applet.closed);
		// After dispose, a further post must not reach the transcript within half a second.
		applet.putValue("msg", "After dispose");
		Thread.sleep(500);
		assertFalse(applet.readState().contains("After dispose"));
	}

	@Test
	public void htmlTextIsDrawnWithItsImagesAndColour() throws Exception
	{
		// The same image appears twice, once plain and once with width and height, followed by red
		// text.
		String logo = "<img src=\"" + AppletHost.base + "logo.gif\"";
		applet.putValue("msg", "<b>Bold</b> " + logo + "> " + logo + " width=9 height=9> <font color=#ff0000>red</font>");
		Robot robot = new Robot();
		assertTrue(AppletHost.waitFor(() -> {
			// Captures the canvas from the screen and passes as soon as any pixel is pure red,
			// which shows that the font colour was drawn.
			BufferedImage screen = robot.createScreenCapture(new Rectangle(canvas().getLocationOnScreen(), canvas().getSize()));
			for(int x = 0; x < screen.getWidth(); x++)
				for(int y = 0; y < screen.getHeight(); y++)
					if((screen.getRGB(x, y) & 0xffffff) == 0xff0000)
						return true;
			return false;
		}, 5000));
	}

	@Test
	public void aClickOnALinkShowsThePageItNames() throws Exception
	{
		// The server answers 404 for a missing page, so openStream throws and fetchText returns
		// null without posting.
		assertNull(applet.fetchText(new URL(AppletHost.base + "missing.html"), true, null));
		applet.putValue("msg", "<a href=\"" + AppletHost.base + "page.html\">the page</a>");
		// An old-style MOUSE_MOVE event sweeps the top-left 100 by 40 pixels until the canvas
		// handles the move and the applet shows a hand cursor; event.x and event.y then stay over
		// the link.
		Event event = new Event(canvas(), Event.MOUSE_MOVE, null);
		assertTrue(AppletHost.waitFor(() -> {
			for(event.y = 0; event.y < 40; event.y++)
				for(event.x = 0; event.x < 100; event.x++)
					if(canvas().mouseMove(event, event.x, event.y) && applet.getCursor().getType() == Cursor.HAND_CURSOR)
						return true;
			return false;
		}, 5000));
		// mouseDown at that spot follows the link, and the text of page.html must then appear in
		// the transcript.
		canvas().mouseDown(event, event.x, event.y);
		assertTrue(AppletHost.waitFor(() -> applet.readState().contains("served beside the applet"), 5000));
	}
}
