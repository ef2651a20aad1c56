package app.net;

import java.util.Hashtable;

/*
 * Builds the tables that HttpQueryClient sends: the session and the type of the request.
 */
public class RequestBuilder {

    public static final String POLL_TYPE = "1";
    public static final String POST_TYPE = "2";

    public static Hashtable buildPollParams() {
        return buildParams(POLL_TYPE);
    }

    public static Hashtable buildParams(String type) {
        Hashtable params = new Hashtable();
        // Every table carries this run's one session id; the tests show that replies for another
        // session are dropped.
        params.put("sid", Session.getInstance().getSessionId());
        params.put("type", type);
        return params;
    }
}
