/*
 * Declares the operations a host must supply: storing key-value pairs, optionally with a type,
 * fetching text from a URL, reading state, refreshing and disposing.
 */
package app.util;

import java.net.URL;

public interface HostCallbacks
{
	public abstract void putValue(String key, String value);
	public abstract void dispose();
	public abstract String fetchText(URL url, boolean show, String message);
	public abstract String readState();
	public abstract void refresh();
	public abstract void putValueWithType(String key, String value, String type);
}
