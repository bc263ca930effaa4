/*
 * Maps a request-type code to its address. The HTTP base and the socket address come from the
 * config that SolarEngine holds, and the path is fixed per type. Callers combine base and path
 * themselves.
 */
package com.reyun.solar.engine.core;

import com.reyun.solar.engine.SolarEngineConfig;

/**
 * The server addresses of each request type, taken from the config handed to initialize. Each
 * type has its own path under the base address.
 */
public final class DomainNameManager {
    /**
     * These codes are the only ones pathOf accepts; any other code throws
     * IllegalArgumentException.
     */
    public static final int TYPE_ATTRIBUTION = 4;
    public static final int TYPE_UA_ATTRIBUTION = 10;
    public static final int TYPE_RE_ATTRIBUTION = 11;
    public static final int TYPE_REMOTE_CONFIG = 12;
    public static final int TYPE_LOG = 13;

    private static final DomainNameManager INSTANCE = new DomainNameManager();

    public static final class DomainName {
        private final String domainName;
        private final String domainNameSocket;
        private final String path;

        DomainName(String domainName, String domainNameSocket, String path) {
            this.domainName = domainName;
            this.domainNameSocket = domainNameSocket;
            this.path = path;
        }

        /** The HTTP base address. */
        public String getDomainName() {
            return domainName;
        }

        /** The socket address "host:port", empty when there is none. */
        public String getDomainNameSocket() {
            return domainNameSocket;
        }

        public String getPath() {
            return path;
        }
    }

    private DomainNameManager() {
    }

    public static DomainNameManager getInstance() {
        return INSTANCE;
    }

    public DomainName getDomainName(int type) {
        SolarEngineConfig config = SolarEngine.getInstance().getConfig();
        String serverUrl = config == null || config.getServerUrl() == null ? "" : config.getServerUrl();
        String socket = config == null || config.getSocketAddress() == null ? "" : config.getSocketAddress();
        return new DomainName(serverUrl, socket, pathOf(type));
    }

    private static String pathOf(int type) {
        switch (type) {
            case TYPE_ATTRIBUTION:
                return "/attribution";
            case TYPE_UA_ATTRIBUTION:
                return "/attribution/ua";
            case TYPE_RE_ATTRIBUTION:
                return "/attribution/re";
            case TYPE_REMOTE_CONFIG:
                return "/remote_config";
            case TYPE_LOG:
                return "/log";
            default:
                throw new IllegalArgumentException("unknown domain type " + type);
        }
    }
}
