/*
 * Runs each added request on one of four daemon threads and sends it over the stack its
 * NetworkStackManager holds, retrying inside one send call. Each attempt either throws, returns a
 * 2xx answer that is delivered at once, or returns another status that ends the loop unless it is
 * 5xx and the request retries server errors. Only the last error reaches the error listener, after
 * the attempts end.
 */
package com.reyun.solar.engine.network;

import com.reyun.solar.engine.network.toolbox.NetworkStackManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests on background threads over the request's default stack: an HTTP POST of the body,
 * or one line of JSON (path, headers, body) over a socket with one line back. A 2xx answer goes to
 * the listener, anything else to the error listener. Connection, server (5xx) and unknown-host
 * errors are tried again up to the stack manager's retry count where the request allows it.
 */
public class RequestQueue {
    private static final String TAG = "RequestQueue";
    /**
     * More than four requests in flight wait in the pool's queue; daemon threads do not keep the
     * process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "se-network");
        thread.setDaemon(true);
        return thread;
    });

    public void add(Request<?> request) {
        executor.execute(() -> send(request));
    }

    private void send(Request<?> request) {
        NetworkStackManager stackManager = request.getNetworkStackManager();
        // Read once, so every attempt of this request uses the same stack and retry count.
        NetworkStackManager.SolarEngineStack stack = stackManager.getStack();
        VolleyError lastError = null;
        // With maxRetryCount 1, attempts 0 and 1 run: two sends at most. A failure on the last
        // attempt leaves the loop just as a break does.
        for (int attempt = 0; attempt <= stackManager.getMaxRetryCount(); attempt++) {
            // Timed per attempt, so the duration handed on covers only the successful send.
            long start = System.currentTimeMillis();
            NetworkResponse response;
            try {
                // Only TYPE_HTTP picks HTTP; any other type goes over the socket.
                response = stack.getType() == NetworkStackManager.SolarEngineStack.TYPE_HTTP
                        ? sendHttp(request, stack) : sendSocket(request, stack);
            } catch (UnknownHostException e) {
                lastError = new VolleyError("unknown host " + stack.getHost(), null, e);
                if (request.isShouldRetryUnKnownHostErrors()) {
                    continue;
                }
                break;
            } catch (Exception e) {
                lastError = new VolleyError("connection failed: " + e.getMessage(), null, e);
                if (request.isShouldRetryConnectionErrors()) {
                    continue;
                }
                break;
            }
            if (response.statusCode >= 200 && response.statusCode < 300) {
                request.deliverResponse(response.data, System.currentTimeMillis() - start);
                return;
            }
            lastError = new VolleyError("status " + response.statusCode, response, null);
            // Example: 404 ends the loop at once; 503 tries again only if the request allows
            // server errors.
            if (response.statusCode < 500 || !request.isShouldRetryServerErrors()) {
                break;
            }
        }
        SolarEngineLogger.debug(TAG, "request failed: " + lastError.getMessage());
        request.deliverError(lastError);
    }

    private NetworkResponse sendHttp(Request<?> request, NetworkStackManager.SolarEngineStack stack) throws IOException {
        StringBuilder address = new StringBuilder(stack.getHost()).append(stack.getPath());
        char separator = '?';
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            address.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
        try {
            connection.setConnectTimeout(stack.getTimeoutMs());
            connection.setReadTimeout(stack.getTimeoutMs());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeader().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBody());
            }
            int status = connection.getResponseCode();
            // Statuses from 400 up carry their body on the error stream, which may be null;
            // readAll turns null into an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new NetworkResponse(status, readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Expects host as "name:port", split at the last colon. The body must be JSON object text, or
     * building the line throws and send treats it as a connection failure. Any line back counts as
     * status 200, so socket answers never take the 5xx retry path.
     */
    private NetworkResponse sendSocket(Request<?> request, NetworkStackManager.SolarEngineStack stack) throws Exception {
        String host = stack.getHost();
        int colon = host.lastIndexOf(':');
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1))),
                    stack.getTimeoutMs());
            socket.setSoTimeout(stack.getTimeoutMs());
            JSONObject line = new JSONObject();
            line.put("path", stack.getPath());
            line.put("headers", new JSONObject(request.getHeader()));
            line.put("body", new JSONObject(new String(request.getBody(), StandardCharsets.UTF_8)));
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(line + "\n");
            writer.flush();
            // Reads just one line; a socket closed before it gives null, raised as IOException so
            // send can retry it.
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (answer == null) {
                throw new IOException("socket closed without an answer");
            }
            return new NetworkResponse(200, answer.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Drains and closes the stream in 4096-byte chunks; a null stream yields an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
        return out.toByteArray();
    }
}
