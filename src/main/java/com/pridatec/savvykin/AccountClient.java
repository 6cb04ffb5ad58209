/*
 * Sends account emails by POSTing JSON to a configured base URL and reports each outcome through a
 * callback on the main thread. The two send methods build or take a payload and hand it, with
 * fixed success and failure texts, to postEmail. postEmail checks the cloud configuration, the
 * session token and that the payload's email matches the session email. Only then does it queue
 * the request on a single background thread, so sends run one at a time. Every result, including
 * early refusals, is posted through the main-looper Handler, and close shuts the executor down.
 */
package com.pridatec.savvykin;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountClient {
    /**
     * Receives whether the email was accepted plus a user-facing message; every call comes through
     * post, so it always runs on the main thread.
     */
    interface Callback { void complete(boolean sent, String message); }

    private final String baseUrl; private final SessionStore session;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    AccountClient(String baseUrl, SessionStore session) {
        this.session = session;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    void sendCreatedEmail(String firstName, String lastName, String email, JSONArray selectedStores,
                          Callback callback) {
        JSONArray safeStores=new JSONArray();
        if(selectedStores!=null){
            // Keeps at most five stores and skips entries that are not JSON objects; each becomes
            // one "name — address" string, with optString giving empty text for a missing field.
            for(int i=0;i<selectedStores.length()&&safeStores.length()<5;i++){
                JSONObject store=selectedStores.optJSONObject(i);
                if(store!=null){safeStores.put(store.optString("name")+" — "+store.optString("address"));}
            }
        }
        JSONObject payload=new JSONObject();
        // The email field matters most here, because postEmail compares it with the signed-in
        // address and refuses the send on a mismatch.
        try{payload.put("firstName",firstName).put("lastName",lastName).put("email",email).put("stores",safeStores);}catch(Exception ignored){}
        postEmail("v1/account-created",payload,
                "Account created. Check your email for the JustMyPick confirmation.",
                "Profile saved, but the confirmation email could not be sent yet.",callback);
    }

    /**
     * The caller's payload must carry an "email" field matching the session address, or postEmail
     * refuses it before any network work.
     */
    void sendShoppingList(JSONObject payload, Callback callback) {
        postEmail("v1/shopping-list-email",payload,
                "Your printable shopping list was emailed successfully.",
                "The list is saved in JustMyPick, but the email could not be sent yet.",callback);
    }

    private void postEmail(String path, JSONObject payload, String successMessage,
                           String failureMessage, Callback callback){
        // Refusals go through post rather than calling the callback directly, so callers always
        // get results asynchronously on the main thread.
        if(!CloudAccountClient.configured()||session.token().isEmpty()){
            post(callback,false,"Your data is saved on this phone. Sign in to a verified cloud account from Profile to enable email.");
            return;
        }
        if(!session.email().equalsIgnoreCase(payload.optString("email",""))){
            post(callback,false,"Email can only be sent to the signed-in, verified account address.");
            return;
        }
        // Adds a fresh random requestId to the caller's own payload object, replacing any earlier
        // one, so resending the same object carries a new id.
        try{payload.put("requestId",UUID.randomUUID().toString());}catch(Exception ignored){}
        executor.execute(() -> sendEmailRequest(path,payload,callback,successMessage,failureMessage));
    }

    private void sendEmailRequest(String path,JSONObject payload,Callback callback,
                                  String successMessage,String failureMessage){
        HttpURLConnection connection = null;
        try {
                                connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                // Redirects are not followed, so a 3xx status takes the non-2xx branch and is
                // reported as a failure.
                connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST"); connection.setConnectTimeout(8000);
            // Exceeding the 8 s connect or 15 s read limit raises SocketTimeoutException, which
            // friendlyEmailError turns into the timeout message.
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + session.token());
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // A 2xx response is read from the input stream and any other from the error stream; a
            // body that is not a JSON object throws here and ends in the catch with the failure
            // text.
            JSONObject body = new JSONObject(read(status >= 200 && status < 300 ?
                    connection.getInputStream() : connection.getErrorStream()));
            if (status < 200 || status >= 300) {
                // The server's "error" text becomes the exception message, so friendlyEmailError
                // shows it when usable and the fixed failure message otherwise.
                throw new IllegalStateException(body.optString("error", failureMessage));
            }
            post(callback, true, successMessage);
        } catch (Exception error) {
            post(callback, false, friendlyEmailError(error, failureMessage));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Joins lines without separators and caps the total at 32 × 1024 = 32768 characters; a null
     * stream, as when an error response has no body, yields "{}".
     */
    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "{}";
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (result.length() + line.length() > 32 * 1024) {
                    throw new IllegalStateException("Email response was too large.");
                }
                result.append(line);
            }
        }
        return result.toString();
    }

    private void post(Callback callback, boolean sent, String message) {
        main.post(() -> callback.complete(sent, message));
    }

    static String endpointIssue(String baseUrl){
        String value=String.valueOf(baseUrl).toLowerCase(Locale.ROOT);
        if(value.contains("10.0.2.2")){
            return "Email is not connected in this physical-phone test build yet. Your "
                    +"profile is saved. Connect JustMyPick's secure online email service, then tap Retry.";
        }
        if(value.contains(".example")){
            return "Email is not connected in this production build yet. Your profile "
                    +"is saved. Connect JustMyPick's secure online email service, then tap Retry.";
        }
        return "";
    }

    /**
     * Network-unreachable and timeout errors get fixed texts. An IllegalStateException message
     * passes through only if it is non-blank and at most 220 characters, so a 230-character server
     * error falls back.
     */
    private static String friendlyEmailError(Exception error,String fallback){
        if(error instanceof ConnectException||error instanceof UnknownHostException){
            return "JustMyPick could not reach its mail service. Keep the JustMyPick Mail "
                    +"Service running and make sure this phone and the service are online, then tap Retry.";
        }
        if(error instanceof SocketTimeoutException){
            return "The JustMyPick mail service took too long to respond. Check the "
                    +"connection and tap Retry.";
        }
        if(error instanceof IllegalStateException){
            String message=error.getMessage();
            if(message!=null&&!message.trim().isEmpty()&&message.length()<=220){
                return message;
            }
        }
        return fallback;
    }

    /**
     * shutdownNow also interrupts a request in progress, which then fails into the catch and posts
     * a failure.
     */
    void close() { executor.shutdownNow(); }
}
