/*
 * An unchecked BluetoothLEException subtype with no fields; its four constructors forward message
 * and cause unchanged, so the only information it adds over the base is its type.
 */
package org.qtproject.whalesbot.oad.BluetoothLEController.Exceptions;

/**
 * Ble 发现蓝牙超时
 */
public class BluetoothLEDiscoveryTimedOutException extends BluetoothLEException {
    public BluetoothLEDiscoveryTimedOutException() {
    }

    public BluetoothLEDiscoveryTimedOutException(String s) {
        super(s);
    }

    public BluetoothLEDiscoveryTimedOutException(String s, Throwable cause) {
        super(s, cause);
    }

    public BluetoothLEDiscoveryTimedOutException(Throwable cause) {
        super(cause);
    }
}
