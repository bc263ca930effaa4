package com.reyun.solar.engine;

/**
 * What the host app hands to {@code SolarEngine.initialize}: the feature switches (all on by
 * default) and the address of the SDK's server. The code names no server, so the caller gives it.
 */
public class SolarEngineConfig {
    /**
     * All switches start on, so a new config passed as it is enables every feature. initialize
     * also makes such a config when it is given null.
     */
    private boolean enableAttribution = true;
    private boolean enableAnalytics = true;
    private boolean enableUA = true;
    private boolean enableLanguage = true;
    private boolean enableScreenWH = true;
    private boolean enableNetworkType = true;
    // HTTP base address, for example "http://127.0.0.1:8080"
    private String serverUrl = "";
    // Optional socket address "host:port"; empty means HTTP only
    private String socketAddress = "";

    public boolean isEnableAttribution() {
        return enableAttribution;
    }

    public void setEnableAttribution(boolean enableAttribution) {
        this.enableAttribution = enableAttribution;
    }

    public boolean isEnableAnalytics() {
        return enableAnalytics;
    }

    public void setEnableAnalytics(boolean enableAnalytics) {
        this.enableAnalytics = enableAnalytics;
    }

    public boolean isEnableUA() {
        return enableUA;
    }

    public void setEnableUA(boolean enableUA) {
        this.enableUA = enableUA;
    }

    public boolean isEnableLanguage() {
        return enableLanguage;
    }

    public void setEnableLanguage(boolean enableLanguage) {
        this.enableLanguage = enableLanguage;
    }

    public boolean isEnableScreenWH() {
        return enableScreenWH;
    }

    public void setEnableScreenWH(boolean enableScreenWH) {
        this.enableScreenWH = enableScreenWH;
    }

    public boolean isEnableNetworkType() {
        return enableNetworkType;
    }

    public void setEnableNetworkType(boolean enableNetworkType) {
        this.enableNetworkType = enableNetworkType;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * No check is made here. Null and empty both leave the base address empty in
     * DomainNameManager.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getSocketAddress() {
        return socketAddress;
    }

    /**
     * Null is read as empty, which means HTTP only.
     */
    public void setSocketAddress(String socketAddress) {
        this.socketAddress = socketAddress;
    }
}
