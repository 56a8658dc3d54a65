/*
 * Base unchecked exception that the other exception types here extend; since it derives from
 * RuntimeException, methods need not declare it, and each constructor forwards to RuntimeException
 * unchanged.
 */
package org.qtproject.whalesbot.oad.BluetoothLEController.Exceptions;

/**
 * BLE 异常
 */

public class BluetoothLEException extends RuntimeException {
    public BluetoothLEException() {
    }

    public BluetoothLEException(String s) {
        super(s);
    }

    public BluetoothLEException(String s, Throwable cause) {
        super(s, cause);
    }

    public BluetoothLEException(Throwable cause) {
        super(cause);
    }
}
