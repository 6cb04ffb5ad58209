// Local stand-in server for JustMyPick's backend and the public services it calls (Census
// geocoder, Nominatim, Overpass, Open Food/Products Facts, product images and store pages), on the
// JDK's com.sun.net.httpserver at 127.0.0.1. Backend paths are served at the root ("/v1/...");
// a request routed from a fixed https host arrives as "/<host>/<path>" (see HttpsRouting).
package com.pridatec.savvykin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalServer {
    /** System property holding the port of the server running in this JVM (shared by every class loader). */
    public static final String PORT_PROPERTY = "justmypick.stub.port";

    /**
     * JVM-wide lock for starting and routing. A string literal is interned once per JVM, so the
     * copies of this class in different Robolectric sandboxes share the same lock object.
     */
    static final String LOCK = "justmypick.stub.lock";

    private final HttpServer server;
    private final ExecutorService workers;
    private final BackendApi backend = new BackendApi();
    private final PublicServices publicServices = new PublicServices();

    private LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "justmypick-stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(workers);
        server.createContext("/", this::serve);
    }

    /** Starts a server on the given port (0 = ephemeral). Does not touch the routing or the port property. */
    public static LocalServer start(int port) throws IOException {
        LocalServer local = new LocalServer(port);
        // The dispatcher thread takes the daemon flag of the thread that starts it, so starting it
        // from a daemon thread lets a test JVM exit while the server is still up.
        Thread starter = new Thread(local.server::start, "justmypick-stub-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        return local;
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    /**
     * Starts the server on an ephemeral port unless one already answers in this JVM (found through
     * the "justmypick.stub.port" system property, so every Robolectric sandbox shares one server),
     * installs the https routing, and returns the base URL "http://127.0.0.1:PORT/".
     */
    public static String startOnce() {
        synchronized (LOCK) {
            String known = System.getProperty(PORT_PROPERTY);
            if (known == null || !answers(Integer.parseInt(known))) {
                try {
                    LocalServer started = start(0);
                    System.setProperty(PORT_PROPERTY, String.valueOf(started.port()));
                } catch (IOException failed) {
                    throw new IllegalStateException("Could not start the local stand-in server", failed);
                }
            }
            HttpsRouting.install();
            return "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/";
        }
    }

    /** Base URL of the server already running in this JVM, or null when none was started. */
    public static String runningBaseUrl() {
        String port = System.getProperty(PORT_PROPERTY);
        return port == null ? null : "http://127.0.0.1:" + port + "/";
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        } catch (IOException closed) {
            return false;
        }
    }

    // ----- reading what the mail service sent (works from any class loader: it asks the server) -----

    /**
     * Every message the mail stand-in has sent, oldest first. Each is a map with "id", "kind"
     * ("verification", "account-created" or "shopping-list"), "to", "subject", "body", "sentAt"
     * and, for verification mail, "code".
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> outbox() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object message : (List<Object>) Json.parse(fetchTestPath("stub/outbox"))) out.add((Map<String, Object>) message);
        return out;
    }

    /** The outbox as the JSON array the server keeps. */
    public static String outboxJson() { return fetchTestPath("stub/outbox"); }

    /** The code in the newest verification email sent to this address, or null if none was sent. */
    public static String latestVerificationCode(String email) {
        String code = null;
        for (Map<String, Object> message : outbox()) {
            if ("verification".equals(message.get("kind")) && String.valueOf(message.get("to")).equalsIgnoreCase(email.trim())) {
                code = String.valueOf(message.get("code"));
            }
        }
        return code;
    }

    private static String fetchTestPath(String path) {
        String base = runningBaseUrl();
        if (base == null) throw new IllegalStateException("The local stand-in server is not running; call LocalServer.startOnce() first.");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection(Proxy.NO_PROXY);
            try (InputStream input = connection.getInputStream()) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException failed) {
            throw new IllegalStateException("Could not read " + path + " from the local stand-in server", failed);
        }
    }

    // ----- request handling -----

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            String path = exchange.getRequestURI().getRawPath();
            String first = path.length() > 1 ? path.substring(1).split("/", 2)[0] : "";
            if (PublicServices.HOSTS.contains(first)) {
                String rest = path.substring(1 + first.length());
                response = publicServices.handle(first, decodePath(rest.isEmpty() ? "/" : rest), request);
            } else if (path.equals("/stub/outbox")) {
                response = Response.json(200, backend.outbox());
            } else {
                request.path = decodePath(path.substring(1));
                response = backend.handle(request);
            }
        } catch (RuntimeException failure) {
            response = Response.json(500, Json.object("error", "Local stand-in server error: " + failure));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(response.status, head ? -1 : response.body.length == 0 ? -1 : response.body.length);
        if (!head && response.body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) { output.write(response.body); }
        }
        exchange.close();
    }

    private static String decodePath(String raw) { return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8); }

    static final class Request {
        final String method;
        String path = "";
        final String body;
        private final Map<String, String> params = new LinkedHashMap<>();
        private final HttpExchange exchange;
        private Map<String, String> form;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            try (InputStream input = exchange.getRequestBody()) { body = new String(input.readAllBytes(), StandardCharsets.UTF_8); }
            parseForm(exchange.getRequestURI().getRawQuery(), params);
        }

        /** A decoded query-string parameter, or "" when absent. */
        String param(String name) { return params.getOrDefault(name, ""); }

        /** A decoded field of an application/x-www-form-urlencoded body, or "". */
        String form(String name) {
            if (form == null) {
                form = new LinkedHashMap<>();
                parseForm(body, form);
            }
            return form.getOrDefault(name, "");
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        private static void parseForm(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                try {
                    into.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException badEscape) {
                    into.putIfAbsent(key, value);
                }
            }
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        private Response(int status, String contentType, byte[] body) {
            this.status = status; this.contentType = contentType; this.body = body;
        }

        static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        static Response bytes(int status, String contentType, byte[] body) { return new Response(status, contentType, body); }
    }

    /** Runs the server from a shell: `java com.pridatec.savvykin.stubs.LocalServer [port]` (default 8787). */
    public static void main(String[] args) throws Exception {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("JustMyPick local stand-in server at " + server.baseUrl()
                + " (fixed https hosts are reached as " + server.baseUrl() + "<host>/<path>, e.g. "
                + server.baseUrl() + PublicServices.NOMINATIM + "/search?q=" + URLEncoder.encode("supermarket", StandardCharsets.UTF_8) + ")");
        Thread.currentThread().join();
    }
}
