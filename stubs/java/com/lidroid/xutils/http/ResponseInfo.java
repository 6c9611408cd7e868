/*
 * Stand-in for xUtils' ResponseInfo (xUtils is not served): the answer to a request.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
