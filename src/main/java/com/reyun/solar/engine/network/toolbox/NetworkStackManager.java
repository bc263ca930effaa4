/*
 * Pairs one chosen stack with a retry count, which RequestQueue reads once per request. The
 * Builder keeps the first stack added unless a later one is marked default, and build copies its
 * two fields into a manager whose fields are final.
 */
package com.reyun.solar.engine.network.toolbox;

/**
 * The stack a request is sent over, and how often a failed send is tried again.
 */
public class NetworkStackManager {
    private final SolarEngineStack stack;
    /**
     * Retries after the first send: 0, the Builder's default, means a single attempt.
     */
    private final int maxRetryCount;

    private NetworkStackManager(SolarEngineStack stack, int maxRetryCount) {
        this.stack = stack;
        this.maxRetryCount = maxRetryCount;
    }

    /** The default stack. */
    public SolarEngineStack getStack() {
        return stack;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public static class SolarEngineStack {
        public static final int TYPE_SOCKET = 1;
        /**
         * The queue tests only for TYPE_HTTP; every other value is sent over a socket.
         */
        public static final int TYPE_HTTP = 2;
        private final int type;
        private final String host;
        private final String path;
        private final int timeoutMs;

        /**
         * @param host the HTTP base address, or "host:port" for a socket
         */
        public SolarEngineStack(int type, String host, String path, int timeoutMs) {
            this.type = type;
            this.host = host;
            this.path = path;
            this.timeoutMs = timeoutMs;
        }

        public int getType() {
            return type;
        }

        public String getHost() {
            return host;
        }

        public String getPath() {
            return path;
        }

        public int getTimeoutMs() {
            return timeoutMs;
        }
    }

    public static class Builder {
        private SolarEngineStack stack;
        private int maxRetryCount;

        public Builder addNetworkStack(SolarEngineStack stack, boolean isDefault) {
            // Example: adding A (false) then B (false) keeps A; adding C (true) then replaces it
            // with C.
            if (isDefault || this.stack == null) {
                this.stack = stack;
            }
            return this;
        }

        public Builder addDefaultStackMaxRetryCount(int maxRetryCount) {
            this.maxRetryCount = maxRetryCount;
            return this;
        }

        /**
         * With no stack added, the manager's stack is null.
         */
        public NetworkStackManager build() {
            return new NetworkStackManager(stack, maxRetryCount);
        }
    }
}
