/*
 * Checks which accelerometer readings AccelerometerHelper writes to its log, driving it through
 * Robolectric's shadow sensor manager. The started method builds the sensors, clears the log and
 * starts the helper. It then waits for the helper's background handler, feeds one gravity reading
 * and waits until the helper listens to the accelerometer. Each test depends on that order,
 * because the accelerometer events it sends afterwards must find that listener. The fields
 * sensors, accelerometer and log are set by started and then used by the test that called it.
 * Tests read the third space-separated field of a log line.
 */
package net.welnebex.android;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** AccelerometerHelper logs the readings whose linear acceleration is above its threshold. */
@RunWith(RobolectricTestRunner.class)
public class AccelerometerHelperTest {
    /**
     * Set anew by started for each test, so events always go to the sensor manager of the current
     * application.
     */
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private File log;

    /** Starts the helper and seeds its gravity, after which it listens to the accelerometer. */
    private AccelerometerHelper started(String name) {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(gravity);
        sensors.addSensor(accelerometer);
        // Deleting the file first makes log::exists turn true only once this test's readings have
        // been written.
        log = SDCardUtils.getFile(app, "LOG", "AccData.txt");
        log.delete();

        AccelerometerHelper helper = AccelerometerHelper.getInstance(name, app);
        helper.startGettingUpdate();
        // accDataHandler is set on another thread after startGettingUpdate, so the gravity event
        // below is sent only once the handler exists.
        waitUntil(() -> helper.accDataHandler != null);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0, 0, 9.8f}).build());
        // Sending accelerometer events before this listener is registered would reach nobody and
        // leave the log empty.
        waitUntil(() -> sensors.hasListener(helper, accelerometer));
        return helper;
    }

    @Test
    public void readingsAboveTheThresholdAreLogged() throws Exception {
        AccelerometerHelper helper = started("test");
        // at rest (below the threshold), then a push of about 16 m/s² beyond gravity
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 30f}).build());
        waitUntil(log::exists);
        List<String> lines = Files.readAllLines(log.toPath());
        // Exactly one line: the reading of 9.8, which equals the seeded gravity, is not logged,
        // and only the 30 reading is.
        assertEquals(1, lines.size());
        // Splitting on " +" treats runs of spaces as one separator, so index 2 is the third field.
        // It is compared to 16.16 within 0.001.
        assertEquals(16.16, Double.parseDouble(lines.get(0).split(" +")[2]), 0.001);
        helper.stopGettingUpdate();
    }

    @Test
    public void aReadingKeepsItsValuesWhenTheFrameworkReusesTheEvent() throws Exception {
        AccelerometerHelper helper = started("reused event");
        // the background thread is busy while a push and then rest arrive in one event object
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the helper's handler thread until countDown, so both events below queue up behind
        // it before any is handled.
        helper.accDataHandler.post(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 30f}).build();
        sensors.sendSensorEventToListeners(event);
        // Changing the same event's values array after sending it mimics the framework reusing one
        // SensorEvent object. If the helper only kept the event, the logged reading would show 9.8
        // instead of the 30 push.
        event.values[2] = 9.8f;
        sensors.sendSensorEventToListeners(event);
        busy.countDown();
        waitUntil(log::exists);
        // The same 16.16 as in the first test proves the values were taken when the event arrived.
        assertEquals(16.16, Double.parseDouble(Files.readAllLines(log.toPath()).get(0).split(" +")[2]), 0.001);
        helper.stopGettingUpdate();
    }

    @Test
    public void stopWithoutStartDoesNotCrash() {
        // A fresh name with stop but no start; the test passes as long as nothing is thrown.
        AccelerometerHelper.getInstance("never started", RuntimeEnvironment.getApplication()).stopGettingUpdate();
    }
}
