/*
 * Stand-in for the provider's API server, which can't be had here. HTTPS on 127.0.0.1 with the
 * certificate the build makes with keytool; each body is decrypted and each answer encrypted with
 * the app's own CryptoUtils, and answered by the "path" it names, in the shapes ApiClient and the
 * models read ({"status", "msg", "data"}). Answers are computed from the request and the data
 * file beside this one (api-data.json); users and their VIP time live in memory. It also listens
 * on the gateway ports that the data marks up, which the native engine stand-in connects to.
 */
package stubs.api;

import app.util.CryptoUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    private final JSONObject data;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final List<ServerSocket> gatewaySockets = new ArrayList<>();
    private HttpsServer server;

    public ApiServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray presetUsers = data.getJSONArray("users");
        for (int i = 0; i < presetUsers.length(); i++) {
            JSONObject user = presetUsers.getJSONObject(i);
            users.put(user.getString("username"), user);
        }
    }

    /**
     * Starts serving on a free port of 127.0.0.1 and returns the server's URL.
     */
    public String start(String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        openGateways();
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        for (ServerSocket socket : gatewaySockets) {
            socket.close();
        }
    }

    /**
     * The requests received at the path, oldest first, with their parameters.
     */
    public List<JSONObject> received(String path) {
        List<JSONObject> requests = new ArrayList<>();
        for (JSONObject request : received) {
            if (path.equals(request.optString("path"))) {
                requests.add(request);
            }
        }
        return requests;
    }

    private void openGateways() throws Exception {
        JSONArray locations = data.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            for (String list : new String[]{"gateways", "relayGateways"}) {
                JSONArray gateways = locations.getJSONObject(i).getJSONArray(list);
                for (int j = 0; j < gateways.length(); j++) {
                    JSONObject gateway = gateways.getJSONObject(j);
                    if (gateway.getBoolean("up")) {
                        listen(gateway.getString("ip"), gateway.getInt("port"));
                    }
                }
            }
        }
    }

    private void listen(String ip, int port) throws IOException {
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(ip), port));
        gatewaySockets.add(socket);
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket peer = socket.accept()) {
                    peer.getOutputStream().flush();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = new JSONObject(CryptoUtils.decryptDes(body));
            received.add(request);
            answer = answer(request, exchange.getRemoteAddress().getAddress().getHostAddress());
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] out = CryptoUtils.encryptDes(answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject answer(JSONObject request, String remoteIp) throws JSONException {
        String path = request.getString("path");
        JSONObject user;
        if (path.equals("/api/location.json") && !request.has("username")) {
            user = register();
        } else {
            user = users.get(request.optString("username"));
            if (user == null || !user.getString("password").equals(request.optString("password"))) {
                return status(-1, "Unknown user");
            }
        }
        switch (path) {
            case "/api/location.json":
                return config(user);
            case "/api/acquire.json":
                return acquire(user, request, remoteIp);
            case "/api/connectionLog.json":
            case "/api/speedStat.json":
                return ok(client(user));
            case "/api/payment/applyGooglePayment.json":
            case "/api/payment/applyGoogleSubs.json":
                return payment(user, request, path.endsWith("Subs.json"));
            default:
                return status(-404, "Unknown path " + path);
        }
    }

    private JSONObject register() throws JSONException {
        JSONObject user = new JSONObject();
        user.put("username", "u" + UUID.randomUUID().toString().substring(0, 8));
        user.put("password", UUID.randomUUID().toString());
        users.put(user.getString("username"), user);
        return user;
    }

    private JSONObject config(JSONObject user) throws JSONException {
        JSONObject config = new JSONObject(data.getJSONObject("config").toString());
        JSONArray locations = new JSONArray();
        JSONArray all = data.getJSONArray("locations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject location = all.getJSONObject(i);
            JSONObject shown = new JSONObject();
            for (String key : new String[]{"location", "country", "name", "info"}) {
                shown.put(key, location.getString(key));
            }
            locations.put(shown);
        }
        config.put("locations", locations);
        config.put("products", data.getJSONArray("products"));
        config.put("user", client(user));
        return ok(config);
    }

    private JSONObject acquire(JSONObject user, JSONObject request, String remoteIp) throws JSONException {
        JSONObject location = find(data.getJSONArray("locations"), "location", request.optString("location"));
        if (location == null) {
            return status(-3, "Unknown location");
        }
        if (location.optBoolean("vipOnly")) {
            long vipEnd = user.optLong("vipEndSec");
            if (vipEnd == 0) {
                return status(-15, "This location is for VIP users");
            }
            if (vipEnd < now()) {
                return status(-11, "Your VIP time has ended");
            }
        }
        JSONObject connection = new JSONObject();
        connection.put("geo", request.optString("localGeo"));
        connection.put("userIp", remoteIp);
        connection.put("user", client(user));
        connection.put("gateways", nodes(location, "gateways"));
        connection.put("relayGateways", nodes(location, "relayGateways"));
        return ok(connection);
    }

    private static JSONArray nodes(JSONObject location, String list) throws JSONException {
        JSONArray nodes = new JSONArray();
        JSONArray gateways = location.getJSONArray(list);
        for (int i = 0; i < gateways.length(); i++) {
            JSONObject gateway = gateways.getJSONObject(i);
            JSONObject node = new JSONObject();
            node.put("ip", gateway.getString("ip"));
            node.put("port", gateway.getInt("port"));
            node.put("location", location.getString("location"));
            nodes.put(node);
        }
        return nodes;
    }

    /**
     * A one-time product extends the VIP time by its duration in days; a subscription sets the
     * subscription and its end.
     */
    private JSONObject payment(JSONObject user, JSONObject request, boolean subscription) throws JSONException {
        JSONObject product = find(data.getJSONArray("products"), "id", request.optString("productId"));
        if (product == null || request.optString("token").isEmpty()) {
            return status(-5, "The payment could not be verified");
        }
        long duration = product.getLong("duration") * 86400;
        if (subscription) {
            user.put("subsId", product.getString("id"));
            user.put("subsEndSec", now() + duration);
        } else {
            user.put("vipEndSec", Math.max(now(), user.optLong("vipEndSec")) + duration);
        }
        return ok(client(user));
    }

    /**
     * The user as the app reads it, with its VIP state computed at this moment.
     */
    private static JSONObject client(JSONObject user) throws JSONException {
        long now = now();
        long vipEnd = user.optLong("vipEndSec");
        JSONObject client = new JSONObject();
        client.put("username", user.getString("username"));
        client.put("password", user.getString("password"));
        client.put("vipType", vipEnd > now ? 1 : 0);
        client.put("vipEndSec", vipEnd);
        client.put("vipRemainSec", Math.max(0, vipEnd - now));
        client.put("sessionTime", user.optLong("sessionTime"));
        client.put("dataTimeSec", now);
        if (user.has("subsId")) {
            client.put("subsId", user.getString("subsId"));
            client.put("subsEndSec", user.getLong("subsEndSec"));
        }
        return client;
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return status(0, "").put("data", data);
    }

    private static JSONObject status(int status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msg", msg);
    }
}
