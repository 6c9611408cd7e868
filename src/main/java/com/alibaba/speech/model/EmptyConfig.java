/*
 * Type with no fields; a non-null instance in params adds one path segment when ApiRequest signs.
 */
package com.alibaba.speech.model;

public class EmptyConfig {
}
