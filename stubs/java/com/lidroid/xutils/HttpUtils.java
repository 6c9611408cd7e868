/*
 * Stand-in for xUtils' HttpUtils (xUtils is not served): send() makes the request over okhttp3
 * (POST sends the body parameters as a form) and answers on the main thread: the response text to
 * onSuccess for a 2xx status, anything else to onFailure.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Returns nothing, while xUtils' send returns an HttpHandler. Only POST body parameters are
     * sent here, whereas xUtils also adds the params' query-string parameters to the URL.
     */
    public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params, final RequestCallBack<T> callBack) {
        Request.Builder request = new Request.Builder().url(url);
        if (method == HttpRequest.HttpMethod.POST) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.getBodyParameters().entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            request.post(form.build());
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(new HttpException(e), String.valueOf(e.getMessage()));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body().string();
                MAIN.post(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        if (code >= 200 && code < 300) {
                            callBack.onSuccess(new ResponseInfo<T>((T) body));
                        } else {
                            callBack.onFailure(new HttpException(code + " " + body), body);
                        }
                    }
                });
            }
        });
    }
}
