/*
 * Builds a request object that fastjson turns into JSON. Device and credential values are copied
 * from a DeviceProfile into the nested RequestWrapper, and optional parameter parts are set
 * through the setters. signRequest or setCredentials then builds an HttpRequest whose path list
 * records which optional parts are present, and signs it. Signing should therefore come after
 * every param is set. buildJson serializes a request and, when params.token is non-empty, adds the
 * transcript text, parsed as JSON, under that token inside the "request" object. refresh gives a
 * new id and timestamp so one instance can be reused.
 */
package com.alibaba.speech.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.UUID;

public class ApiRequest {

    /**
     * Optional request parts; a null field adds no path segment when the request is signed.
     */
    public static class RequestParams{
        public AppInfo appInfo = null;
        public AppInfo.AppInfoExtra extra = null;
        public AudioConfig audioConfig = null;
        public EmptyMarker marker = null;

        /**
         * Transcript and token are kept out of the serialized params, because buildJson inserts
         * them under the request object instead.
         */
        @JSONField(serialize = false)
        public Transcript transcript = null;

        @JSONField(serialize = false)
        public String token = null;

        public EmptyConfig config = null;
    }

    private String version = "4.0";
    /**
     * 32-character hex id: the 36-character UUID string with its four hyphens removed.
     */
    private String requestId = UUID.randomUUID().toString().replaceAll("-", "");

    private String apiKey;
    private Boolean hasAppInfo = false;
    /**
     * Set once at construction; only refresh updates it.
     */
    private long timestamp = System.currentTimeMillis();

    public RequestParams params = new RequestParams();
    public RequestWrapper request = new RequestWrapper();

    public ApiRequest(){}

    public ApiRequest(DeviceProfile deviceProfile){fillFromDeviceProfile(deviceProfile);}

    /**
     * Locale.UK fixes English day and month abbreviations, and the zero-offset zone prints GMT, so
     * the text does not depend on the device locale or zone. A new SimpleDateFormat per call
     * avoids sharing that non-thread-safe class.
     */
    public static String formatGmtDate(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.UK);
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return format.format(date);
    }

    public JSONObject buildJson(ApiRequest apiRequest) {
        JSONObject jsonObject = (JSONObject) JSON.toJSON(apiRequest);

        // The merge runs only for a non-null, non-empty token; transcript must then be non-null
        // and its text must be accepted by JSON.parse, or this throws.
        if (apiRequest.params.token != null && !apiRequest.params.token.equals("")){
            JSONObject obj = jsonObject.getJSONObject("request");
            // The text is parsed, so it is embedded as a JSON value rather than as a quoted
            // string.
            obj.put(apiRequest.params.token, JSON.parse(apiRequest.params.transcript.text));
            jsonObject.put("request", obj);
        }
        return jsonObject;
    }

    /**
     * Gives a fresh id and time without touching params, credentials or an existing signature.
     */
    public void refresh(){
        requestId = UUID.randomUUID().toString().replaceAll("-", "");
        timestamp = System.currentTimeMillis();
    }

    /**
     * Keeps hasAppInfo in step with whether an app info part is present.
     */
    public void setAppInfo(AppInfo appInfo)
    {
        params.appInfo = appInfo;
        setHasAppInfo(appInfo != null);
    }

    /**
     * The profile must be non-null. The user token goes into authInfo.version, replacing its "3.0"
     * default, the device token into token and the serial number into ticket.
     */
    public void fillFromDeviceProfile(DeviceProfile deviceProfile)
    {
        request.authInfo.accessKey = deviceProfile.getUserId();
        request.authInfo.secretKey = deviceProfile.getUserKey();
        request.authInfo.version = deviceProfile.getUserToken();
        request.authInfo.token = deviceProfile.getDeviceToken();
        request.authInfo.ticket = deviceProfile.getSerialNumber();
        request.signedRequest.buildType = deviceProfile.getBuildType();
        request.signedRequest.androidId = deviceProfile.getAndroidId();
        request.signedRequest.brand = deviceProfile.getBrand();
        request.signedRequest.imei = deviceProfile.getImei();
        request.signedRequest.model = deviceProfile.getModel();
        request.signedRequest.macAddress = deviceProfile.getMacAddress();
        request.signedRequest.imsi = deviceProfile.getImsi();
        request.signedRequest.language = deviceProfile.getLanguage();
        request.signedRequest.timeZone = deviceProfile.getTimeZone();
        request.signedRequest.display = deviceProfile.getDisplay();
        request.signedRequest.osVersion = deviceProfile.getOsVersion();
        request.signedRequest.networkType = deviceProfile.getNetworkType();
    }

    public void setHasAppInfo(Boolean has)
    {
        hasAppInfo = has;
    }

    public void setApiKey(String apikey)
    {
        apiKey = apikey;
    }

    /**
     * Signs with the current time formatted as a GMT date string.
     */
    public void setCredentials(String key, String secret)
    {
        String date = formatGmtDate(new Date());
        signRequest(key, secret, date);
    }

    /**
     * Replaces any earlier HttpRequest, so each call rebuilds the path list from the params
     * present now. One segment is added per non-null part, in the order appInfo, marker, config,
     * audioConfig, and the signature covers that list.
     */
    public void signRequest(String key, String secret , String date)
    {
        request.httpRequest = new HttpRequest();
        if (params.appInfo != null)
            request.httpRequest.addPath("");
        if (params.marker != null)
            request.httpRequest.addPath("");
        if (params.config != null)
            request.httpRequest.addPath("");
        if (params.audioConfig != null)
            request.httpRequest.addPath("");
        request.httpRequest.setCredentials(key, secret, date);
    }

    /**
     * Wraps raw content in a new AppInfo, replacing any earlier one and setting hasAppInfo to
     * true.
     */
    public void setAppInfoContent(String content)
    {
        AppInfo appInfo = new AppInfo();
        appInfo.body = content;
        setAppInfo(appInfo);
    }

    /**
     * Creates the audio config on first use; both values are strings, such as "16000" for the
     * rate.
     */
    public void setFormatAndRate(String format, String sampleRate)
    {
        if (params.audioConfig == null)
            params.audioConfig = new AudioConfig();
        setFormat(format);
        params.audioConfig.setSampleRate(sampleRate);
    }

    /**
     * Also creates the audio config lazily, so it can be called before setFormatAndRate.
     */
    public void setFormat(String format)
    {
        if (params.audioConfig == null)
            params.audioConfig = new AudioConfig();
        params.audioConfig.setFormat(format);
    }
}
