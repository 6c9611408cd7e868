/*
 * Stand-in for the small okhttp3 wrapper library the app posts its forms through (not served):
 * new HttpManager(client).newRequest().url(u).params(map).tag(t).enqueue(callback) posts the
 * params as a form and answers on the main thread.
 */
package com.network.http.client;

import com.network.http.client.builder.RequestBuilder;

import okhttp3.OkHttpClient;

public class HttpManager {
    private final OkHttpClient client;

    public HttpManager(OkHttpClient client) {
        this.client = client;
    }

    public RequestBuilder newRequest() {
        return new RequestBuilder(client);
    }
}
