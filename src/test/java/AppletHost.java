/*
 * Hosts LSDApplet_1 for the tests as both its stub and its context: it places the applet in an AWT
 * frame and answers getParameter from params. startServer runs stubs/MessageServer.java once per
 * JVM on a free port, serving src/main/webapp, and sets base, which getCodeBase, the default
 * parameters and post all build on. getImage records each image's file name so frameOf can tell
 * which frame an ImagePanel shows; getAudioClip counts plays, and showDocument records URLs
 * instead of opening them. start calls init then start, and close calls stop then destroy.
 */
import app.util.ImagePanel;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/*
 * The tests' host: the applet's stub and context in a frame, with the
 * stand-in server from stubs/ running as a process on a free port.
 */
class AppletHost implements AppletStub, AppletContext
{
	/**
	 * One process shared by every host in the JVM; it stays null until startServer runs.
	 */
	static Process server;
	static String base;
	final Map<String, String> params = new HashMap<>();
	/**
	 * Maps each Image handed out by getImage to the file name of its URL; getImage and frameOf
	 * both lock this host around it.
	 */
	final Map<Image, String> images = new HashMap<>();
	final List<URL> shown = new ArrayList<>();
	/**
	 * Incremented by play on any clip that getAudioClip returned.
	 */
	int plays;
	final LSDApplet_1 applet = new LSDApplet_1();
	private final Frame frame = new Frame();

	static synchronized void startServer() throws Exception
	{
		if(server != null)
			return;
		int port;
		// Binding port 0 picks a free port; closing the socket at once leaves the port free for
		// the server to take.
		try(ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		base = "http://localhost:" + port + "/";
		// Runs the server as a single-file source program with this JVM's java binary; output goes
		// to target/server.log, and standard input stays a pipe that notice writes to.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MessageServer.java",
				"" + port, "src/main/webapp").redirectOutput(new File("target/server.log")).start();
		// Nothing else stops the process, so a shutdown hook destroys it when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Startup tries a TCP connect every 20 ms, for up to 30 seconds, until the server accepts.
		waitFor(() -> {
			try(Socket socket = new Socket("localhost", port))
			{
				return true;
			}
			catch(Exception ex)
			{
				return false;
			}
		}, 30000);
	}

	/**
	 * Checks the condition every 20 ms until it holds or millis pass, then checks once more after
	 * the deadline; with millis 0 the loop is skipped and the condition is checked exactly once.
	 */
	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException
	{
		for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			if(condition.getAsBoolean())
				return true;
		return condition.getAsBoolean();
	}

	// A request to the server as another client would send it; returns the reply.
	static String post(String body) throws Exception
	{
		// Each call opens a new connection; setDoOutput turns it into a POST, and reading the
		// input sends the body and waits for the reply.
		HttpURLConnection connection = (HttpURLConnection)new URL(base + "messages").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes());
		try(InputStream input = connection.getInputStream())
		{
			return new String(input.readAllBytes());
		}
	}

	// A line typed at the server's console.
	static void notice(String line) throws Exception
	{
		// MessageServer reads its standard input line by line and logs each line as a notice; the
		// flush pushes the line through the pipe at once.
		server.getOutputStream().write((line + "\n").getBytes());
		server.getOutputStream().flush();
	}

	AppletHost() throws Exception
	{
		startServer();
		// url is relative and resolves against base, while image and sound are full URLs on the
		// same server.
		params.put("url", "messages");
		params.put("image", base + "logo.gif");
		params.put("color", "#336699");
		params.put("sound", base + "beep.wav");
	}

	LSDApplet_1 start()
	{
		// setStub has to come before init, which reads parameters and the code base through the
		// stub; the frame is sized and validated before start, so the applet has its size when its
		// threads run.
		applet.setStub(this);
		applet.init();
		frame.add(applet);
		frame.setSize(640, 400);
		frame.setVisible(true);
		frame.validate();
		applet.start();
		return applet;
	}

	void close()
	{
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	// The file of the frame that an image panel shows.
	synchronized String frameOf(ImagePanel panel)
	{
		try
		{
			Field image = ImagePanel.class.getDeclaredField("image");
			image.setAccessible(true);
			// Reads ImagePanel's private image field and maps it back to the name recorded in
			// getImage; an image that did not come through getImage, or no image, gives null.
			return images.get(image.get(panel));
		}
		catch(ReflectiveOperationException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public boolean isActive() { return true; }
	/**
	 * Document base and code base are both the server root.
	 */
	public URL getDocumentBase() { return getCodeBase(); }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public URL getCodeBase()
	{
		try
		{
			return new URL(base);
		}
		catch(Exception ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public synchronized Image getImage(URL url)
	{
		// Toolkit may hand back a cached Image for a URL it has already seen, in which case the
		// entry is simply overwritten with the same name.
		Image image = Toolkit.getDefaultToolkit().getImage(url);
		images.put(image, new File(url.getPath()).getName());
		return image;
	}

	public AudioClip getAudioClip(URL url)
	{
		// play only counts, so tests can check ringing without playing any sound.
		return new AudioClip()
		{
			public void play() { plays++; }
			public void loop() { }
			public void stop() { }
		};
	}

	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return null; }
	/**
	 * Both forms record the URL instead of opening it; the reload test reads this list.
	 */
	public void showDocument(URL url) { shown.add(url); }
	public void showDocument(URL url, String target) { shown.add(url); }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
