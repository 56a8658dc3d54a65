/*
 * Drives an over-the-air firmware update of one BLE device whose address is known in advance. scan
 * starts a legacy LE scan and arms a five-second timer. The first advertisement whose address
 * matches exactly stops the scan, cancels the timer and hands the device to start, which creates a
 * TIOADEoadClient. The client reports back through mClientProgressCallback: once it is ready, the
 * file at mFilePath is sent, and its final outcomes are mapped to otaStatusEnum values for the
 * listener, while progress values are passed through unchanged.
 */
package org.qtproject.whalesbot.scratch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.whalesbot.oad.TIOADEoadClient;
import org.qtproject.whalesbot.oad.TIOADEoadClientProgressCallback;
import org.qtproject.whalesbot.oad.TIOADEoadDefinitions;

/**
 * OTA升级
 */

public class BleOTA {
    private static final String TAG = "BleOTA";

    public enum otaStatusEnum {
        OTA_Status_Timeout,
        OTA_Status_Ready,
        OTA_Status_FileIsNotForDevice,
        OTA_Status_CompleteFeedbackOK,
        OTA_Status_Failed
    }

    public interface OTAListener {
        public void otaStatusUpdate(otaStatusEnum status);
        public void otaProgressUpdate(float progress);
    }

    private Context mContext;
    private String mFilePath;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mbleAdapter;
    private TIOADEoadClient client;
    private OTAListener mListener;
    /**
     * A fallback that only logs; setListener substitutes it for null, so mListener is never null
     * and the callbacks below call it without checking.
     */
    private OTAListener mDefaultListener = new OTAListener() {
        @Override
        public void otaStatusUpdate(otaStatusEnum status) {
            Log.i("java", "Default Listener otaStatusUpdate: " + status);
        }

        @Override
        public void otaProgressUpdate(float progress) {
            Log.i("java", "Default Listener otaProgressUpdate: " + progress);
        }
    };
    private String mMacAddress;
    private Timer mTimer;

    public BleOTA(String filePath, Context context) {
        mFilePath = filePath;
        mContext = context;
        // One Timer per instance; the scan timeout runs on its background thread, so the timeout
        // status reaches the listener off the caller's thread.
        mTimer = new Timer();

        setListener(mDefaultListener);
    }

    public void setListener(OTAListener listener) {
        if (listener != null) {
            mListener = listener;
        } else {
            mListener = mDefaultListener;
        }
    }

    /**
     * Precondition: the context must supply a Bluetooth service with an adapter, and macAddress
     * must be non-null because the scan callback calls compareTo on it. Unless a match cancels the
     * timer first, the task stops the scan after five seconds and reports OTA_Status_Timeout.
     */
    public void scan(String macAddress) {
        Log.d(TAG, "scan .... " + macAddress);
        mMacAddress = macAddress;
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mbleAdapter = mBluetoothManager.getAdapter();

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopScan();
                mListener.otaStatusUpdate(otaStatusEnum.OTA_Status_Timeout);
            }
        }, 5000);


        mbleAdapter.startLeScan(mLeScanCallback);
    }

    public void stopScan() {
        mbleAdapter.stopLeScan(mLeScanCallback);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onLeScan callback .... [" + device.getAddress() + "] [" + mMacAddress + "]" + (device.getAddress() != mMacAddress));
            // An exact, case-sensitive string match. Every other advertiser is ignored and
            // scanning continues, and so is the target once a client has started on it.
            if(mMacAddress.compareTo(device.getAddress()) != 0 || client != null) {
                return;
            }

            // The scan stops before connecting so that no further results arrive, and the timer is
            // cancelled so that a found device is not also reported as a timeout.
            mbleAdapter.stopLeScan(mLeScanCallback);
            mTimer.cancel();
            Log.i("java", "scan 2222 Name: " + device.getName() + "address:"+device.getAddress());
            start(device);
        }
    };

    public void runMainThread() {

    }


    public void showDialog() {
    }


    /**
     * Can be called directly with a known device to skip scanning; because client is assigned
     * here, any scan results that come later are ignored.
     */
    public void start(BluetoothDevice d) {
        Log.d(TAG, "OTA start : ");
        client=new TIOADEoadClient(mContext);
        client.initializeTIOADEoadProgrammingOnDevice(d, mClientProgressCallback);
    }


    /**
     * Runs on whatever thread the client uses for its callbacks; progress is forwarded exactly as
     * given, and the log treats it as a percentage.
     */
    private TIOADEoadClientProgressCallback mClientProgressCallback = new TIOADEoadClientProgressCallback() {
        @Override
        public void oadProgressUpdate(float progress, int controlCommand) {
            mListener.otaProgressUpdate(progress);
            Log.d(TAG, "Progress update : " + progress + "%");
        }

        @Override
        public void oadStatusUpdate(TIOADEoadDefinitions.oadStatusEnumeration status) {
            Log.d(TAG,"OAD Status update : " + status);
            switch (status) {
                case tiOADClientReady:
                    // Sending starts only after the client reports ready; the firmware is passed
                    // as a file URI built from the path given to the constructor.
                    client.start(Uri.fromFile(new File(mFilePath)));
                    break;
                case tiOADClientFileIsNotForDevice:
                    mListener.otaStatusUpdate(otaStatusEnum.OTA_Status_FileIsNotForDevice);
                    break;
                case tiOADClientCompleteFeedbackOK:
                    mListener.otaStatusUpdate(otaStatusEnum.OTA_Status_CompleteFeedbackOK);
                    break;
                case tiOADClientCompleteFeedbackFailed:
                    mListener.otaStatusUpdate(otaStatusEnum.OTA_Status_Failed);
                    break;
                // Every other client status is logged above but not reported to the listener.
                default:
                    break;
            }
        }
    };
}
