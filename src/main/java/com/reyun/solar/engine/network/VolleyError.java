package com.reyun.solar.engine.network;

/**
 * A failed request; networkResponse is set where the server answered.
 */
public class VolleyError extends Exception {
    /**
     * Null for unknown-host and connection failures. Set for non-2xx codes and unreadable answers.
     */
    public final NetworkResponse networkResponse;

    public VolleyError(String message, NetworkResponse networkResponse, Throwable cause) {
        super(message, cause);
        this.networkResponse = networkResponse;
    }
}
