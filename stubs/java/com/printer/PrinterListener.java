/*
 * Stand-in for the Bluetooth printer SDK's listener (the SDK is not served): receives what the
 * printer answers after a print.
 */
package com.printer;

import java.util.Vector;

public interface PrinterListener {
    PrinterResult.Status parseResponse(Vector<Byte> data);
}
