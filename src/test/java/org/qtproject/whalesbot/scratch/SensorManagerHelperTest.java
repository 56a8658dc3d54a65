/*
 * Feeds SensorManagerHelper synthetic events through Robolectric's SensorManager shadow. Before
 * each test a linear acceleration and a gravity sensor are added and the helper is started; its
 * listener counts shakes and records gravity readings. The tests check the shake threshold on
 * single axes, the limit on how often gravity is passed on, and that stop removes the helper as a
 * listener.
 */
package org.qtproject.whalesbot.scratch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorManagerHelperTest {
    private SensorManager manager;
    private final Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
    private SensorManagerHelper helper;
    private int shakes;
    private final List<float[]> rotations = new ArrayList<>();

    @Before
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Added before the helper is built and started, so the manager can offer one sensor of
        // each type.
        shadowOf(manager).addSensor(acceleration);
        shadowOf(manager).addSensor(gravity);
        helper = new SensorManagerHelper(context);
        helper.setOnShakeListener(new SensorManagerHelper.SensorsListener() {
            @Override
            public void onShake() {
                shakes++;
            }

            @Override
            public void onRotationChanged(float x, float y, float z) {
                rotations.add(new float[] {x, y, z});
            }

            // Acceleration readings are ignored; only shakes and gravity are checked.
            @Override
            public void onAcclerationChanged(float x, float y, float z) {
            }
        });
        helper.start();
    }

    private void send(Sensor sensor, float x, float y, float z) {
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
    }

    @Test
    public void accelerationAbove15OnOneAxisIsAShake() {
        // -16 on z alone counts as a shake.
        send(acceleration, 0f, 0f, -16f);
        assertEquals(1, shakes);

        // Each axis at 14 stays below 15 and counts no shake, even though the vector's length is
        // about 24.2. This rules out a check on the combined magnitude.
        send(acceleration, 14f, -14f, 14f);
        assertEquals(1, shakes);
    }

    @Test
    public void gravityIsPassedOnAtMostEvery100Ms() {
        // Both events come within 100 ms of each other, so only the first is expected to be passed
        // on.
        send(gravity, 1f, 2f, 9.5f);
        send(gravity, 3f, 4f, 5f);

        assertEquals(1, rotations.size());
        assertArrayEquals(new float[] {1f, 2f, 9.5f}, rotations.get(0), 0f);
    }

    @Test
    public void stopUnregisters() {
        helper.stop();
        // The helper is itself the listener the manager holds, so after stop the shadow must no
        // longer list it.
        assertFalse(shadowOf(manager).hasListener(helper));
    }
}
