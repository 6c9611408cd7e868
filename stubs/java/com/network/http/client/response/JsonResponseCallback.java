/*
 * Stand-in (see HttpManager): the answer to one request, on the main thread.
 */
package com.network.http.client.response;

import org.json.JSONObject;

public abstract class JsonResponseCallback {
    public abstract void onSuccess(int statusCode, JSONObject response);

    public abstract void onFailure(int statusCode, String errorMessage);
}
