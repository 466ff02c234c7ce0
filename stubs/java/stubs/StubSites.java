// Stand-in for the two web sites the app reads (the yts.ag movie API and the kickass.cd pages):
// a small HTTPS server on 127.0.0.1:443 for the tests and local runs. It is not the real sites.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
 * Serves yts.ag (YtsApi) and kickass.cd (KickAssPages) by the Host header, and a placeholder
 * PNG for any .jpg or .png path on either host. The key store was made once with:
 *   keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=yts.ag"
 *     -ext "SAN=dns:yts.ag,dns:kickass.cd" -storetype PKCS12 -keystore stubs/data/stubs.p12
 *     -storepass stubsecret -keypass stubsecret
 * Client JVMs: -Djdk.net.hosts.file=stubs/data/hosts -Djavax.net.ssl.trustStore=stubs/data/stubs.p12
 *   -Djavax.net.ssl.trustStorePassword=stubsecret -Djavax.net.ssl.trustStoreType=PKCS12
 * Not com.sun.net.httpserver: it takes a target like "//some-movie-t12.html" (the app's BASE_URL
 * ends with "/", its links start with one) for a host with an empty path and answers 404 before
 * any handler runs. So this reads the request line itself and closes every connection.
 */
public class StubSites {

    static final String DATA = "stubs/data/";

    private static final String RUNNING = "stubs.sites.running";

    private static final char[] PASSWORD = "stubsecret".toCharArray();

    /** A 60x90 grey PNG, the answer for every image. */
    private static final byte[] PLACEHOLDER = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAADwAAABaAQMAAADen6d2"
            + "AAAAA1BMVEVgcIAtKgwsAAAAEElEQVR42mNgGAWjYBQQBgADKgABg0sEfQAAAABJRU5ErkJggg==");

    private final YtsApi yts;

    private final KickAssPages kickAss;

    private StubSites() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        yts = new YtsApi(mapper, mapper.readTree(new File(DATA + "yts-movies.json")));
        kickAss = new KickAssPages(mapper.readTree(new File(DATA + "kickass-torrents.json")));
    }

    /**
     * Starts the server once per JVM; later calls, from any class loader, do nothing.
     */
    public static void start() {
        if (System.getProperties().putIfAbsent(RUNNING, "true") != null) {
            return;
        }
        try {
            final StubSites sites = new StubSites();

            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(DATA + "stubs.p12")) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keyStore, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), null, null);

            final ServerSocket server = tls.getServerSocketFactory()
                    .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
            final ExecutorService pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "stub-sites");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            // one pool thread accepts, the others answer
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket socket = server.accept();
                            pool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    sites.serve(socket);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            System.getProperties().remove(RUNNING);
            throw new IllegalStateException("The stand-in sites could not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in sites on https://127.0.0.1:443 (yts.ag, kickass.cd)");
        Thread.sleep(Long.MAX_VALUE);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            if (line == null) {
                return;
            }
            String host = "";
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                if (header.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = header.substring(5).trim().toLowerCase().replaceFirst(":\\d+$", "");
                }
            }
            String[] request = line.split(" ");
            Reply reply = request.length == 3 ? route(host, request[1]) : Reply.error(400);

            String reason = reply.status == 200 ? "OK" : reply.status == 404 ? "Not Found" : "Bad Request";
            String head = "HTTP/1.1 " + reply.status + " " + reason + "\r\n"
                    + "Content-Type: " + reply.type + "\r\n"
                    + "Content-Length: " + reply.body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            // the client left or failed the handshake; nothing to answer
        }
    }

    private Reply route(String host, String target) {
        int q = target.indexOf('?');
        // "//movies/" and "/movies/" are the same page
        String path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", "/");
        String query = q < 0 ? "" : target.substring(q + 1);
        try {
            // percent-decoding only: a '+' in a path is a plus sign
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            if (!host.equals("yts.ag") && !host.equals("kickass.cd")) {
                return Reply.error(404);
            }
            if (path.endsWith(".jpg") || path.endsWith(".png")) {
                return new Reply(200, "image/png", PLACEHOLDER);
            }
            if (host.equals("yts.ag")) {
                return yts.handle(path, parseQuery(query));
            }
            return kickAss.handle(path, parseQuery(query));
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return Reply.error(400);
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * The page of items (1-based page number) from a list already filtered and sorted.
     */
    static <T> List<T> page(List<T> items, int page, int perPage) {
        int from = (page - 1) * perPage;
        if (from >= items.size()) {
            return new ArrayList<>();
        }
        return items.subList(from, Math.min(items.size(), from + perPage));
    }

    static int intParam(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String text(JsonNode node, String field) {
        return node.path(field).asText();
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        /** 404 or 400 */
        static Reply error(int status) {
            String page = "<html><body><h1>" + (status == 404 ? "Not found" : "Bad request") + "</h1></body></html>";
            return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }
}
