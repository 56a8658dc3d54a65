/*
 * An unchecked BluetoothLEException subtype that adds nothing; the four constructors pass message
 * and cause straight to the base, and the type alone tells a catch block which failure occurred.
 */
package org.qtproject.whalesbot.oad.BluetoothLEController.Exceptions;

/**
 * Ble连接超时
 */
public class BluetoothLEConnectTimedOutException extends BluetoothLEException {
    public BluetoothLEConnectTimedOutException() {
    }

    public BluetoothLEConnectTimedOutException(String s) {
        super(s);
    }

    public BluetoothLEConnectTimedOutException(String s, Throwable cause) {
        super(s, cause);
    }

    public BluetoothLEConnectTimedOutException(Throwable cause) {
        super(cause);
    }
}
