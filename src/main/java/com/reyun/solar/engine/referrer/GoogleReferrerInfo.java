/*
 * Plain holder of the referrer details, with public fields set and read directly and no checks or
 * logic.
 */
package com.reyun.solar.engine.referrer;

/**
 * The install referrer details that Google Play gave.
 */
public class GoogleReferrerInfo {
    public String installReferrer;
    public long referrerClickTimestampSeconds;
    public long installBeginTimestampSeconds;
    public long referrerClickTimestampServerSeconds;
    public long installBeginTimestampServerSeconds;
    public String installVersion;
    public boolean googlePlayInstantParam;
}
