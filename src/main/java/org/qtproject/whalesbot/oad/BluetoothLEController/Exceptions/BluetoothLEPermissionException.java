/*
 * An unchecked BluetoothLEException subtype with no added state; the four constructors forward
 * message and cause to the base, so a catch block can handle this case on its own.
 */
package org.qtproject.whalesbot.oad.BluetoothLEController.Exceptions;

/**
 * Ble 权限异常
 */

public class BluetoothLEPermissionException extends BluetoothLEException {
    public BluetoothLEPermissionException() {
    }

    public BluetoothLEPermissionException(String s) {
        super(s);
    }

    public BluetoothLEPermissionException(String s, Throwable cause) {
        super(s, cause);
    }

    public BluetoothLEPermissionException(Throwable cause) {
        super(cause);
    }
}
