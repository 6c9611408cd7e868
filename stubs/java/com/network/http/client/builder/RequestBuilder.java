/*
 * Stand-in (see HttpManager): builds one form POST. The answer reaches the callback on the main
 * thread: a JSON object body with a 2xx status goes to onSuccess, anything else (another status, a
 * body that is not JSON, a network error, a null param) to onFailure.
 */
package com.network.http.client.builder;

import android.os.Handler;
import android.os.Looper;

import com.network.http.client.response.JsonResponseCallback;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestBuilder {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final OkHttpClient client;
    private String url;
    private Map<String, String> params;
    private Object tag;

    public RequestBuilder(OkHttpClient client) {
        this.client = client;
    }

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public RequestBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void enqueue(final JsonResponseCallback callback) {
        try {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.add(param.getKey(), param.getValue());
                }
            }
            Request request = new Request.Builder().url(url).tag(tag).post(form.build()).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail(callback, 0, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final int code = response.code();
                    final String body = response.body().string();
                    if (!response.isSuccessful()) {
                        fail(callback, code, body);
                        return;
                    }
                    try {
                        final JSONObject json = new JSONObject(body);
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(code, json);
                            }
                        });
                    } catch (Exception e) {
                        fail(callback, code, body);
                    }
                }
            });
        } catch (Exception e) {
            callback.onFailure(0, e.toString());
        }
    }

    private static void fail(final JsonResponseCallback callback, final int code, final String message) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, message);
            }
        });
    }
}
