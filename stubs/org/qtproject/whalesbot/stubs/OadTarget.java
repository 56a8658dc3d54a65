/*
 * Stand-in for the robot: a Bluetooth LE device, which can't be had here. It plays the target of
 * TI's Enhanced OAD protocol through Robolectric's Bluetooth shadows: it turns the adapter's LE on,
 * shows its address to the LE scans running, serves the OAD service on each GATT connection to it
 * and answers every write there as the robot does, keeping the image blocks that it receives.
 */
package org.qtproject.whalesbot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class OadTarget {
    private static final UUID SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final UUID CONTROL = UUID.fromString("f000ffc5-0451-4000-b000-000000000000");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The firmware family that this robot takes.
    private static final byte[] IMAGE_ID = "WBOTOAD1".getBytes(StandardCharsets.US_ASCII);
    private static final int BIM_VERSION = 3;
    private static final int META_VERSION = 1;
    private static final int BLOCK_SIZE = 68;

    private final BluetoothDevice mDevice;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private int mImageLength;

    public OadTarget(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(address);
        shadowOf(mDevice).setGattConnectionInterceptor(this::serve);
    }

    /**
     * An image of the given length, header included, that this robot accepts.
     */
    public static byte[] image(int length) {
        ByteBuffer image = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 44; i < length; i++) {
            image.put(i, (byte) (i * 7));
        }
        image.put(0, IMAGE_ID).put(12, (byte) BIM_VERSION).put(13, (byte) META_VERSION);
        image.putInt(24, length).putShort(40, (short) 44);
        return image.putInt(8, crc(image.array())).array();
    }

    /**
     * The CRC32 of an image's bytes from offset 12 on, as its header holds it.
     */
    private static int crc(byte[] image) {
        CRC32 crc = new CRC32();
        crc.update(image, 12, image.length - 12);
        return (int) crc.getValue();
    }

    /**
     * Shows this robot to every LE scan running now.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A scan callback may stop its scan, so the set is copied first.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(mDevice, -50, new byte[0]);
        }
    }

    /**
     * The image bytes received so far, in order.
     */
    public byte[] received() {
        return mReceived.toByteArray();
    }

    private void serve(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        for (UUID uuid : new UUID[] {IDENTIFY, CONTROL}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, write, BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        service.addCharacteristic(new BluetoothGattCharacteristic(BLOCK,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(service.getCharacteristic(IDENTIFY));
        shadowGatt.allowCharacteristicNotification(service.getCharacteristic(CONTROL));
        BluetoothGattCallback client = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                client.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                client.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                client.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Unlike a real robot, whose notification comes later over the air, this stub
                // sends its answer from within the write callback, right after passing the write
                // on to the client.
                byte[] value = characteristic.getValue().clone();
                client.onCharacteristicWrite(gatt, characteristic, status);
                byte[] answer = answer(characteristic.getUuid(), ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
                BluetoothGattCharacteristic notified = characteristic.getUuid().equals(IDENTIFY)
                        ? characteristic : gatt.getService(SERVICE).getCharacteristic(CONTROL);
                notified.setValue(answer);
                client.onCharacteristicChanged(gatt, notified, answer);
            }
        });
        shadowGatt.notifyConnection(mDevice.getAddress());
    }

    /**
     * The notification that answers a write: a status byte on Image Identify, else a Control Point
     * notification.
     */
    private byte[] answer(UUID characteristic, ByteBuffer value) {
        if (characteristic.equals(IDENTIFY)) {
            byte[] id = Arrays.copyOfRange(value.array(), 0, 8);
            if (!Arrays.equals(id, IMAGE_ID)) {
                return new byte[] {10};
            }
            if (value.get(8) != BIM_VERSION || value.get(9) != META_VERSION) {
                return new byte[] {11};
            }
            mImageLength = value.getInt(14);
            mReceived.reset();
            return new byte[] {0};
        }
        if (characteristic.equals(BLOCK)) {
            int expected = mReceived.size() / (BLOCK_SIZE - 4);
            if (value.getInt(0) != expected) {
                return blockRequest(3, expected);
            }
            mReceived.write(value.array(), 4, value.limit() - 4);
            return blockRequest(mReceived.size() < mImageLength ? 0 : 14, expected + 1);
        }
        switch (value.get(0)) {
            case 0x01:
                return ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x01).putShort((short) BLOCK_SIZE).array();
            case 0x03:
                return blockRequest(0, 0);
            case 0x04:
                byte[] image = received();
                boolean valid = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN).getInt(8) == crc(image);
                return new byte[] {0x04, (byte) (valid ? 0 : 1)};
            default:
                return new byte[] {value.get(0), 13};
        }
    }

    private static byte[] blockRequest(int status, int block) {
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x12).put((byte) status).putInt(block).array();
    }
}
