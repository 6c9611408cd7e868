/*
 * Robolectric tests of request signing and JSON building. Credentials set the date header and
 * signature, fastjson serializes an ApiRequest to a fixed envelope, and buildJson places a
 * transcript under its token.
 */
package com.alibaba.speech.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    private static final String EPOCH = "Thu, 01 Jan 1970 00:00:00 GMT";

    @Test
    public void credentialsSignTheRequestWithHmacSha1() {
        HttpRequest request = new HttpRequest();
        // A Date at time zero pins the formatted date header, so the signature is the same on
        // every run.
        request.setCredentials("myKey", "mySecret", ApiRequest.formatGmtDate(new Date(0)));
        assertEquals(EPOCH, request.header.date);
        // The header is a fixed prefix, the key, a colon and the digest. It changes if the key,
        // the secret or the date changes.
        assertEquals("Dataplus myKey:VQLPKtM6xOJZxwNX0c95Ieh7rLw=", request.header.signature);
    }

    @Test
    public void requestSerializesToTheEnvelope() {
        ApiRequest request = new ApiRequest();
        request.setAppInfoContent("hello");
        request.setFormatAndRate("pcm", "8000");
        request.signRequest("myKey", "mySecret", EPOCH);

        // The expected string pins fastjson's alphabetical key order and every default value:
        // unset parts appear as empty objects, and priority is -1. Adding, renaming or reordering
        // any field breaks this test.
        assertEquals("{\"params\":{\"appInfo\":{\"body\":\"hello\",\"priority\":-1,\"version\":\"3.0\"},\"audioConfig\":{}},"
                + "\"request\":{\"authInfo\":{\"version\":\"3.0\"},\"data\":{\"item\":{}},"
                + "\"httpRequest\":{\"header\":{\"accept\":\"json\",\"content-type\":\"\",\"date\":\"" + EPOCH + "\","
                + "\"signature\":\"Dataplus myKey:VQLPKtM6xOJZxwNX0c95Ieh7rLw=\"},\"method\":\"POST\",\"paths\":{\"segments\":[\"\",\"\"]}},"
                + "\"payload\":{},\"sdkInfo\":{\"platform\":\"android\",\"version\":\"1.7.1-gds-android\"},\"signedRequest\":{}}}",
                JSON.toJSONString(request));
    }

    @Test
    public void buildJsonMergesTheTranscriptUnderTheRequestOnlyWithAToken() {
        ApiRequest request = new ApiRequest();
        request.params.transcript = new Transcript();
        request.params.transcript.text = "{\"words\":[\"ni\",\"hao\"]}";
        // With no token, the transcript is not merged, so request has no t1 key.
        assertFalse(request.buildJson(request).getJSONObject("request").containsKey("t1"));

        request.params.token = "t1";
        // With token t1, the transcript text is parsed as JSON and put under request.t1, so
        // words[1] is "hao".
        JSONObject json = request.buildJson(request);
        assertEquals("hao", json.getJSONObject("request").getJSONObject("t1").getJSONArray("words").getString(1));
        // sdkInfo is still present next to the merged transcript.
        assertEquals("1.7.1-gds-android", json.getJSONObject("request").getJSONObject("sdkInfo").getString("version"));
    }
}
