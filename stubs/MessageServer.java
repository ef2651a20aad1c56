/*
 * Stand-in for the applet's web and message server, not the real one.
 * Run: java stubs/MessageServer.java PORT FOLDER...
 * GET serves the files of the folders, first match. POST relays messages:
 * one shared log and a cursor per session; a post (type 2) adds its table,
 * less the session, as a record; a line typed on standard input is a notice.
 * Each reply carries what the session has not had yet: records together with
 * its session, or one notice alone with the empty session.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageServer {

    private static final String POST_TYPE = "2";
    private static final Map<String, String> TYPES = Map.of("jnlp", "application/x-java-jnlp-file",
            "jar", "application/java-archive", "gif", "image/gif", "wav", "audio/wav", "html", "text/html");
    // a record is kept as "\n|key|value|...|", a notice as its plain text
    private static final List<String> log = new ArrayList<>();
    private static final Map<String, Integer> cursors = new HashMap<>();
    private static String[] folders;

    public static void main(String[] args) throws IOException {
        folders = Arrays.copyOfRange(args, 1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", MessageServer::handle);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            synchronized (log) {
                log.add(line);
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        int status = 404;
        if (exchange.getRequestMethod().equals("POST")) {
            body = relay(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            status = 200;
        } else {
            String path = exchange.getRequestURI().getPath();
            for (String folder : folders) {
                Path file = Path.of(folder, path);
                if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    status = 200;
                    String ending = path.substring(path.lastIndexOf('.') + 1);
                    exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(ending, "text/plain"));
                    break;
                }
            }
            System.out.println("- GET " + path + " " + status);
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // Takes sid=<session>&type=<type>&msg=<packed table> and answers what the session has not had yet.
    private static String relay(String request) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.split("&")) {
            int mark = pair.indexOf('=');
            fields.put(pair.substring(0, mark), URLDecoder.decode(pair.substring(mark + 1), StandardCharsets.UTF_8));
        }
        String session = fields.get("sid");
        String type = fields.get("type");
        synchronized (log) {
            if (POST_TYPE.equals(type)) {
                String[] packed = fields.get("msg").split("\\|", -1);
                StringBuilder record = new StringBuilder("\n|");
                for (int i = 1; i + 1 < packed.length; i += 2) {
                    if (!packed[i].equals("sid")) {
                        record.append(packed[i]).append('|').append(packed[i + 1]).append('|');
                    }
                }
                log.add(record.toString());
            }
            int cursor = cursors.getOrDefault(session, 0);
            String answer;
            if (cursor < log.size() && !log.get(cursor).startsWith("\n")) {
                answer = "sid=&msg=" + log.get(cursor++);
            } else {
                StringBuilder payload = new StringBuilder();
                while (cursor < log.size() && log.get(cursor).startsWith("\n")) {
                    payload.append(log.get(cursor++));
                }
                answer = "sid=" + session + "&msg=" + URLEncoder.encode(payload.toString(), StandardCharsets.UTF_8);
            }
            cursors.put(session, cursor);
            System.out.println(session + " " + type + " " + answer);
            return answer;
        }
    }
}
