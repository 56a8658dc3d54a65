/*
 * An unchecked BluetoothLEException subtype with no state of its own; each of its four
 * constructors forwards the message and cause unchanged, so callers can catch it apart from the
 * base type.
 */
package org.qtproject.whalesbot.oad.BluetoothLEController.Exceptions;

/**
 * Ble蓝牙使能超时
 */
public class BluetoothLEBluetoothEnableTimeoutException extends BluetoothLEException {
    public BluetoothLEBluetoothEnableTimeoutException() {
    }

    public BluetoothLEBluetoothEnableTimeoutException(String s) {
        super(s);
    }

    public BluetoothLEBluetoothEnableTimeoutException(String s, Throwable cause) {
        super(s, cause);
    }

    public BluetoothLEBluetoothEnableTimeoutException(Throwable cause) {
        super(cause);
    }
}
