/*
 * Sends JSON requests to the account service on one background thread and hands the status and
 * parsed body to a callback on the main thread. request first checks that the build's base URL is
 * usable and, for signed-in calls, that a token exists; these early failures call back at once on
 * the caller's thread. Network, size and parse failures become status 503 with an error body. On
 * the main thread a result is dropped after close, replaced by 409 if the session changed while
 * the request was in flight, and a 401 whose code is "unauthorized" clears the session.
 */
package com.pridatec.savvykin;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CloudAccountClient implements AutoCloseable {
    interface Callback { void complete(int status, JSONObject body); }

    private final SessionStore session;
    /**
     * A single thread runs requests one at a time, in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because close may run on any thread while the worker and main-thread callbacks read
     * it.
     */
    private volatile boolean closed;

    CloudAccountClient(SessionStore session) { this.session = session; }

    /**
     * Accepts an https base URL that has a host not ending in ".example" and has no user info,
     * query or fragment; plain http passes only in debug builds for loopback or emulator-host
     * addresses. Any parse error yields false.
     */
    static boolean configured() {
        try {
            URI uri = new URI(BuildConfig.PRODUCT_AI_BASE_URL);
            String host = uri.getHost();
            if (host == null || host.endsWith(".example") || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null) return false;
            if ("https".equals(uri.getScheme())) return true;
            return BuildConfig.DEBUG && "http".equals(uri.getScheme())
                    && (host.equals("10.0.2.2") || host.equals("localhost") || host.equals("127.0.0.1"));
        } catch (Exception ignored) { return false; }
    }

    void request(String method, String path, JSONObject body, boolean authenticated, Callback callback) {
        // After close the callback is never called.
        if (closed) return;
        if (!configured()) {
            callback.complete(503, error("Secure account service is not configured for this build."));
            return;
        }
        // Token and user id are captured now so the reply can be checked against the session as it
        // is when the reply arrives.
        final String token = authenticated ? session.token() : "";
        final String userId = authenticated ? session.userId() : "";
        if (authenticated && token.isEmpty()) {
            callback.complete(401, error("Sign in to your cloud account first."));
            return;
        }
        executor.execute(() -> {
            HttpURLConnection connection = null;
            int status;
            JSONObject response;
            try {
                URL url = new URL(BuildConfig.PRODUCT_AI_BASE_URL + path);
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed; any 3xx response is turned into an error below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(method);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");
                if (authenticated) connection.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                    // Request bodies are capped at 256 KiB; this IllegalArgumentException selects
                    // the "too large" message in the catch.
                    if (encoded.length > 262144) {
                        throw new IllegalArgumentException("List is too large to sync.");
                    }
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(encoded.length);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) { out.write(encoded); }
                }
                status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    throw new IllegalStateException("The account server attempted an unsafe redirect.");
                }
                // Status 400 and above is read from the error stream, which may be null and then
                // yields an empty JSONObject.
                try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                     ByteArrayOutputStream received = new ByteArrayOutputStream()) {
                    if (stream != null) {
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = stream.read(buffer)) >= 0) {
                            // Responses are capped at 300 KiB; the check runs before each chunk is
                            // written.
                            if (received.size() + count > 307200) {
                                throw new IllegalStateException("Server response was too large.");
                            }
                            received.write(buffer, 0, count);
                        }
                    }
                    // A non-empty body that isn't JSON throws here and ends up as the generic 503
                    // below.
                    response = received.size() == 0
                            ? new JSONObject()
                            : new JSONObject(received.toString("UTF-8"));
                }
            } catch (Exception exception) {
                // Every failure reports 503; only an IllegalArgumentException gets the "too large
                // or invalid" message.
                status = 503;
                response = error(exception instanceof IllegalArgumentException
                        ? "This list is too large or its settings are invalid. Export it locally or reduce its size before syncing."
                        : "Could not connect securely. Your local list is unchanged.");
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Copied into final locals so the main-thread lambda can capture them.
            int result = status;
            JSONObject parsed = response;
            main.post(() -> {
                // Checked again on the main thread because close may happen while a request is in
                // flight.
                if (closed) return;
                // Drop results that belong to a session that has since changed.
                if (authenticated && (!token.equals(session.token()) || !userId.equals(session.userId()))) {
                    callback.complete(409, error("Your sign-in changed. Please try again."));
                    return;
                }
                // A 401 clears the session only when the server marks it with code "unauthorized";
                // other 401s pass through unchanged.
                if (result == 401 && authenticated && "unauthorized".equals(parsed.optString("code"))) {
                    session.clear();
                }
                callback.complete(result, parsed);
            });
        });
    }

    static JSONObject error(String message) {
        JSONObject value = new JSONObject();
        try { value.put("error", message); } catch (Exception ignored) {}
        return value;
    }

    @Override public void close() {
        closed = true;
        // shutdownNow drops queued requests and interrupts the one running, and the closed flag
        // suppresses any result it still posts.
        executor.shutdownNow();
    }
}
