/*
 * Stand-in for the push account manager, which can't be had here. It holds a table of the web
 * servers it knows (domain -> serial number, MAC), given when it starts. A POST with the form
 * fields reg_id (the push token) and web_addresses (a JSON array of domains) is kept as that
 * token's registration, and answered with a JSON array of {domain, sn, mac} for the domains in
 * its table; a missing or unreadable field gets WRONG_FORMAT.
 * Start by hand (after mvn test-compile): java -cp target/test-classes standin.AccountManagerServer [port] [domain=sn,mac...]
 * (the app finds it through the system property activations.url).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountManagerServer {
    public static final String PATH = "/manager/php/activations.php";
    private static final Pattern JSON_STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final Map<String, String[]> webServers = new ConcurrentHashMap<>(); // domain -> sn, mac
    public final Map<String, List<String>> registrations = new ConcurrentHashMap<>(); // token -> domains

    public AccountManagerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
    }

    public void addWebServer(String domain, String serialNumber, String macAddress) {
        webServers.put(domain, new String[]{serialNumber, macAddress});
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String token = form.get("reg_id");
        List<String> domains = domains(form.get("web_addresses"));
        if (token == null || token.isEmpty() || domains == null) {
            PanelWebServer.reply(exchange, 200, "text/plain", "WRONG_FORMAT");
            return;
        }
        registrations.put(token, domains);
        StringBuilder answer = new StringBuilder("[");
        for (String domain : domains) {
            String[] known = webServers.get(domain);
            if (known == null) continue;
            if (answer.length() > 1) answer.append(',');
            answer.append("{\"domain\":\"").append(domain).append("\",\"sn\":\"").append(known[0])
                    .append("\",\"mac\":\"").append(known[1]).append("\"}");
        }
        PanelWebServer.reply(exchange, 200, "application/json", answer.append(']').toString());
    }

    // the strings of a JSON array of strings, or null when it is not one
    private static List<String> domains(String json) {
        if (json == null || !json.trim().startsWith("[") || !json.trim().endsWith("]")) return null;
        String inner = json.trim().substring(1, json.trim().length() - 1).trim();
        List<String> list = new ArrayList<>();
        Matcher m = JSON_STRING.matcher(inner);
        int at = 0;
        while (m.find()) {
            if (!inner.substring(at, m.start()).trim().matches(at == 0 ? "" : ",")) return null;
            list.add(m.group(1).replace("\\/", "/"));
            at = m.end();
        }
        return inner.substring(at).trim().isEmpty() ? list : null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        AccountManagerServer manager = new AccountManagerServer(port);
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split("[=,]");
            manager.addWebServer(parts[0], parts[1], parts[2]);
        }
        manager.start();
        System.out.println("account manager on http://127.0.0.1:" + port + PATH);
    }
}
