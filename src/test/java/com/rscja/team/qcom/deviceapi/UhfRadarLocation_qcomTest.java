/*
 * Drives UhfRadarLocation_qcom against the reader stubs and Robolectric's sensor manager,
 * recording every delivered list as text and every heading. Tests start a radar through start or
 * locate, feed reads by queueing tags, and turn the heading with heading. They wait with
 * awaitLists, which also runs the deliveries posted to the paused main looper. Assertions compare
 * whole list texts, so they check order, score, heading and delivery thread together.
 */
package com.rscja.team.qcom.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Log;

import com.rscja.deviceapi.entity.RadarLocationEntity;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.deviceapi.interfaces.IUHFRadarLocationCallback;
import com.rscja.stubs.UhfBleReaderStub;
import com.rscja.stubs.UhfReaderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UhfRadarLocation_qcomTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with a fresh reader and empty
     * records.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    private final UhfReaderStub reader = new UhfReaderStub();
    /** Each list that reached the callback, as "tag value angle" items. */
    private final List<String> lists = new ArrayList<>();
    private final List<Integer> angles = new ArrayList<>();
    private final IUHFRadarLocationCallback callback = new IUHFRadarLocationCallback() {
        @Override
        public void getLocationValue(List<RadarLocationEntity> list) {
            // Records a marker instead of the items when a list is delivered off the main looper,
            // so any assertion on list text also catches delivery on the wrong thread.
            lists.add(Looper.myLooper() != Looper.getMainLooper() ? "off the main thread" : list.stream()
                    .map(e -> e.getTag() + " " + e.getValue() + " " + e.getAngle()).collect(Collectors.joining(", ")));
        }

        @Override
        public void getAngleValue(int angle) {
            angles.add(angle);
        }
    };

    @Before
    public void setUp() {
        shadowOf(sensorManager).addSensor(sensor);
    }

    /** Waits until the callback has had n lists and returns the last. */
    private String awaitLists(int n) throws InterruptedException {
        // Runs for up to 300 rounds of 10 ms, about 3 s. With fewer than n lists it returns the
        // last one anyway, and with none get(-1) throws.
        for (int i = 0; i < 300 && lists.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return lists.get(lists.size() - 1);
    }

    private UhfRadarLocation_qcom start(IUHF uhf, String tag, int bank) {
        UhfRadarLocation_qcom radar = new UhfRadarLocation_qcom(context, uhf);
        // The 32 becomes the filter's ptr, as the 1,32,... filter texts in the other tests show.
        assertTrue(radar.startRadarLocation2(tag, bank, 32, callback));
        return radar;
    }

    /** Locates the tags queued in uhf, keyed by bank, until the callback has had n lists. */
    private String locate(IUHF uhf, int bank, int n) throws InterruptedException {
        // A fresh radar starts with an empty list, but n counts every list this test has recorded
        // so far.
        UhfRadarLocation_qcom radar = start(uhf, "", bank);
        String list = awaitLists(n);
        radar.stopRadarLocation();
        return list;
    }

    private void heading(float degrees) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {degrees, 0, 0}).build());
    }

    @Test
    public void locatesOneTagARead() throws InterruptedException {
        // Each read sends the whole list, sorted by key: -60 scores 45, -70 scores 22 and -50
        // scores 67. An empty tag still sets a filter, with length 0.
        reader.addTag("E3", "", "", "-60");
        reader.addTag("E1", "", "", "-70");
        reader.addTag("E2", "", "", "-50");
        locate(reader, 1, 3);
        assertEquals(List.of("E3 45 0", "E1 22 0, E3 45 0", "E1 22 0, E2 67 0, E3 45 0"), lists); // each as it stood
        assertEquals("1,32,0,00", reader.filter);
    }

    @Test
    public void locatesABatchFromABluetoothReaderInOneList() throws InterruptedException {
        UhfBleReaderStub ble = new UhfBleReaderStub();
        ble.addTag("E2", "", "", "-60");
        ble.addTag("E1", "", "", "-60");
        // Both tags arrive in one batch and so in one list; the extra idle shows that the later
        // empty batches send no list.
        assertEquals("E1 45 0, E2 45 0", locate(ble, 1, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lists.size());
    }

    @Test
    public void passesHeadingToCallbackAndTags() throws InterruptedException {
        UhfRadarLocation_qcom radar = start(reader, "E1", 1);
        // 123.7 is cut, not rounded, to 123; it reaches getAngleValue before heading returns and
        // stamps the tag read after it.
        heading(123.7f);
        assertEquals(List.of(123), angles);
        reader.addTag("E1", "", "", "-60");
        assertEquals("E1 45 123", awaitLists(1));
        radar.stopRadarLocation();
    }

    @Test
    public void stopsAndStartsAgainWithAFreshList() throws InterruptedException {
        // Stopping a radar that never started still returns true.
        assertTrue(new UhfRadarLocation_qcom(context, reader).stopRadarLocation());
        reader.addTag("E1", "", "", "-60");
        UhfRadarLocation_qcom radar = start(reader, "E1", 1);
        awaitLists(1);
        assertTrue(radar.stopRadarLocation());
        // Stopping ends the inventory, unregisters the radar as a sensor listener and resets the
        // filter from tag E1 to the empty form.
        assertFalse(reader.isWorking());
        assertFalse(shadowOf(sensorManager).hasListener(radar));
        assertEquals("1,32,0,00", reader.filter);
        Thread.sleep(100); // the pause stopRadarLocation takes on a device, which Robolectric's clock skips
        reader.addTag("E2", "", "", "-60");
        // The same radar restarts; the list holds only E2, so stopping dropped the E1 entry.
        assertTrue(radar.startRadarLocation2("E2", 1, 32, callback));
        assertEquals("E2 45 0", awaitLists(2));
        radar.stopRadarLocation();
    }

    @Test
    public void scoresRssiRoundedAndClampedAndSkipsBadRssi() throws InterruptedException {
        reader.addTag("A", "", "", "-90");
        reader.addTag("B", "", "", "-35.5");
        reader.addTag("C", "", "", "-60.002");
        reader.addTag("D", "", "", "strong");
        // -90 clamps to 1, -35.5 clamps to 100, and -60.002 scores the same as -60. D's RSSI text
        // makes an error log and no list, so four tags give three lists.
        assertEquals("A 1 0, B 100 0, C 45 0", locate(reader, 1, 3));
        assertEquals("UHFTAGInfo{EPC:D, RSSI:strong}  The rssi is wrong", ShadowLog.getLogsForTag("UhfRadarLocation")
                .stream().filter(item -> item.type == Log.ERROR).findFirst().get().msg);
    }

    @Test
    public void keysByBankInByteOrder() throws InterruptedException {
        // Lists pile up across banks, three for each, hence 3 * bank + 3. Keys sort as strings, so
        // TID A comes before AB and B0. Bank 0 gives every read the same empty key, hence a single
        // entry.
        String[] expected = {" 45 0", "E1 45 0, E2 45 0, E3 45 0", "A 45 0, AB 45 0, B0 45 0", "U1 45 0, U2 45 0, U3 45 0"};
        for (int bank = 0; bank <= 3; bank++) {
            reader.addTag("E1", "AB", "U2", "-60");
            reader.addTag("E2", "B0", "U1", "-60");
            reader.addTag("E3", "A", "U3", "-60");
            assertEquals(expected[bank], locate(reader, bank, 3 * bank + 3));
        }
    }

    @Test
    public void overwritesAKeySeenAgainByTheRule() throws InterruptedException {
        // A re-read replaces the stored score and heading when it is stronger, when the stored
        // score is above 60, or when the heading is within 5 degrees of the stored one. Otherwise
        // the entry stays, but a list is still sent.
        UhfRadarLocation_qcom radar = start(reader, "", 1);
        reader.addTag("A", "", "", "-60");
        awaitLists(1);
        heading(90);
        reader.addTag("A", "", "", "-70"); // weaker, stored 45, heading 90 degrees away: kept
        assertEquals("A 45 0", awaitLists(2));
        reader.addTag("A", "", "", "-50"); // stronger
        assertEquals("A 67 90", awaitLists(3));
        heading(180);
        reader.addTag("A", "", "", "-70"); // stored above 60
        assertEquals("A 22 180", awaitLists(4));
        heading(184);
        reader.addTag("A", "", "", "-75"); // heading within 5 degrees
        assertEquals("A 11 184", awaitLists(5));
        radar.stopRadarLocation();
    }

    @Test
    public void padsAnOddLengthTagInTheFilter() {
        UhfRadarLocation_qcom radar = start(reader, "E2801", 1);
        // Five hex digits give cnt 20, four bits for each digit, and the data gains a trailing 0
        // to fill whole bytes.
        assertEquals("1,32,20,E28010", reader.filter);
        radar.stopRadarLocation();
    }

    @Test
    public void refusesToStart() {
        // Start fails and undoes itself in each case: an inventory already running or a
        // disconnected reader, both refused before any filter is set; a refused filter, leaving no
        // inventory; a refused inventory, after the filter is set; and no orientation sensor,
        // leaving the inventory stopped and no listener.
        UhfRadarLocation_qcom radar = new UhfRadarLocation_qcom(context, reader);
        reader.startInventoryTag();
        assertFalse(radar.startRadarLocation2("", 1, 32, callback));
        reader.stopInventory();
        reader.connectStatus = ConnectionStatus.DISCONNECTED;
        assertFalse(radar.startRadarLocation2("", 1, 32, callback));
        assertNull(reader.filter);
        UhfReaderStub noFilter = new UhfReaderStub() {
            @Override
            public boolean setFilter(int bank, int ptr, int cnt, String data) {
                return false;
            }
        };
        assertFalse(new UhfRadarLocation_qcom(context, noFilter).startRadarLocation2("", 1, 32, callback));
        assertFalse(noFilter.isWorking());
        UhfReaderStub noInventory = new UhfReaderStub() {
            @Override
            public boolean startInventoryTag() {
                return false;
            }
        };
        assertFalse(new UhfRadarLocation_qcom(context, noInventory).startRadarLocation2("", 1, 32, callback));
        assertEquals("1,32,0,00", noInventory.filter);

        shadowOf(sensorManager).removeSensor(sensor);
        UhfRadarLocation_qcom noSensor = new UhfRadarLocation_qcom(context, reader);
        reader.connectStatus = ConnectionStatus.CONNECTED;
        assertFalse(noSensor.startRadarLocation2("", 1, 32, callback));
        assertFalse(reader.isWorking());
        assertFalse(shadowOf(sensorManager).hasListener(noSensor));
    }
}
