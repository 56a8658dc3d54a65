/*
 * Runs BleOTA against OadTarget through Robolectric's Bluetooth shadows. It checks the statuses
 * and progress reported for a good image, an image with another ID, an image whose CRC no longer
 * matches, and a scan for an address no device shows. Statuses go into a blocking queue, so the
 * last case can wait for a status that comes later.
 */
package org.qtproject.whalesbot.scratch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.qtproject.whalesbot.scratch.BleOTA.otaStatusEnum;
import org.qtproject.whalesbot.stubs.OadTarget;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleOTATest {
    private static final String ROBOT = "C0:FF:EE:00:00:01";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<otaStatusEnum> statuses = new LinkedBlockingQueue<>();
    private final List<Float> progress = new CopyOnWriteArrayList<>();

    /**
     * BleOTA takes the image as a path, so it is written to a temporary file first, then a scan
     * starts for the given address.
     */
    private void scan(byte[] image, String address) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), image);
        BleOTA ota = new BleOTA(file.getPath(), RuntimeEnvironment.getApplication());
        ota.setListener(new BleOTA.OTAListener() {
            @Override
            public void otaStatusUpdate(otaStatusEnum status) {
                statuses.add(status);
            }

            @Override
            public void otaProgressUpdate(float value) {
                progress.add(value);
            }
        });
        ota.scan(address);
    }

    /**
     * OadTarget must exist before the scan, and advertise must come after it. The assertions run
     * as soon as advertise returns, so the tests expect the update to have reached its end by
     * then.
     */
    private OadTarget update(byte[] image) throws Exception {
        OadTarget robot = new OadTarget(ROBOT);
        scan(image, ROBOT);
        robot.advertise();
        return robot;
    }

    @Test
    public void imageForTheRobotIsProgrammedAndEnabled() throws Exception {
        // OadTarget announces 68-byte blocks, leaving 64 image bytes each, so 1000 bytes take 16
        // blocks.
        byte[] image = OadTarget.image(1000);
        OadTarget robot = update(image);

        assertEquals(List.of(otaStatusEnum.OTA_Status_CompleteFeedbackOK), new ArrayList<>(statuses));
        assertEquals(100f, progress.get(progress.size() - 1), 0.001f);
        assertArrayEquals(image, robot.received());
    }

    @Test
    public void imageWithAnotherIdIsNotForTheRobot() throws Exception {
        byte[] image = OadTarget.image(1000);
        // Flipping a bit of the first ID byte makes OadTarget reject the header with status 10,
        // before any block is asked for.
        image[0] ^= 1;
        OadTarget robot = update(image);

        assertEquals(List.of(otaStatusEnum.OTA_Status_FileIsNotForDevice), new ArrayList<>(statuses));
        assertTrue(progress.isEmpty());
        assertEquals(0, robot.received().length);
    }

    @Test
    public void imageWhoseCrcDoesNotMatchFails() throws Exception {
        byte[] image = OadTarget.image(1000);
        // Byte 8 lies in the stored CRC, outside the 22 header bytes sent. The header is accepted
        // and every block goes through, but the CRC check at enable fails.
        image[8] ^= 1;
        update(image);

        assertEquals(List.of(otaStatusEnum.OTA_Status_Failed), new ArrayList<>(statuses));
    }

    @Test
    public void scanForAnotherAddressTimesOut() throws Exception {
        OadTarget robot = new OadTarget(ROBOT);
        scan(OadTarget.image(1000), "C0:FF:EE:00:00:02");
        robot.advertise();

        // No status yet: the one device advertised has another address.
        assertTrue(statuses.isEmpty());

        // The timeout status must arrive within 10 seconds.
        assertEquals(otaStatusEnum.OTA_Status_Timeout, statuses.poll(10, TimeUnit.SECONDS));
    }
}
