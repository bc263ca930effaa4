/*
 * Holds one request's settings and routes its outcome: the queue reads the header, query params,
 * retry flags and stack manager from its own threads, then calls one of deliverResponse or
 * deliverError. deliverResponse parses the body through the subclass and turns a parse failure
 * into an error, so a listener never receives an exception. Setters should run before the request
 * is queued.
 */
package com.reyun.solar.engine.network;

import com.reyun.solar.engine.network.toolbox.NetworkStackManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the SDK's server. Both listeners get the request back, so a caller can tell its
 * requests apart.
 *
 * @param <T> the parsed answer
 */
public abstract class Request<T> {

    public interface Listener<T> {
        void onResponse(T response, Request<?> request);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error, Request<?> request);
    }

    private final ErrorListener errorListener;
    private final Listener<T> listener;
    private Map<String, String> header = new HashMap<>();
    private Map<String, String> params = new HashMap<>();
    /**
     * All three retry flags default to false, so a request is sent once unless it opts in.
     */
    private boolean shouldRetryConnectionErrors;
    private boolean shouldRetryServerErrors;
    private boolean shouldRetryUnKnownHostErrors;
    private NetworkStackManager networkStackManager;
    /**
     * Volatile because a network thread writes it and the caller's thread may read it.
     */
    private volatile long duration;

    protected Request(ErrorListener errorListener, Listener<T> listener) {
        this.errorListener = errorListener;
        this.listener = listener;
    }

    /** The body sent to the server. */
    public abstract byte[] getBody();

    /** Turns the server's 2xx body into the answer. */
    protected abstract T parseResponse(byte[] data) throws Exception;

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    /** Sent as the query string of the request's address. */
    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public boolean isShouldRetryConnectionErrors() {
        return shouldRetryConnectionErrors;
    }

    public void setShouldRetryConnectionErrors(boolean shouldRetryConnectionErrors) {
        this.shouldRetryConnectionErrors = shouldRetryConnectionErrors;
    }

    public boolean isShouldRetryServerErrors() {
        return shouldRetryServerErrors;
    }

    public void setShouldRetryServerErrors(boolean shouldRetryServerErrors) {
        this.shouldRetryServerErrors = shouldRetryServerErrors;
    }

    public boolean isShouldRetryUnKnownHostErrors() {
        return shouldRetryUnKnownHostErrors;
    }

    public void setShouldRetryUnKnownHostErrors(boolean shouldRetryUnKnownHostErrors) {
        this.shouldRetryUnKnownHostErrors = shouldRetryUnKnownHostErrors;
    }

    public NetworkStackManager getNetworkStackManager() {
        return networkStackManager;
    }

    public void setNetworkStackManager(NetworkStackManager networkStackManager) {
        this.networkStackManager = networkStackManager;
    }

    /** Milliseconds from sending to the answer of the last attempt. */
    public long getDuration() {
        return duration;
    }

    /**
     * Stores the duration first, so getDuration is already set when either listener runs. A parse
     * failure is passed on as an error whose response records status 200 and the raw bytes, with
     * the exception as its cause.
     */
    void deliverResponse(byte[] data, long duration) {
        this.duration = duration;
        T response;
        try {
            response = parseResponse(data);
        } catch (Exception e) {
            deliverError(new VolleyError("unreadable answer", new NetworkResponse(200, data), e));
            return;
        }
        // A null listener is allowed: the answer is then parsed and dropped.
        if (listener != null) {
            listener.onResponse(response, this);
        }
    }

    void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error, this);
        }
    }
}
