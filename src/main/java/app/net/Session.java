package app.net;

import java.util.Random;

/*
 * The session of this run: one id of letters and digits, sent with every request.
 */
public class Session {

    public static boolean abortFlag;
    private static final Session instance = new Session();
    /**
     * Masking the sign bit keeps the base-36 id free of a minus; it is 1 to 13 characters long.
     */
    private final String sessionId = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);

    public static Session getInstance() {
        return instance;
    }

    public String getSessionId() {
        return this.sessionId;
    }
}
