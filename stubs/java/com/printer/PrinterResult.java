/*
 * Stand-in for the Bluetooth printer SDK's result (the SDK is not served).
 */
package com.printer;

public class PrinterResult {
    public enum Status {
        OK, FAILED
    }
}
