/*
 * Shows a transcript of server messages and polls for new ones. init builds a top strip (a tinted
 * colour panel, the icon panel, and reload and mode buttons), hands it to the HtmlViewer, and
 * connects the HttpQueryClient to the url parameter resolved against the code base. start clears
 * closed and starts an image loader thread and the poll thread, and run polls every two seconds
 * until stop or dispose sets closed. Polls and page posts both pass through the synchronized
 * showRecords, which sends a parameter table and posts the message of each returned record to the
 * viewer.
 */
import app.net.HttpQueryClient;
import app.net.RequestBuilder;
import app.text.HtmlViewer;
import app.util.AppConstants;
import app.util.HostCallbacks;
import app.util.ImagePanel;
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Shows a live HTML transcript of the messages that its server hands out,
 * and rings its icon when new text arrives.
 */
public class LSDApplet_1 extends Applet implements HostCallbacks, AppConstants, Runnable
{
	static boolean testMode;
	Panel buttonPanel;
	ImagePanel iconPanel;
	private ImagePanel colorPanel;
	/**
	 * Set by stop and dispose and cleared by start; run checks it between polls, and toggleMode
	 * reads it to choose between starting and stopping.
	 */
	boolean closed;
	int beepCountdown;
	AudioClip beepClip;
	private HtmlViewer viewer;
	private HttpQueryClient client = new HttpQueryClient();

	public void init()
	{
		setLayout(new BorderLayout());
		Panel top = new Panel(new GridLayout(1, 3));
		colorPanel = new ImagePanel();
		// Color.decode needs a number such as #336699, so a missing or malformed color parameter
		// throws here and init goes no further.
		colorPanel.setTint(Color.decode(getParameter(PARAM_COLOR)));
		iconPanel = new ImagePanel();
		buttonPanel = new Panel();
		Button reloadButton = new Button(LABEL_RELOAD);
		reloadButton.addActionListener(new ReloadButtonListener(this));
		Button modeButton = new Button(LABEL_STOP);
		modeButton.addActionListener(new ModeButtonListener(this));
		buttonPanel.add(reloadButton);
		buttonPanel.add(modeButton);
		top.add(colorPanel);
		top.add(iconPanel);
		top.add(buttonPanel);
		// The top strip goes to the viewer, not to the applet's own layout; the tests find it in
		// the NORTH slot of the viewer's BorderLayout.
		viewer = new HtmlViewer(this, this, top, 5);

		try
		{
			// A relative value such as messages resolves to the code base plus messages; a
			// malformed URL only prints a stack trace, and connect is skipped.
			client.connect(this, new URL(getCodeBase(), getParameter(PARAM_URL)));
		}
		catch(MalformedURLException ex)
		{
			ex.printStackTrace();
		}
	}

	public void start()
	{
		closed = false;
		// Every start, including a restart from toggleMode, creates a new loader thread and a new
		// poll thread.
		new Thread(new ImageLoaderTask(this, this, getParameter(PARAM_IMAGE))).start();
		new Thread(this).start();
	}

	public void stop()
	{
		closed = true;
	}

	public void destroy()
	{
		dispose();
	}

	// The poll thread: asks the server for new records every two seconds.
	public void run()
	{
		while(!closed)
		{
			// Each pass sends a poll table (session id plus POLL_TYPE) and shows any records that
			// come back.
			showRecords(RequestBuilder.buildPollParams());

			try
			{
				Thread.sleep(2000);
			}
			catch(InterruptedException ex)
			{
				// An interrupt ends the thread at once, without waiting for closed.
				return;
			}
		}
	}

	/**
	 * Static accessor for the private colour panel; the tests use it to check which image that
	 * panel shows.
	 */
	static ImagePanel getColorPanel(LSDApplet_1 applet)
	{
		return applet.colorPanel;
	}

	void reloadPage(ActionEvent event)
	{
		// Asks the context to show this page's own document base again; the test host only records
		// the URL.
		getAppletContext().showDocument(getDocumentBase());
	}

	void toggleMode(ActionEvent event)
	{
		// The event source must be a Button, because its label is switched to offer the opposite
		// action next.
		Button button = (Button)event.getSource();

		if(closed)
		{
			start();
			button.setLabel(LABEL_STOP);
		}
		else
		{
			stop();
			button.setLabel(LABEL_START);
		}
	}

	/**
	 * Synchronized so the poll thread and page posts never query the shared client at the same
	 * time; queryTable returning null means there is nothing new.
	 */
	private synchronized void showRecords(Hashtable params)
	{
		try
		{
			// Each record is a Hashtable whose MESSAGE_KEY entry is posted with a null message
			// argument; an IOException leaves the transcript as it was.
			Vector records = client.queryTable(params);

			for(int i = 0; records != null && i < records.size(); i++)
				viewer.postText(null, (String)((Hashtable)records.elementAt(i)).get(MESSAGE_KEY));
		}
		catch(IOException ex)
		{
		}
	}

	public void putValue(String key, String value)
	{
		putValueWithType(key, value, RequestBuilder.POST_TYPE);
	}

	/**
	 * The reply to a post is shown the same way as a poll reply, so records waiting since the last
	 * poll appear at once.
	 */
	public void putValueWithType(String key, String value, String type)
	{
		Hashtable params = RequestBuilder.buildParams(type);
		// The key goes in after the session and type entries, so a key of sid or type would
		// replace them.
		params.put(key, value);
		showRecords(params);
	}

	public String readState()
	{
		return viewer.getText();
	}

	public void refresh()
	{
		repaint();
		beepCountdown = DELAY_LIMIT;
	}

	/**
	 * Reached through destroy and through HostCallbacks; closed ends the poll loop, then the
	 * viewer and client are released.
	 */
	public void dispose()
	{
		closed = true;
		viewer.flushPending();
		client.closeStreams();
	}

	// Reads the document at url; shows its text in the transcript when asked to.
	public String fetchText(URL url, boolean show, String message)
	{
		// try-with-resources closes the stream whether the read works or not; any failure,
		// including a missing document, returns null and posts nothing.
		try(InputStream input = url.openStream())
		{
			// The bytes are decoded with the platform default charset.
			String text = new String(input.readAllBytes());

			if(show)
				viewer.postText(message, text);

			return text;
		}
		catch(Exception ex)
		{
			return null;
		}
	}
}
