/*
 * Stand-in for the Tencent location SDK's request (the SDK is not served): how often to report.
 */
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    private long interval = 10000;
    private int requestLevel;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }
}
