/*
 * Sends a user's question about one product to a backend over HTTP POST and hands back the reply
 * text. The request body carries the product's details and its offer at the chosen store. ask
 * queues the work on a single background thread. performAsk builds the JSON body, posts it and
 * formats the answer with any source titles, then posts the result or an error message to the main
 * looper's thread through the Callback. Requests run one at a time in submission order.
 */
package com.pridatec.savvykin;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small client for the backend's product-scoped question endpoint.
 */
final class AiClient {
  /**
   * ok is true when message is an answer and false when it is an error text; in this class
   * complete is only invoked through the main-thread Handler.
   */
  interface Callback { void complete(String message, boolean ok); }

  private final String baseUrl;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());

  AiClient(String baseUrl) {
    this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
  }

  void ask(String prompt, Models.Product product, Models.Store store, Callback callback) {
    // Returns at once; after close the executor rejects new tasks, which throws here on the
    // caller's thread.
    executor.execute(() -> performAsk(product, store, prompt, callback));
  }

  private void performAsk(Models.Product product, Models.Store store, String prompt, Callback callback) {
    HttpURLConnection connection = null;
    try {
      // When offer returns null for this store, both prices are sent as JSON null rather than left
      // out.
      Models.Offer offer = product.offer(store.id);
      JSONObject payloadProduct = new JSONObject()
        .put("id", product.id)
        .put("brand", product.brand)
        .put("name", product.name)
        .put("packDescription", product.pack)
        .put("totalMeasure", product.measure)
        .put("displayedRating", product.rating)
        .put("storeName", store.shortName)
        .put("inStorePrice", offer == null ? JSONObject.NULL : offer.inStorePrice)
        .put("onlinePrice", offer == null ? JSONObject.NULL : offer.onlinePrice);
      // The question is trimmed and capped at 400 characters, so a 500-character prompt sends only
      // its first 400.
      JSONObject payload = new JSONObject()
        .put("question", prompt.trim().substring(0, Math.min(400, prompt.trim().length())))
        .put("product", payloadProduct);

      connection = (HttpURLConnection) new URL(baseUrl + "v1/product-questions").openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(35_000);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      // Non-2xx responses put their body on the error stream, which can be null; read then yields
      // "{}" so the default texts below apply.
      String response = read(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
      JSONObject object = new JSONObject(response);
      // The error body's "error" field becomes the exception message, which the catch block
      // reports as the failure text.
      if (status < 200 || status >= 300) throw new IllegalStateException(object.optString("error", "Product AI is temporarily unavailable."));
      String answer = object.optString("answer", "No verified answer was returned.");
      JSONArray sources = object.optJSONArray("sources");
      // Source titles are appended as bullet lines under a heading, e.g. answer "Yes." with titles
      // A and B gives "Yes.\n\nSources:\n• A\n• B".
      if (sources != null && sources.length() > 0) {
        StringBuilder out = new StringBuilder(answer).append("\n\nSources:");
        for (int i = 0; i < sources.length(); i++) {
          JSONObject source = sources.getJSONObject(i);
          out.append("\n• ").append(source.optString("title", "Source"));
        }
        answer = out.toString();
      }
      String finalAnswer = answer;
      main.post(() -> callback.complete(finalAnswer, true));
    } catch (Exception error) {
      // Connection errors, timeouts and malformed JSON all land here; an exception without a
      // message falls back to a fixed text.
      String message = error.getMessage() == null ? "Product AI is not connected. Start the included backend." : error.getMessage();
      main.post(() -> callback.complete(message, false));
    } finally {
      // Runs on success and failure alike, releasing the connection after the callback has been
      // posted.
      if (connection != null) connection.disconnect();
    }
  }

  void close() { executor.shutdownNow(); }

  /**
   * Joins lines without their line breaks, which leaves a JSON body parseable.
   */
  private static String read(InputStream stream) throws Exception {
    if (stream == null) return "{}";
    StringBuilder out = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) out.append(line);
    }
    return out.toString();
  }
}
