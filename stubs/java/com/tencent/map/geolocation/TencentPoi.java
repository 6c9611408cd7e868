/*
 * Stand-in for the Tencent location SDK's place of interest (the SDK is not served).
 */
package com.tencent.map.geolocation;

public class TencentPoi {
    private final String address;

    public TencentPoi(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
