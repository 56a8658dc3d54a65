/*
 * Listens to the linear-acceleration and gravity sensors and turns their events into listener
 * calls: a shake when any linear-acceleration axis exceeds 15 m/s², and the raw gravity vector at
 * most once per 100 ms. start registers this object at game rate for each of the two sensor types
 * the device has, and stop unregisters it from all of them. stop needs a prior start, because
 * sensorManager is set only there. A single listener receives both kinds of event.
 */
package org.qtproject.whalesbot.scratch;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class SensorManagerHelper implements SensorEventListener {
    private Context context;
    private SensorManager sensorManager;
    private Sensor sensor;
    private float lastX;
    private float lastY;
    private float lastZ;
    private SensorsListener sensorListener;

    //速度阈值
    private final int SPEED_SHRESHOLD = 5000;
    private final TimeInterval acclInterval = new TimeInterval(100);
    /**
     * Throttles gravity reports to at most one per 100 ms; see TimeInterval.update.
     */
    private final TimeInterval rotationInterval = new TimeInterval(100);

    /**
     * A rate limiter on wall-clock time: update returns true and records the time only when at
     * least the interval has passed since the last true. Since lastUpdateTime starts at 0, the
     * first call passes; with 100 ms, after a pass at t = 1000, calls at 1060 and 1130 return
     * false and then true.
     */
    public class TimeInterval {
        private long lastUpdateTime = 0;// 上一次更新时间
        private long uptateIntervalTime; // 更新间隔

        public TimeInterval(long time) {
            uptateIntervalTime = time;
        }

        public void setInterval(long time) {
            uptateIntervalTime = time;
        }

        public boolean update() {
            long now = System.currentTimeMillis();
            if (now - lastUpdateTime < uptateIntervalTime) {
                return false;
            }

            lastUpdateTime = now;
            return true;
        }
    }

    public interface SensorsListener {
        public void onShake();
        public void onRotationChanged(float x, float y, float z);
        public void onAcclerationChanged(float x, float y, float z);
    }

    public SensorManagerHelper(Context context) {
        this.context = context;
    }

    public void start() {
        // 获得传感器管理器
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager != null){
            // 线性加速度：TYPE_LINEAR_ACCELERATION，重力: TYPE_GRAVITY
            int sensorTypes[] = {Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY};

            for (int i = 0; i < sensorTypes.length; i++) {
                // 获得一个类型的传感器
                int type = sensorTypes[i];
                // sensor is overwritten on each pass, so after start it holds only the last type
                // found; a type the device lacks is skipped without error.
                sensor = sensorManager.getDefaultSensor(type);
                // 注册一个传感器对象的事件监听
                if (sensor != null) {
                    //准确度是精度由硬件厂商提供的SensorEventListener.onAccuracyChanged来通知。
                    //参数interval：采样频率
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                    Log.e("Sensor", String.format("registerListener type : %d ", type));
                }
            }
        }

        Log.e("Sensor", "SensorManagerHelper start");
    }

    public void stop() {
        // 取消注册一个传感器对象的事件监听
        sensorManager.unregisterListener(this);
    }

    /**
     * 注册一个Shake事件监听
     *
     */
    public void setOnShakeListener(SensorsListener listener) {
        // The same listener receives both shake and rotation calls; passing null silences both,
        // because each handler checks for null.
        sensorListener = listener;
    }

    // 实现SensorEventListener接口需要的
    // 准确度是精度由硬件厂商提供的SensorEventListener.onAccuracyChanged来通知。
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //检录获得的传感器，判断具体传感器类型。

       switch (event.sensor.getType()) {
            // Events are dispatched by sensor type, because one listener object is registered for
            // both sensors; events of any other type are ignored.
            case Sensor.TYPE_LINEAR_ACCELERATION:
                acclerationHandler(event);
                break;
            case Sensor.TYPE_GRAVITY:
                rotationHandler(event);
                break;
       }
    }

    void acclerationHandler(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Each axis is divided by 10 and compared with 1.5, so this fires for any axis beyond 15
        // m/s² in either direction; for example, x = -16 gives 1.6 and fires. There is no rate
        // limit here, so one strong motion can call onShake on several consecutive events.
        if(Math.abs(x / 10.0) > 1.5 || Math.abs(y / 10.0) > 1.5 || Math.abs(z / 10.0) > 1.5) {
            if (sensorListener != null) {
                sensorListener.onShake();
            }
        }
    }

    void rotationHandler(SensorEvent event) {
        // 防抖
        if (rotationInterval.update()) {
            if (sensorListener != null) {
                sensorListener.onRotationChanged(event.values[0], event.values[1], event.values[2]);
            }
        }
    }
}
