/*
 * Sends a request body to one URL over URLConnection and turns the reply into a Vector of
 * Hashtables. connect must run first, because it stores the endpoint and builds the prefix that
 * extractPayload uses. A query then passes through send, which writes the body and reads the whole
 * reply, and extractPayload, which checks the session field and picks out the record text.
 * parseResponse then splits the records on separator, and decodeValues with parseParams splits
 * each record into key/value pairs on keys[0]. The streams live in instance fields, so
 * closeStreams acts on whichever request ran last on this instance.
 */
package app.net;

import app.util.HostCallbacks;
import app.util.UrlDecoder;
import app.text.HtmlViewer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class HttpQueryClient {

    private HostCallbacks host = null;
    public static final String EMPTY = "";
    public static final String PAIR_SEPARATOR = "&";
    public static final String VALUE_SEPARATOR = "=";
    public static final String SPACE = " ";
    /**
     * Set in the static initializer; parseResponse skips its length at the start of a reply and
     * splits the rest on it.
     */
    public static String separator;
    /**
     * Built by connect; extractPayload prepends it when the reply's session value is empty, so
     * that text can be split like an ordinary payload.
     */
    private String prefix = null;
    private boolean connected = false;
    protected URL endpoint = null;
    private DataOutputStream output = null;
    private InputStream input = null;
    /**
     * Read buffer reused by send for every chunk of every request on this instance.
     */
    byte[] buffer = new byte[1024];
    /**
     * Resolved once at class load. Index 0 is the field delimiter for encodeParams and
     * parseParams; the others serve as request field names, table lookup keys, one request
     * property and printed messages.
     */
    private static String[] keys;

    static {
        // Each entry is run through prepare and then decode; entries 1 and 4, and 2 and 5, hold
        // the same stored text.
        String[] decoded = new String[11];
        separator = decode(prepare("a"));
        decoded[0] = decode(prepare("\027"));
        decoded[1] = decode(prepare("\024bjJ"));
        decoded[2] = decode(prepare("\023r~"));
        decoded[3] = decode(prepare("\015h}"));
        decoded[4] = decode(prepare("\024bjJ"));
        decoded[5] = decode(prepare("\023r~"));
        decoded[6] = decode(prepare("3tyDn\024;\177]y\017i \017"));
        decoded[7] = decode(prepare("!\177~]n\023h:Ad\024;|@~\016\177 \017"));
        decoded[8] = decode(prepare("\001kjCb\003znFd\0164b\002|\027l7Id\022v7Zy\014~tLd\004~~"));
        decoded[9] = decode(prepare("#tt[n\016o7{r\020~"));
        decoded[10] = decode(prepare(".t:Ld\016u\177L\177\011tt"));
        keys = decoded;
    }

    public synchronized void connect(HostCallbacks hostCallbacks, URL url) {
        this.host = hostCallbacks;
        this.endpoint = url;
        this.connected = true;
        // The prefix is separator and keys[1], then the number 12 and keys[3], each framed by
        // keys[0].
        this.prefix = new StringBuffer(separator).append(keys[1]).append(keys[0]).append(Integer.toString(12))
                .append(keys[0]).append(keys[3]).append(keys[0]).toString();
    }

    /**
     * Sets the connection up for a request that carries a body, with caching off and one request
     * property taken from keys. If opening throws, the message is printed and null is returned.
     * The result is an Object that is only read through openOutput and openInput.
     */
    protected Object openConnection() {
        URLConnection urlConnection = null;
        try {
            urlConnection = this.endpoint.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty(keys[9], keys[8]);
            return urlConnection;
        } catch (IOException iOException) {
            System.out.println(keys[10]);
            iOException.printStackTrace();
            return urlConnection;
        }
    }

    /**
     * Returns null for a null request, for a reply with no usable payload, or after any non-IO
     * exception, which is printed. IOExceptions that send rethrows reach the caller.
     */
    public Vector query(String string) throws IOException {
        try {
            if (string != null) {
                String payload = this.extractPayload(this.send(string));
                if (payload == null) {
                    return null;
                }
                return this.decodeValues(this.parseResponse(payload));
            }
            return null;
        } catch (IOException iOException) {
            throw iOException;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * hashtable must hold string values under the two keys that encodeParams looks up directly.
     */
    public Vector queryTable(Hashtable hashtable) throws IOException {
        if (hashtable != null) {
            return this.query(this.encodeParams(hashtable));
        }
        return null;
    }

    /**
     * Sends the poll parameters from RequestBuilder and discards the reply; IO failures are
     * swallowed.
     */
    public void sendDefault() {
        try {
            Hashtable params = RequestBuilder.buildPollParams();
            String request = this.encodeParams(params);
            this.send(request);
        } catch (IOException iOException) {
        }
    }

    /**
     * Each close runs in its own try block, so a failure on the output stream does not stop the
     * input stream from closing.
     */
    public void closeStreams() {
        try {
            if (this.output != null) {
                this.output.flush();
                this.output.close();
            }
        } catch (IOException iOException) {
        }
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException iOException) {
        }
    }

    /**
     * Writes the request and opens the input before flushing and closing the output, then reads to
     * end of stream and returns the reply as a String. writeBytes keeps only the low byte of each
     * char. Returns null when no input stream exists, or after a SocketException or
     * FileNotFoundException, both of which are logged. Any other IOException closes the streams
     * and is rethrown.
     */
    private String send(String string) throws IOException {
        // Read once at entry; if it is set then, reading stops after the first chunk.
        boolean abort = Session.abortFlag;
        try {
            Object connection = this.openConnection();
            this.output = new DataOutputStream(this.openOutput(connection));
            this.output.writeBytes(string);
            this.input = this.openInput(connection);
            this.output.flush();
            this.output.close();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            if (this.input != null) {
                int count = 0;
                while (true) {
                    // When read returns -1, the continue re-tests count and falls through to close
                    // the input and leave the loop.
                    if (count != -1) {
                        count = this.input.read(this.buffer);
                        if (count == -1) {
                            continue;
                        }
                        byteArrayOutputStream.write(this.buffer, 0, count);
                        if (abort) {
                            break;
                        }
                        if (!abort) {
                            continue;
                        }
                    }
                    this.input.close();
                    break;
                }
                // ByteArrayOutputStream.toString() decodes with the platform default charset.
                return byteArrayOutputStream.toString();
            }
            return null;
        } catch (SocketException socketException) {
            System.out.println(keys[6].concat(String.valueOf(socketException.getMessage())));
            if (this.output != null) {
                this.output.close();
            }
            if (this.input != null) {
                this.input.close();
            }
        } catch (FileNotFoundException fileNotFoundException) {
            System.out.println(keys[7].concat(String.valueOf(fileNotFoundException.getMessage())));
            if (this.output != null) {
                this.output.close();
            }
            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException iOException) {
            iOException.printStackTrace();
            if (this.output != null) {
                this.output.flush();
                this.output.close();
            }
            if (this.input != null) {
                this.input.close();
            }
            throw iOException;
        }
        return null;
    }

    /**
     * Skips separator's length at the start without checking that the reply starts with it. With
     * separator written as S, "SaSb" yields "a" then "b", and a trailing S adds an empty last
     * element. If Session.abortFlag is set, the loop stops after the first extra element.
     */
    private Vector parseResponse(String string) {
        Vector vector = new Vector();
        int start = separator.length();
        int end = string.indexOf(separator, start);
        vector.addElement(end != -1 ? string.substring(start, end) : string.substring(start));
        while (end != -1) {
            start = end + separator.length();
            end = string.indexOf(separator, start);
            vector.addElement(end != -1 ? string.substring(start, end) : string.substring(start));
            if (Session.abortFlag) {
                break;
            }
        }
        return vector;
    }

    /**
     * Keeps record order. If Session.abortFlag was set at entry, returns an empty Vector.
     */
    private Vector decodeValues(Vector vector) {
        boolean abort = Session.abortFlag;
        Vector result = new Vector();
        int index = 0;
        while (index < vector.size()) {
            if (abort) {
                return result;
            }
            result.addElement(this.parseParams((String) vector.elementAt(index)));
            index++;
            if (abort) {
                break;
            }
        }
        return result;
    }

    /**
     * Expects at least two '&'-separated tokens, each in "name=value" form. The first value must
     * equal the current session id or be empty, or null is returned. With a matching id, the
     * second value is URL-decoded unless it is empty or a single space. With an empty id, the raw
     * text after the second token's '=' is wrapped in prefix and keys[0]. Parse errors are printed
     * and give null.
     */
    private String extractPayload(String string) {
        if (string == null) {
            return null;
        }
        try {
            StringTokenizer stringTokenizer = new StringTokenizer(string, PAIR_SEPARATOR);
            String header = stringTokenizer.nextToken();
            String body = stringTokenizer.nextToken();
            int headerIndex = header.indexOf(VALUE_SEPARATOR);
            if (headerIndex < 0) {
                return null;
            }
            String sessionId = header.substring(headerIndex + VALUE_SEPARATOR.length());
            if (!sessionId.equals(Session.getInstance().getSessionId()) && !sessionId.equals(EMPTY)) {
                return null;
            }
            int bodyIndex = body.indexOf(VALUE_SEPARATOR);
            if (bodyIndex < 0) {
                return null;
            }
            if (sessionId.equals(EMPTY)) {
                // start points at the '=' in the second token, so substring(start + 1) keeps the
                // undecoded rest of the reply, including any later '&' parts.
                int start = string.indexOf(body) + bodyIndex;
                return new StringBuffer(this.prefix).append(string.substring(start + 1)).append(keys[0]).toString();
            }
            String value = body.substring(bodyIndex + VALUE_SEPARATOR.length());
            if (value != null && !value.equals(EMPTY) && !value.equals(SPACE)) {
                return UrlDecoder.decode(value);
            }
            return null;
        } catch (NoSuchElementException noSuchElementException) {
            noSuchElementException.printStackTrace();
            return null;
        } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
            indexOutOfBoundsException.printStackTrace();
            return null;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Builds "keys[2]=A&keys[4]=B&keys[3]=P". A and B are the table values under keys[5] and
     * keys[1] and must be present. P is keys[0] followed by each key and value, each ended by
     * keys[0]. With delimiter D, the table {a=1} packs to "DaD1D". Hashtable enumeration order is
     * unspecified, and URLEncoder.encode(String) uses the platform default encoding.
     */
    public String encodeParams(Hashtable hashtable) {
        boolean abort = Session.abortFlag;
        Enumeration enumeration = hashtable.keys();
        StringBuffer request = new StringBuffer();
        StringBuffer packed = new StringBuffer();
        request.append(URLEncoder.encode(keys[2])).append(VALUE_SEPARATOR).append(URLEncoder.encode((String) hashtable.get(keys[5])));
        request.append(PAIR_SEPARATOR);
        request.append(URLEncoder.encode(keys[4])).append(VALUE_SEPARATOR).append(URLEncoder.encode((String) hashtable.get(keys[1])));
        request.append(PAIR_SEPARATOR);
        packed.append(keys[0]);
        while (true) {
            if (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                packed.append(key).append(keys[0]).append(hashtable.get(key)).append(keys[0]);
                // abort was read at entry; when it is set, only the first entry is packed.
                if (abort) {
                    break;
                }
                if (!abort) {
                    continue;
                }
                HtmlViewer.flipFlag = !HtmlViewer.flipFlag;
            }
            request.append(URLEncoder.encode(keys[3])).append(VALUE_SEPARATOR).append(URLEncoder.encode(packed.toString()));
            break;
        }
        return request.toString();
    }

    /**
     * Reverses the packing done by encodeParams: it reads alternating key and value fields, each
     * ended by keys[0], after skipping one leading delimiter. With D, "DaD1DbD2D" gives {a=1,
     * b=2}. A final key with no closing delimiter after its value is dropped, a duplicate key
     * keeps its last value, and text with no delimiter gives an empty table.
     */
    public Hashtable parseParams(String string) {
        Hashtable hashtable = new Hashtable();
        int start = string.startsWith(keys[0]) ? keys[0].length() : 0;
        int keyEnd = string.indexOf(keys[0], start);
        while (keyEnd >= 0) {
            String key = string.substring(start, keyEnd);
            int valueStart = keyEnd + keys[0].length();
            int valueEnd = string.indexOf(keys[0], valueStart);
            if (valueEnd < 0) {
                return hashtable;
            }
            hashtable.put(key, string.substring(valueStart, valueEnd));
            start = valueEnd + keys[0].length();
            keyEnd = string.indexOf(keys[0], start);
            if (Session.abortFlag) {
                break;
            }
        }
        return hashtable;
    }

    /**
     * Returns null for anything that is not a URLConnection; openInput follows the same rule.
     */
    protected OutputStream openOutput(Object object) throws IOException {
        if (object instanceof URLConnection) {
            return ((URLConnection) object).getOutputStream();
        }
        return null;
    }

    protected InputStream openInput(Object object) throws IOException {
        if (object instanceof URLConnection) {
            return ((URLConnection) object).getInputStream();
        }
        return null;
    }

    /**
     * For a one-character string, applies an extra XOR to that character before decode runs;
     * longer strings pass through unchanged.
     */
    private static char[] prepare(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xb;
        }
        return chars;
    }

    // Undoes the repeating XOR key applied to stored strings.
    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // intern makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
