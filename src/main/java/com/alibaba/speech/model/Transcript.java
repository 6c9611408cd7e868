/*
 * Holds text that buildJson parses as JSON and inserts under the token key.
 */
package com.alibaba.speech.model;

public class Transcript {
    public String text;
}
