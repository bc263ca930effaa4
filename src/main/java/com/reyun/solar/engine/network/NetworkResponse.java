package com.reyun.solar.engine.network;

/**
 * The server's answer: its status code and raw body.
 */
public class NetworkResponse {
    /**
     * An HTTP status, or 200 for any line a socket answered with.
     */
    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
