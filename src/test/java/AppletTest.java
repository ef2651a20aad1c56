import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.event.ActionEvent;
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
		host = new AppletHost();
		applet = host.start();
	}

	@After
	public void closeApplet()
	{
		host.close();
	}

	private Button button(int index)
	{
		return (Button)applet.buttonPanel.getComponent(index);
	}

	private void press(Button button)
	{
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	private Set<String> framesSeen(long millis) throws InterruptedException
	{
		Set<String> frames = new HashSet<>();
		for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			frames.add(host.frameOf(applet.iconPanel));
		return frames;
	}

	@Test
	public void startShowsTheTopPanelAboveTheTextAndSwingsTheIcon() throws Exception
	{
		Container viewer = (Container)((BorderLayout)applet.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		Container top = applet.buttonPanel.getParent();
		assertSame(top, ((BorderLayout)viewer.getLayout()).getLayoutComponent(BorderLayout.NORTH));
		assertEquals("Reload", button(0).getLabel());
		assertEquals("Stop", button(1).getLabel());
		assertTrue(AppletHost.waitFor(() -> "logo.gif".equals(host.frameOf(LSDApplet_1.getColorPanel(applet))), 10000));
		assertTrue(framesSeen(1500).containsAll(List.of("icon0.gif", "icon1.gif", "icon2.gif", "icon3.gif")));
	}

	@Test
	public void stopBlanksTheIconAndStartBringsItBack() throws Exception
	{
		assertTrue(AppletHost.waitFor(() -> "icon1.gif".equals(host.frameOf(applet.iconPanel)), 10000));
		press(button(1));
		assertEquals("Start", button(1).getLabel());
		assertTrue(AppletHost.waitFor(() -> "blank.gif".equals(host.frameOf(applet.iconPanel)), 2000));
		assertEquals(Set.of("blank.gif"), framesSeen(500));
		press(button(1));
		assertEquals("Stop", button(1).getLabel());
		assertTrue(framesSeen(1500).contains("icon1.gif"));
	}

	@Test
	public void reloadAsksTheHostToShowThePageAgain()
	{
		press(button(0));
		assertEquals(List.of(applet.getDocumentBase()), host.shown);
	}
}
