/*
 * Stand-in for the alarm panel's own web server, which can't be had here. It keeps a table of
 * users (name, md5(md5(password)), auth level) and serves what the app uses:
 *   GET  /                 the login page: form "login" with inputs "user" and "pwd", and firstLogin()
 *   POST /user/login.cgi   JSON {"user", "pwd"}: ACK with the user's data when name and hash match
 *   POST /user/logout.cgi  ends the session: {"title":"logout","result":"ACK"}, and sets a new
 *                          track id cookie for the next requests
 * Start by hand (after mvn test-compile): java -cp target/test-classes standin.PanelWebServer [port] [user:password[:authlevel]...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanelWebServer {
    private static final String LOGIN_PAGE = "<html><head><script>"
            + "function firstLogin(){document.getElementById('state').innerHTML='logged in';}"
            + "</script></head><body><form name=\"login\" method=\"post\">"
            + "<input name=\"user\"/><input name=\"pwd\" type=\"password\"/><input type=\"submit\"/>"
            + "</form><div id=\"state\"></div></body></html>";

    private final HttpServer server;
    private final Map<String, String[]> users = new ConcurrentHashMap<>(); // name -> hash, authlevel, userid
    public final List<String> requests = new ArrayList<>(); // "METHOD path", in order

    public PanelWebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void addUser(String name, String password, int authlevel) {
        users.put(name, new String[]{md5(md5(password)), String.valueOf(authlevel), String.valueOf(users.size() + 1)});
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + path);
        }
        if (path.equals("/user/login.cgi")) {
            reply(exchange, 200, "application/json", login(field(body, "user"), field(body, "pwd")));
        } else if (path.equals("/user/logout.cgi")) {
            exchange.getResponseHeaders().add("Set-Cookie", "track_id=" + Long.toHexString(new SecureRandom().nextLong()) + "; Path=/");
            reply(exchange, 200, "application/json", "{\"title\":\"logout\",\"result\":\"ACK\"}");
        } else if (path.equals("/")) {
            reply(exchange, 200, "text/html", LOGIN_PAGE);
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    private String login(String user, String pwd) {
        String[] entry = user == null ? null : users.get(user);
        if (entry == null || !entry[0].equals(pwd)) {
            return "{\"title\":\"login\",\"result\":\"NACK\",\"data\":{\"authlevel\":0,\"userid\":0,\"username\":\"\"}}";
        }
        return "{\"title\":\"login\",\"result\":\"ACK\",\"data\":{\"authlevel\":" + entry[1]
                + ",\"userid\":" + entry[2] + ",\"username\":\"" + user + "\"}}";
    }

    // the string value of a key in a flat JSON object, or null
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.US_ASCII));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        PanelWebServer panel = new PanelWebServer(port);
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":");
            panel.addUser(parts[0], parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 1);
        }
        panel.start();
        System.out.println("panel web server on http://127.0.0.1:" + port);
    }
}
