/*
 * Checks AudioRecordHelper against a Robolectric recorder whose reads always return samples of
 * 1000. The tests cover the level reported, that reports end after stop, and that after a stop
 * followed at once by start every recorder ends released. The provider set before each test also
 * records each AudioRecord it serves.
 */
package org.qtproject.whalesbot.scratch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordHelperTest {
    /**
     * Copy-on-write, so the provider can add to it while the second test iterates over a snapshot.
     */
    private final List<AudioRecord> started = new CopyOnWriteArrayList<>();

    @Before
    public void hearASteadyTone() {
        ShadowAudioRecord.setSourceProvider((AudioRecord record) -> {
            started.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                    Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1000);
                    return sizeInShorts;
                }
            };
        });
    }

    @Test
    public void reportsTheLevelInDecibelsUntilStopped() throws Exception {
        BlockingQueue<Double> levels = new LinkedBlockingQueue<>();
        AudioRecordHelper helper = new AudioRecordHelper();
        helper.setListener(levels::add);

        // A constant amplitude of 1000 gives 20 × log10(1000) = 60 dB; no level within 5 seconds
        // fails the test.
        assertEquals(60.0, levels.poll(5, TimeUnit.SECONDS), 1e-9);

        helper.stop();
        // The first sleep lets any reading in progress finish; anything arriving after the clear
        // would be a level reported after stop.
        Thread.sleep(300);
        levels.clear();
        Thread.sleep(300);
        assertTrue(levels.isEmpty());
    }

    @Test
    public void startRightAfterStopReleasesTheOldRecorder() throws Exception {
        BlockingQueue<Double> levels = new LinkedBlockingQueue<>();
        AudioRecordHelper helper = new AudioRecordHelper();
        helper.setListener(levels::add);
        levels.poll(5, TimeUnit.SECONDS);

        helper.stop();
        // start follows stop with no pause; afterwards levels must come back, and each recorder
        // served must end uninitialized.
        helper.start();
        Thread.sleep(300);
        levels.clear();
        assertEquals(60.0, levels.poll(5, TimeUnit.SECONDS), 1e-9);

        helper.stop();
        Thread.sleep(300);
        for (AudioRecord record : started) {
            // AudioRecord reports STATE_UNINITIALIZED after release, so this checks that each
            // recorder, first and restarted, was released.
            assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        }
    }
}
