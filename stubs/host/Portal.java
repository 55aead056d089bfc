/*
 * Stand-in for the portal server (a server the program talks to): a small HTTP server on
 * 127.0.0.1 that serves the folder max.portal.dir on the port max.portal.port (default 8080),
 * with the Content-Type of each file's ending and its exact Content-Length. The folder "secure/"
 * asks for the Basic login user / secret. A GET with the query dataname=Status (an install-notify
 * report) gets 200. Every request is kept in requests, and printed. A path under "/slow/" serves
 * the same file in ten parts, 300 ms apart, as a slow network does; one under "/stream/" is sent
 * without a Content-Length.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Portal implements HttpHandler {
    /** The requests seen, as "GET /path?query" lines. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    static final Map<String, String> TYPES = new HashMap<String, String>();
    static {
        String[] t = { "xmadl", "application/vnd.siemens-mp.xmadl", "bmadl", "application/vnd.siemens-mp.bmadl",
            "jad", "text/vnd.sun.j2me.app-descriptor", "jar", "application/java-archive",
            "dd", "application/vnd.oma.dd+xml", "mask", "application/vnd.siemens-mp.mask",
            "zip", "application/zip", "png", "image/png", "gif", "image/gif", "jpg", "image/jpeg",
            "mid", "audio/midi", "wav", "audio/x-wav", "amr", "audio/amr", "3gp", "video/3gpp",
            "mp4", "video/mp4", "txt", "text/plain" };
        for (int i = 0; i < t.length; i += 2) {
            TYPES.put(t[i], t[i + 1]);
        }
    }

    private final File root;

    Portal(File root) {
        this.root = root;
    }

    /** Starts the server when max.portal.dir is set. */
    public static void startIfSet() throws IOException {
        String dir = System.getProperty("max.portal.dir");
        if (dir == null) {
            return;
        }
        int port = Integer.parseInt(System.getProperty("max.portal.port", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new Portal(new File(dir)));
        server.start();
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String line = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
        requests.add(line);
        System.out.println("portal: " + line);
        if (query != null && query.indexOf("dataname=Status") >= 0) {
            send(ex, 200, "text/plain", new byte[0]);
            return;
        }
        if (path.startsWith("/secure/")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String login = "user:secret";
            if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString(login.getBytes("ISO-8859-1")))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
                send(ex, 401, "text/plain", new byte[0]);
                return;
            }
        }
        boolean slow = path.startsWith("/slow/");
        boolean stream = path.startsWith("/stream/");
        File file = new File(root, slow ? path.substring(5) : stream ? path.substring(7) : path);
        if (path.indexOf("..") >= 0 || !file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String name = file.getName();
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()), slow ? 10 : stream ? 0 : 1);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        send(ex, status, type, body, 1);
    }

    /** Sends the body in that many parts, 300 ms apart when more than one; 0 parts: whole, without its length. */
    private static void send(HttpExchange ex, int status, String type, byte[] body, int parts) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Per com.sun.net.httpserver, a length of 0 sends the body chunked, and -1 sends no body
        // at all.
        ex.sendResponseHeaders(status, parts == 0 ? 0 : body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        parts = Math.max(parts, 1);
        try {
            for (int i = 0; i < parts; i++) {
                out.write(body, i * body.length / parts, (i + 1) * body.length / parts - i * body.length / parts);
                out.flush();
                if (parts > 1) {
                    Thread.sleep(300);
                }
            }
            out.close();
        } catch (InterruptedException | IOException e) {
            ex.close(); // the phone gave up
        }
    }
}
