/*
 * Tests HttpQueryClient without a network by overriding its three connection hooks: openConnection
 * returns the client itself, openOutput collects the request in a byte buffer, and openInput
 * replays the reply string set by answer. Each test sends a poll built by RequestBuilder and
 * checks the encoded request, how records in a reply become Hashtables, that a reply for another
 * session is dropped, that a reply with no session becomes a type 12 record, and that an
 * unreachable server gives null.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

public class HttpQueryClientTest {

    /**
     * The session id is fixed for the JVM, so expected requests and replies can be built from it.
     */
    private final String session = Session.getInstance().getSessionId();
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private String reply;
    private final HttpQueryClient client = new HttpQueryClient() {
        // Any object will do here, because the overrides below ignore the connection they receive.
        protected Object openConnection() {
            return this;
        }

        protected OutputStream openOutput(Object connection) {
            return request;
        }

        protected InputStream openInput(Object connection) {
            return new ByteArrayInputStream(reply.getBytes());
        }
    };

    @Before
    public void connect() {
        // Both arguments are null; the overridden hooks never use a host or a URL.
        client.connect(null, null);
    }

    private Vector answer(String replyText) throws Exception {
        reply = replyText;
        return client.queryTable(RequestBuilder.buildPollParams());
    }

    @Test
    public void aPollSendsSessionTypeAndPackedTableAndAnEmptyReplyGivesNothing() throws Exception {
        // A reply for this session with an empty msg gives null, not an empty Vector.
        assertNull(answer("sid=" + session + "&msg="));
        String sent = request.toString();
        // The request is sid, then type 1, then msg holding the same table packed as |key|value|
        // pairs and URL-encoded; a Hashtable has no fixed order, so either order of the two pairs
        // passes.
        String prefix = "sid=" + session + "&type=1&msg=";
        assertTrue(sent, sent.startsWith(prefix));
        String packed = URLDecoder.decode(sent.substring(prefix.length()), "UTF-8");
        assertTrue(packed, packed.equals("|sid|" + session + "|type|1|") || packed.equals("|type|1|sid|" + session + "|"));
    }

    @Test
    public void recordsAreSplitAndTheirFieldsParsed() throws Exception {
        // Each record begins with a newline; the & is encoded with the rest of msg, and the second
        // record carries an extra x/y pair.
        Vector records = answer("sid=" + session + "&msg="
                + URLEncoder.encode("\n|type|2|msg|one & two|\n|type|2|msg|three|x|y|", "UTF-8"));
        assertEquals(2, records.size());
        assertEquals("one & two", ((Hashtable) records.elementAt(0)).get("msg"));
        Hashtable second = (Hashtable) records.elementAt(1);
        assertEquals("three", second.get("msg"));
        assertEquals("y", second.get("x"));
    }

    @Test
    public void aReplyForAnotherSessionIsDropped() throws Exception {
        // The records are ignored because sid names a different session.
        assertNull(answer("sid=other&msg=" + URLEncoder.encode("\n|type|2|msg|hi|", "UTF-8")));
    }

    @Test
    public void aNoticeBecomesARecordOfTypeTwelve() throws Exception {
        // An empty sid marks a notice: everything after msg= is kept as written, including the &
        // and spaces, and becomes one record of type 12.
        Vector records = answer("sid=&msg=Going down & up");
        assertEquals(1, records.size());
        Hashtable notice = (Hashtable) records.elementAt(0);
        assertEquals("12", notice.get("type"));
        assertEquals("Going down & up", notice.get("msg"));
    }

    @Test
    public void aServerThatCannotBeReachedGivesNothing() throws Exception {
        int port;
        // Binding port 0 and then closing it leaves a port with nothing listening, so the real
        // client fails, and queryTable reports that as null rather than throwing.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpQueryClient unreachable = new HttpQueryClient();
        unreachable.connect(null, new URL("http://localhost:" + port + "/messages"));
        assertNull(unreachable.queryTable(RequestBuilder.buildPollParams()));
    }
}
