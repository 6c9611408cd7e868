/*
 * Stand-in for xUtils' HttpException (xUtils is not served): why a request failed.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
