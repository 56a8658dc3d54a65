/*
 * Drives a TI Enhanced OAD firmware transfer as a chain of GATT callbacks. Connecting leads to
 * service discovery, which finds the Image Identify, Image Block and Control Point
 * characteristics. Notifications are then switched on for Image Identify and Control Point in
 * turn, and the block size is requested; its answer reports tiOADClientReady. start must only be
 * called after that, since it writes through mGatt and the characteristics found at discovery.
 * From then on the target leads: its notifications start the transfer, request each block by
 * number and ask for the image to be enabled. Every ending path goes through finish, which closes
 * the connection before reporting the final status.
 */
package org.qtproject.whalesbot.oad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.qtproject.whalesbot.oad.TIOADEoadDefinitions.*;

/**
 * Programs a firmware image into the robot over Bluetooth LE with TI's Enhanced OAD protocol.
 * Android runs one GATT operation at a time, so each one is started from the callback of the one
 * before.
 */
public class TIOADEoadClient {
    private static final String TAG = "TIOADEoadClient";

    private Context mContext;
    private TIOADEoadClientProgressCallback mCallback;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mImageIdentify;
    private BluetoothGattCharacteristic mImageBlock;
    private BluetoothGattCharacteristic mControlPoint;
    /**
     * Block size in bytes as the target reports it in its GET_BLOCK_SIZE answer. It counts the
     * 4-byte block number, so each block carries mBlockSize - 4 image bytes. It stays 0 until that
     * answer arrives.
     */
    private int mBlockSize;
    /**
     * Whole firmware file, read by start; block offsets and the progress total are computed from
     * its length.
     */
    private byte[] mImage;
    /**
     * Number of the block last written, kept so onCharacteristicWrite can turn a finished write
     * into a percentage.
     */
    private int mBlock;

    public TIOADEoadClient(Context context) {
        mContext = context;
    }

    /**
     * Connects, finds the OAD service, switches on its notifications and asks for the block size.
     * The callback then hears tiOADClientReady.
     */
    public void initializeTIOADEoadProgrammingOnDevice(BluetoothDevice device, TIOADEoadClientProgressCallback callback) {
        mCallback = callback;
        // With autoConnect false this asks for a direct connection. mGatt is only set when
        // onConnectionStateChange reports STATE_CONNECTED.
        device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Reads the whole image and offers its header to the target, which asks for the blocks once it
     * accepts it.
     */
    public void start(Uri image) {
        // The whole image is buffered in memory, 4096 bytes per read, because blocks are later cut
        // from it at whatever offsets the target asks for.
        try (InputStream in = mContext.getContentResolver().openInputStream(image)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            mImage = out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "image not read: " + e.getMessage());
            // finish closes mGatt, so a failed read also ends the connection made by
            // initializeTIOADEoadProgrammingOnDevice.
            finish(oadStatusEnumeration.tiOADClientImageTransferFailed);
            return;
        }

        // The 22 bytes are 8 + 2 + 4 + 4 + 4 taken from the image, skipping bytes 8 to 11, 14 and
        // 15, 20 to 23 and 28 to 31. The image must be at least 36 bytes long, or put throws
        // IndexOutOfBoundsException.
        ByteBuffer identify = ByteBuffer.allocate(22)
                .put(mImage, 0, 8)      // image ID
                .put(mImage, 12, 2)     // BIM and metadata versions
                .put(mImage, 16, 4)     // copy status, CRC status, image type, image number
                .put(mImage, 24, 4)     // image length
                .put(mImage, 32, 4);    // software version
        // The target answers with a status notification on Image Identify, handled in
        // onCharacteristicChanged.
        write(mImageIdentify, identify.array());
    }

    private int payloadSize() {
        // Image bytes per block: with a block size of 68 this is 64.
        return mBlockSize - TI_OAD_BLOCK_NUMBER_SIZE;
    }

    private void sendBlock(int block) {
        // Block numbers map straight to offsets: with a payload of 64, block 15 of a 1000-byte
        // image starts at 960 and takes the remaining 40 bytes.
        int offset = block * payloadSize();
        int length = Math.min(payloadSize(), mImage.length - offset);
        ByteBuffer data = ByteBuffer.allocate(TI_OAD_BLOCK_NUMBER_SIZE + length).order(ByteOrder.LITTLE_ENDIAN);
        // The block number goes first, little-endian, so block 15 is sent as 0F 00 00 00 ahead of
        // its data.
        data.putInt(block).put(mImage, offset, length);
        mBlock = block;
        write(mImageBlock, data.array());
    }

    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        mGatt.setCharacteristicNotification(characteristic, true);
        // setCharacteristicNotification only switches on local delivery. The target sends
        // notifications once its Client Characteristic Configuration descriptor holds
        // ENABLE_NOTIFICATION_VALUE, and this write's completion continues the chain in
        // onDescriptorWrite.
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mGatt.writeDescriptor(config);
    }

    private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        mGatt.writeCharacteristic(characteristic);
    }

    /**
     * Closes the connection, then reports how the update ended.
     */
    private void finish(oadStatusEnumeration status) {
        mGatt.close();
        mCallback.oadStatusUpdate(status);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "connection state " + newState + ", status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The GATT object is kept only once connected; other state changes are just
                // logged.
                mGatt = gatt;
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(TI_OAD_SERVICE);
            if (service != null) {
                mImageIdentify = service.getCharacteristic(TI_OAD_IMAGE_IDENTIFY);
                mImageBlock = service.getCharacteristic(TI_OAD_IMAGE_BLOCK);
                mControlPoint = service.getCharacteristic(TI_OAD_CONTROL_POINT);
            }
            // Each of the three characteristics is needed later, so the update ends here unless
            // all were found.
            if (mImageIdentify == null || mImageBlock == null || mControlPoint == null) {
                finish(oadStatusEnumeration.tiOADClientOADServiceMissingOnRemoteDevice);
                return;
            }
            // Only Image Identify is handled here; its descriptor write must complete before the
            // Control Point one may start, which onDescriptorWrite does.
            enableNotifications(mImageIdentify);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor writes come in a fixed order: Image Identify's, then Control Point's. The
            // completion of the second sends GET_BLOCK_SIZE, whose answer arrives in
            // onCharacteristicChanged.
            if (descriptor.getCharacteristic() == mImageIdentify) {
                enableNotifications(mControlPoint);
            } else {
                write(mControlPoint, new byte[] {TI_OAD_CONTROL_POINT_GET_BLOCK_SIZE});
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only block writes report progress; header and Control Point writes wait for the
            // target's notification instead.
            if (characteristic == mImageBlock) {
                // Rounds up: a 1000-byte image with 64-byte payloads has (1000 + 63) / 64 = 16
                // blocks, so finishing block 15 reports 100 * 16 / 16 = 100 percent.
                int blocks = (mImage.length + payloadSize() - 1) / payloadSize();
                mCallback.oadProgressUpdate(100f * (mBlock + 1) / blocks, TI_OAD_CONTROL_POINT_BLOCK_REQUEST);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            ByteBuffer value = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
            // An Image Identify notification carries only a status byte. Anything else is handled
            // as a Control Point notification whose first byte is the op-code it answers.
            if (characteristic == mImageIdentify) {
                if (value.get(0) == TI_OAD_STATUS_SUCCESS) {
                    write(mControlPoint, new byte[] {TI_OAD_CONTROL_POINT_START_OAD});
                } else {
                    Log.e(TAG, "image rejected: " + value.get(0));
                    finish(oadStatusEnumeration.tiOADClientFileIsNotForDevice);
                }
                return;
            }

            switch (value.get(0)) {
                case TI_OAD_CONTROL_POINT_GET_BLOCK_SIZE:
                    // Bytes 1 and 2 hold the block size, read unsigned and little-endian: 44 00
                    // gives 68.
                    mBlockSize = value.getShort(1) & 0xFFFF;
                    mCallback.oadStatusUpdate(oadStatusEnumeration.tiOADClientReady);
                    break;
                case TI_OAD_CONTROL_POINT_BLOCK_REQUEST:
                    if (value.get(1) == TI_OAD_STATUS_SUCCESS) {
                        // The target chooses the block: status 0 comes with the wanted block
                        // number in bytes 2 to 5. Blocks are therefore sent in whatever order they
                        // are requested.
                        sendBlock(value.getInt(2));
                    } else if (value.get(1) == TI_OAD_STATUS_DOWNLOAD_COMPLETE) {
                        // Once the target reports the download complete, it is asked to enable the
                        // image; its answer ends the update.
                        write(mControlPoint, new byte[] {TI_OAD_CONTROL_POINT_ENABLE_IMAGE});
                    } else {
                        Log.e(TAG, "transfer failed: " + value.get(1));
                        finish(oadStatusEnumeration.tiOADClientImageTransferFailed);
                    }
                    break;
                case TI_OAD_CONTROL_POINT_ENABLE_IMAGE:
                    finish(value.get(1) == TI_OAD_STATUS_SUCCESS
                            ? oadStatusEnumeration.tiOADClientCompleteFeedbackOK
                            : oadStatusEnumeration.tiOADClientCompleteFeedbackFailed);
                    break;
                default:
                    break;
            }
        }
    };
}
