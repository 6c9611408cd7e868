/*
 * Nested parts that ApiRequest serializes as its "request" object: SDK version and platform,
 * device fields under signedRequest, auth fields, the signed HttpRequest, and empty data and
 * payload holders. Every part except httpRequest is created eagerly, so callers can assign into
 * them without null checks. httpRequest stays null until ApiRequest signs.
 */
package com.alibaba.speech.model;

public class RequestWrapper {

    public static class DataHolder{
        public static class DataItem{
        }

        public DataItem item = new DataItem();
    }

    public static class SdkInfo{
        public String version = "1.7.1-gds-android";
        public String platform = "android";
    }

    public static class RequestDeviceInfo{
        public String buildType = null;
        public String imei = null;
        public String macAddress = null;
        public String imsi = null;
        public String brand = null;
        public String model = null;
        public String display = null;
        public String osVersion = null;
        public String networkType = null;
        public String language = null;
        public String timeZone = null;
        public String androidId = null;
    }

    public static class AuthInfo{
        /**
         * Default that fillFromDeviceProfile overwrites with the profile's user token.
         */
        public String version = "3.0";

        public String accessKey;
        public String secretKey;
        public String token;
        public String ticket;
    }

    public static class EmptyPayload{}

    public HttpRequest httpRequest = null;

    public DataHolder data = new DataHolder();

    public SdkInfo sdkInfo = new SdkInfo();

    public RequestDeviceInfo signedRequest = new RequestDeviceInfo();

    public AuthInfo authInfo = new AuthInfo();

    public EmptyPayload payload = new EmptyPayload();
}
