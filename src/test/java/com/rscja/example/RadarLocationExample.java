/*
 * Runs the radar end to end under Robolectric: it registers an orientation sensor, queues two tags
 * in a reader stub, starts with no tag restriction keyed by EPC, turns the heading, re-reads one
 * tag and then stops. Nothing is asserted; the results are only printed.
 */
package com.rscja.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.rscja.deviceapi.entity.RadarLocationEntity;
import com.rscja.deviceapi.interfaces.IUHFRadarLocationCallback;
import com.rscja.stubs.UhfReaderStub;
import com.rscja.team.qcom.deviceapi.UhfRadarLocation_qcom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

/**
 * The README's example: an app locating tags, with Robolectric as the phone and the reader
 * stand-in from stubs/. Run it with: mvn -B test -Dtest=RadarLocationExample
 */
@RunWith(RobolectricTestRunner.class)
public class RadarLocationExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Without an orientation sensor the start is refused, as the unit test shows.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensorManager).addSensor(sensor);
        UhfReaderStub reader = new UhfReaderStub();
        reader.addTag("E28011700000020F", "E2003412", "", "-62.5");
        reader.addTag("E28011700000020A", "E2003413", "", "-48");

        UhfRadarLocation_qcom radar = new UhfRadarLocation_qcom(context, reader);
        radar.startRadarLocation2("", 1, 32, new IUHFRadarLocationCallback() {
            @Override
            public void getLocationValue(List<RadarLocationEntity> list) {
                System.out.println("located: " + list);
            }

            @Override
            public void getAngleValue(int angle) {
                System.out.println("heading: " + angle);
            }
        });
        // The sleep gives the reading time to pick up the queued tags; idling the paused main
        // looper then runs the list deliveries posted to it.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // values[0] is the azimuth, so this turns the heading to 45 degrees and prints it.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {45, 0, 0}).build());
        // This read is stronger than the stored -62.5 read, so by the overwrite rule the unit test
        // shows, it replaces that entry and takes heading 45.
        reader.addTag("E28011700000020F", "E2003412", "", "-55");
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("stopped: " + radar.stopRadarLocation());
    }
}
