/*
 * Holds the method, a path list and headers for a signed call, and computes an HMAC-SHA1 signature
 * over them. setCredentials stores key, secret and date, then signs. buildStringToSign joins
 * method, accept, an encoded digest of the JSON path list, content type and date with newlines.
 * computeSignature keys an HMAC with the secret and returns a fixed prefix, the key id, a colon
 * and the encoded MAC. Key and secret are kept out of the JSON, while the signature goes into the
 * header, so every addPath call must come before setCredentials.
 */
package com.alibaba.speech.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.speech.util.EncodingUtil;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HttpRequest {

    /**
     * Wrapper so the path list serializes as an object holding a segments array.
     */
    private static class PathSegments{
        public ArrayList<String> segments = new ArrayList<String>();
    }

    public static class RequestHeader{

        public String accept = "json";

        /**
         * Serialized under the hyphenated HTTP header name.
         */
        @JSONField(name = "content-type")
        public String contentType = "";

        public String date;

        @JSONField(serialize = false)
        private String accessKeyId = "";

        @JSONField(serialize = false)
        private String accessKeySecret = "";

        public String signature;

    }

    public String method = "POST";
    /**
     * Null until the first addPath; the digest is taken over this field's JSON text.
     */
    public PathSegments paths = null;

    public RequestHeader header = new RequestHeader();

    private String computeSignature()
    {
        // getBytes uses the platform default charset, so the key bytes of a non-ASCII secret
        // depend on it.
        SecretKeySpec signingKey = new SecretKeySpec(header.accessKeySecret.getBytes(), "HmacSHA1");
        Mac mac = null;

        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        // The string to sign is rebuilt here, so it reflects the date set just before.
        byte[] b = mac.doFinal(buildStringToSign().getBytes());
        return "Dataplus " + header.accessKeyId + ":" + EncodingUtil.encode(b);
    }

    private String buildStringToSign(){
        // Any change to field order or separators changes the resulting signature.
        String result = method + "\n";
        result += header.accept + "\n";
        String bodyDigest = "";
        try {
            bodyDigest = EncodingUtil.encode(MessageDigest.getInstance("").
                    digest(JSON.toJSONString(paths).getBytes()));
            // If the digest cannot be made, this line and its newline are left out of the string
            // to sign.
            result += bodyDigest + "\n";
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        result += header.contentType + "\n";
        result += header.date;
        return result;
    }

    public void addPath(String path) {
        if (paths == null)
            paths = new PathSegments();
        paths.segments.add(path);
    }

    /**
     * Later path or header changes are not covered by the stored signature.
     */
    public void setCredentials(String key, String secret, String date){
        header.accessKeyId = key;
        header.accessKeySecret = secret;
        header.date = date;
        header.signature = computeSignature();
    }
}
