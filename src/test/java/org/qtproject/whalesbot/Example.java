/*
 * Runs each helper against Robolectric in turn: download, microphone, sensors, then firmware
 * update, printing results and asserting nothing. The file written by the download is the one
 * BleOTA later reads, so the download step comes first; a local HTTP server on a free port serves
 * it. Microphone and sensor input are fed through Robolectric shadows, and OadTarget answers on
 * the Bluetooth side.
 */
package org.qtproject.whalesbot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.whalesbot.scratch.AudioRecordHelper;
import org.qtproject.whalesbot.scratch.BleOTA;
import org.qtproject.whalesbot.scratch.HttpDownload;
import org.qtproject.whalesbot.scratch.SensorManagerHelper;
import org.qtproject.whalesbot.stubs.OadTarget;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays the app's native side: uses each helper once, with Robolectric as the Android host, and
 * prints what comes back. Run it with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("example").toFile();

        // HttpDownload: a firmware file served on this machine.
        byte[] firmware = OadTarget.image(2000);
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/firmware.bin", exchange -> {
            // The body's length is sent up front, so the client can know the total size.
            exchange.sendResponseHeaders(200, firmware.length);
            exchange.getResponseBody().write(firmware);
            exchange.close();
        });
        server.start();
        File file = new File(dir, "firmware.bin");
        CountDownLatch downloaded = new CountDownLatch(1);
        HttpDownload download = new HttpDownload();
        download.setListener(new HttpDownload.HttpListener() {
            @Override
            public void finished(long cppObject) {
                System.out.println("download finished: " + file.length() + " bytes");
                downloaded.countDown();
            }

            @Override
            public void progress(long cppObject, long curlen, long toatllen) {
                System.out.println("download progress: " + curlen + " of " + toatllen);
            }
        });
        download.download("http://127.0.0.1:" + server.getAddress().getPort() + "/firmware.bin", file.getPath());
        // await waits at most 10 seconds and its result is ignored, so the run goes on even if the
        // download has not finished.
        downloaded.await(10, TimeUnit.SECONDS);
        server.stop(0);

        // AudioRecordHelper: the microphone hears a steady tone of amplitude 1000.
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1000);
                return sizeInShorts;
            }
        });
        AudioRecordHelper audio = new AudioRecordHelper();
        audio.setListener(volume -> System.out.println("microphone level: " + volume + " dB"));
        // The 350 ms pause gives the listener time to print levels before stop.
        Thread.sleep(350);
        audio.stop();

        // SensorManagerHelper: the phone is shaken, then tilted.
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // Both sensors are added before SensorManagerHelper is built, so the manager already lists
        // one of each type.
        shadowOf(manager).addSensor(acceleration);
        shadowOf(manager).addSensor(gravity);
        SensorManagerHelper sensors = new SensorManagerHelper(context);
        sensors.setOnShakeListener(new SensorManagerHelper.SensorsListener() {
            @Override
            public void onShake() {
                System.out.println("shake");
            }

            @Override
            public void onRotationChanged(float x, float y, float z) {
                System.out.println("gravity: " + x + ", " + y + ", " + z);
            }

            @Override
            public void onAcclerationChanged(float x, float y, float z) {
            }
        });
        sensors.start();
        // 18 on the x axis is above the 15 that SensorManagerHelperTest treats as a shake.
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acceleration).setValues(new float[] {18f, 2f, 0f}).build());
        // Equal y and z of 6.9 describe a phone tilted 45 degrees, with a magnitude of about 9.76,
        // close to standard gravity.
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] {0f, 6.9f, 6.9f}).build());
        sensors.stop();

        // BleOTA: the downloaded firmware goes to the robot's stand-in.
        OadTarget robot = new OadTarget("C0:FF:EE:00:00:01");
        BleOTA ota = new BleOTA(file.getPath(), context);
        ota.setListener(new BleOTA.OTAListener() {
            @Override
            public void otaStatusUpdate(BleOTA.otaStatusEnum status) {
                System.out.println("firmware update: " + status);
            }

            @Override
            public void otaProgressUpdate(float progress) {
                System.out.println("firmware update progress: " + progress + "%");
            }
        });
        // advertise only reaches scans already running, so scan has to come first.
        ota.scan("C0:FF:EE:00:00:01");
        robot.advertise();
    }
}
