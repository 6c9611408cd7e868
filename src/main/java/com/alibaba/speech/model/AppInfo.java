/*
 * Plain app-info part of the request; defaults are version 3.0, empty body, null sign and nonce,
 * priority -1.
 */
package com.alibaba.speech.model;

public class AppInfo {

    public  String version = "3.0";
    public String body = "";

    public static class AppInfoExtra{}

    public String sign = null;
    public String nonce = null;
    public int priority = -1;
}
