// Stand-in for the SDK's server (https://sdk.example/auth_sdk/… and sdk-test.example in debug builds), which is the
// game maker's and can't be had here. One small HTTP server on 127.0.0.1, on a port picked at start, answering
// Login/, ServerList/, SerEvent/ and GetSerNum/ in the {"auth":…,"desc":…} form: it signs players in as guests of
// their device, issues their tokens, and checks each sign and token that it is sent; a wrong one gets auth "0" and a
// message. It holds one game's data: its servers and its reward events. start() also points Ion at it, by wrapping
// Ion's request factory so that the SDK's hosts lead here, without touching the calling code.
package sdkserver;

import android.content.Context;
import android.net.Uri;

import com.dordetor.softstarsdk.RewardPage;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SdkServer {
    private static final String[][] SERVERS = {{"tw", "台灣一服"}};
    private static final String[][] EVENTS = {{"E001", "新手禮包", "新手專屬：金幣 x1000"}, {"E002", "週年慶禮包", "週年慶限定：鑽石 x50"}};

    private final HttpServer server;
    private final String secret;
    private final Map<String, String> uids = new HashMap<>();
    private final Map<String, JSONObject> players = new HashMap<>();

    private SdkServer(String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/auth_sdk/", this::handle);
        server.start();
    }

    /** Starts the server with the sign secret that the SDK uses, and points Ion at it. */
    public static SdkServer start(Context context) throws IOException {
        return start(context, "YOUR_SIGN_SECRET");
    }

    /** Starts the server with the given sign secret; one that the SDK does not share refuses every call. */
    public static SdkServer start(Context context, String secret) throws IOException {
        SdkServer sdkServer = new SdkServer(secret);
        Ion.Config config = Ion.getDefault(context).configure();
        AsyncHttpRequestFactory factory = config.getAsyncHttpRequestFactory();
        if (factory instanceof Redirect) {
            factory = ((Redirect) factory).original;
        }
        config.setAsyncHttpRequestFactory(new Redirect(factory, sdkServer.server.getAddress().getPort()));
        return sdkServer;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String call = exchange.getRequestURI().getPath().replaceAll("^/auth_sdk/|/$", "");
        String answer;
        try {
            answer = answer(call, form).toString();
        } catch (JSONException e) {
            answer = refusal(e.getMessage()).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String call, Map<String, String> form) throws JSONException {
        String gameId = form.get("GameID");
        String time = form.get("timecall");
        if (call.equals("Login")) {
            String deviceId = form.get("DeviceID");
            if (!RewardPage.md5(gameId + deviceId + secret + time).equals(form.get("sign"))) {
                return refusal("簽章錯誤，登入失敗");
            }
            String uid = uids.computeIfAbsent(gameId + "/" + deviceId, key -> String.valueOf(100001 + uids.size()));
            JSONObject player = new JSONObject().put("Uid", uid).put("Token", UUID.randomUUID().toString()).put("AccID", "guest" + uid);
            players.put(player.getString("Token"), player);
            return new JSONObject().put("auth", "1").put("desc", player);
        }
        String token = form.get("Token");
        JSONObject player = players.get(token);
        if (player == null || !player.getString("Uid").equals(form.get("Uid"))
                || !URLDecoder.decode(form.get("AccID")).equals(player.getString("AccID"))) {
            return refusal("登入資訊已失效，請重新登入");
        }
        if (!RewardPage.md5(form.get("AccID") + form.get("Uid") + secret + time + token).equals(form.get("sign"))) {
            return refusal("簽章錯誤");
        }
        switch (call) {
            case "ServerList":
                JSONArray servers = new JSONArray();
                for (String[] server : SERVERS) {
                    servers.put(new JSONObject().put("ServerID", server[0]).put("ServerName", server[1]));
                }
                return new JSONObject().put("auth", "1").put("desc", servers);
            case "SerEvent":
                JSONArray events = new JSONArray();
                for (String[] event : EVENTS) {
                    events.put(new JSONObject().put("SerID", event[0]).put("SerName", event[1]).put("SerMemo", event[2]));
                }
                return new JSONObject().put("auth", "1").put("desc", events);
            case "GetSerNum":
                for (String[] event : EVENTS) {
                    if (event[0].equals(form.get("SerID"))) {
                        String serial = RewardPage.md5(gameId + form.get("ServerID") + event[0] + player.getString("Uid"));
                        return new JSONObject().put("auth", "1").put("desc", serial.substring(0, 12).toUpperCase());
                    }
                }
                return refusal("查無此活動");
            default:
                return refusal("unknown call " + call);
        }
    }

    private static JSONObject refusal(String message) {
        try {
            return new JSONObject().put("auth", "0").put("desc", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the SDK's hosts to this server and hands every request on to Ion's own factory. */
    private static final class Redirect implements AsyncHttpRequestFactory {
        final AsyncHttpRequestFactory original;
        final int port;

        Redirect(AsyncHttpRequestFactory original, int port) {
            this.original = original;
            this.port = port;
        }

        @Override
        public AsyncHttpRequest createAsyncHttpRequest(Uri uri, String method, Headers headers) {
            if ("sdk.example".equals(uri.getHost()) || "sdk-test.example".equals(uri.getHost())) {
                uri = uri.buildUpon().scheme("http").encodedAuthority("127.0.0.1:" + port).build();
            }
            return original.createAsyncHttpRequest(uri, method, headers);
        }
    }
}
