/*
 * STAND-IN (test and example side only): the SDK's server, which can't be had here. One small HTTP
 * and socket server on loopback (ports chosen by the system) that answers attribution, remote
 * config and log posts. Every answer is computed from the request: the Sig header is checked against
 * the body with the shared key, the device's ids are looked up in the click records it was given,
 * and remote config serves the parameters it was given, an experiment's group picked from the
 * distinct id unless the request's experiment_history names one.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests from both listeners go through the synchronized answer method, which records each one
 * in received and then dispatches on its path. A socket request is one JSON line holding path, an
 * optional headers object and body, and gets one JSON line back before the connection closes. The
 * add methods can run while the server threads read their lists, which are copy-on-write for that
 * reason. Attribution checks the signature first and does no lookup on a mismatch (status 101). It
 * then scans click records in the order they were added, trying _gaid, _android_id, _oaid and then
 * _distinct_id on each, and only records with the same result key count, so the first record that
 * matches wins. An experiment group is the distinct id's hashCode floorMod the group count, unless
 * the history names one of its groups. close stops both listeners.
 */
public final class SdkServerStandIn implements Closeable {
    private static final String[] DEVICE_IDS = {"_gaid", "_android_id", "_oaid", "_distinct_id"};
    private final String hmacKey;
    private final HttpServer http;
    private final ServerSocket socket;
    private final List<String[]> clickRecords = new CopyOnWriteArrayList<>();
    private final List<JSONObject> parameters = new CopyOnWriteArrayList<>();
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    /** @param hmacKey the key that a request's Sig must be made with */
    public SdkServerStandIn(String hmacKey) throws Exception {
        this.hmacKey = hmacKey;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", exchange -> {
            JSONObject body;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))) {
                body = new JSONObject(reader.lines().reduce("", String::concat));
            } catch (Exception e) {
                body = new JSONObject();
            }
            byte[] answer = answer(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Sig"), body)
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
        socket = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(this::acceptSockets, "SdkServerStandIn-socket");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String socketAddress() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    /** A click: the device with this id is attributed to attribution, under resultKey (data, ua_data or re_data). */
    public void addClickRecord(String resultKey, String deviceId, JSONObject attribution) {
        clickRecords.add(new String[]{resultKey, deviceId, attribution.toString()});
    }

    public void addParameter(String name, int type, Object value) throws Exception {
        parameters.add(new JSONObject().put("name", name).put("type", type).put("value", value));
    }

    /** An experiment on one parameter: groupIds[i] serves values[i]. */
    public void addExperiment(String name, int type, String entityId, String[] groupIds, Object[] values) throws Exception {
        JSONArray groups = new JSONArray();
        for (int i = 0; i < groupIds.length; i++) {
            groups.put(new JSONObject().put("group_id", groupIds[i]).put("value", values[i]));
        }
        parameters.add(new JSONObject().put("name", name).put("type", type).put("entity_id", entityId).put("groups", groups));
    }

    /** Every request so far, as {"path", "sig", "body"}. */
    public List<JSONObject> received(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        for (JSONObject request : received) {
            if (request.optString("path").equals(path)) {
                bodies.add(request.optJSONObject("body"));
            }
        }
        return bodies;
    }

    private synchronized JSONObject answer(String path, String sig, JSONObject body) {
        try {
            received.add(new JSONObject().put("path", path).put("sig", sig).put("body", body));
            switch (path) {
                case "/attribution":
                    return attribution("data", sig, body);
                case "/attribution/ua":
                    return attribution("ua_data", sig, body);
                case "/attribution/re":
                    return attribution("re_data", sig, body);
                case "/remote_config":
                    return remoteConfig(body);
                case "/log":
                    return new JSONObject().put("status", 0);
                default:
                    return new JSONObject().put("status", 404).put("msg", "no such path " + path);
            }
        } catch (Exception e) {
            return new JSONObject(Map.of("status", 500, "msg", String.valueOf(e)));
        }
    }

    private JSONObject attribution(String resultKey, String sig, JSONObject body) throws Exception {
        StringBuilder signed = new StringBuilder("_appkey=").append(body.optString("_appkey")).append('&');
        if (body.has("_distinct_id")) {
            signed.append("_distinct_id=").append(body.getString("_distinct_id").trim())
                    .append("&_distinct_id_type=").append(body.optString("_distinct_id_type")).append('&');
        }
        signed.append("_ts=").append(body.optString("_ts"));
        if (!hmacMd5(signed.toString()).equals(sig)) {
            return new JSONObject().put("status", 101).put("msg", "signature mismatch");
        }
        for (String[] click : clickRecords) {
            for (String idKey : DEVICE_IDS) {
                if (click[0].equals(resultKey) && click[1].equals(body.optString(idKey, null))) {
                    return new JSONObject().put("status", 0).put(resultKey, new JSONObject(click[2]));
                }
            }
        }
        return new JSONObject().put("status", 0).put(resultKey, new JSONObject());
    }

    private JSONObject remoteConfig(JSONObject body) throws Exception {
        String distinctId = body.optString("_distinct_id");
        Map<String, String> history = new HashMap<>();
        JSONArray experimentHistory = body.optJSONArray("experiment_history");
        for (int i = 0; experimentHistory != null && i < experimentHistory.length(); i++) {
            JSONObject entry = experimentHistory.getJSONObject(i);
            history.put(entry.optString("entity_id"), entry.optString("group_id"));
        }
        JSONArray data = new JSONArray();
        for (JSONObject parameter : parameters) {
            JSONObject item = new JSONObject().put("name", parameter.get("name")).put("type", parameter.get("type"))
                    .put("data_status", 1).put("status", 1);
            JSONArray groups = parameter.optJSONArray("groups");
            if (groups == null) {
                data.put(item.put("value", parameter.get("value")).put("source", 1));
                continue;
            }
            String entityId = parameter.getString("entity_id");
            JSONObject group = groups.getJSONObject(Math.floorMod(distinctId.hashCode(), groups.length()));
            for (int i = 0; i < groups.length(); i++) {
                if (groups.getJSONObject(i).getString("group_id").equals(history.get(entityId))) {
                    group = groups.getJSONObject(i);
                }
            }
            data.put(item.put("value", group.get("value")).put("source", 2).put("subject_name", "_distinct_id")
                    .put("subject_value", distinctId).put("group_id", group.getString("group_id")).put("entity_id", entityId));
        }
        return new JSONObject().put("status", 0).put("data", data);
    }

    private String hmacMd5(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(hmacKey.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void acceptSockets() {
        while (!socket.isClosed()) {
            try (Socket connection = socket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                JSONObject line = new JSONObject(reader.readLine());
                JSONObject headers = line.optJSONObject("headers");
                JSONObject answer = answer(line.getString("path"), headers == null ? null : headers.optString("Sig", null),
                        line.getJSONObject("body"));
                Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(answer + "\n");
                writer.flush();
            } catch (Exception e) {
                // a broken connection ends only that request
            }
        }
    }

    @Override
    public void close() {
        http.stop(0);
        try {
            socket.close();
        } catch (Exception ignored) {
            // already closed
        }
    }
}
