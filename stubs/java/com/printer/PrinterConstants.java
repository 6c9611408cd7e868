/*
 * Stand-in for the Bluetooth printer SDK's ESC/POS parameter values (the SDK is not served).
 */
package com.printer;

public class PrinterConstants {
    public enum Justification {
        LEFT(0), CENTER(1), RIGHT(2);

        private final byte value;

        Justification(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    public enum DoubleStrikeMode {
        OFF(0), ON(1);

        private final byte value;

        DoubleStrikeMode(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }
}
