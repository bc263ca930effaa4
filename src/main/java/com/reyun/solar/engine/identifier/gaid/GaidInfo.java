package com.reyun.solar.engine.identifier.gaid;

public class GaidInfo {
    /**
     * Listeners read these fields directly; getTimes and getType are fields, not methods.
     */
    public String gaid;
    // true when the user limits ad tracking
    public boolean isGaidLimit;
    // "open" when ad tracking is limited, else "close"
    public String isGaidLimitDesc;
    // ms from the start of the look-up to its end
    public long allDuration;
    // ms of the try that worked
    public long currentTimeDuration;
    // the number of the try that worked
    public int getTimes;
    // how it was got: "2" through AdvertisingIdClient
    public String getType;
}
