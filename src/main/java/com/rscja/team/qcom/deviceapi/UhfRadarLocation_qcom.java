/*
 * Pairs UHF tag reads with the device's compass heading, keeping one entry per tag with a signal
 * percentage and the heading it was taken at. startRadarLocation2 registers for orientation
 * events, sets a reader filter, starts inventory and launches a polling thread. Sensor events
 * update a shared volatile azimuth, which the thread samples with each read. The thread keeps a
 * list sorted by tag key bytes, updates or inserts entries, and posts a copy through a main-looper
 * handler to the callback. stopRadarLocation unregisters the sensor, ends the polling loop and
 * inventory, and resets the filter.
 */
package com.rscja.team.qcom.deviceapi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.rscja.deviceapi.entity.RadarLocationEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.deviceapi.interfaces.IUHFRadarLocationCallback;
import com.rscja.deviceapi.interfaces.IUhfBle;
import com.rscja.team.qcom.utility.LogUtility_qcom;
import com.rscja.utility.NumberUtility;

import java.util.LinkedList;
import java.util.List;

public class UhfRadarLocation_qcom implements SensorEventListener {
    
    private final String logTag = "UhfRadarLocation";
    
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    /**
     * Set on each start; both the sensor listener and the handler call it.
     */
    private IUHFRadarLocationCallback callback; 
    private CallbackHandler handler; 
    private IUHF reader;
    private IUhfBle bleReader;


    private TagReadThread readThread;
    /**
     * Volatile because start and stop write it from the caller's thread while the polling thread
     * checks it on every pass.
     */
    private volatile boolean running = false;
    /**
     * Whole degrees written by onSensorChanged; the polling thread reads it once per poll, so
     * every tag in one batch gets the same angle.
     */
    private volatile int azimuth = 0;

    public UhfRadarLocation_qcom(Context context, IUHF uhfReader) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        orientationSensor=sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        handler = new CallbackHandler(context);
        reader = uhfReader;
        // A reader that also implements IUhfBle is polled for lists of tags; any other reader is
        // polled for one tag at a time.
        if(uhfReader instanceof IUhfBle){
            bleReader = (IUhfBle)uhfReader;
        }
    }
    
    /**
     * Polls the reader's buffer while running, sleeping 5 ms when it is empty. The accumulated
     * list is kept for the whole run and a copy of it is posted after each read.
     */
    private class TagReadThread extends Thread {

        /**
         * Chooses the key field: 1 EPC, 2 TID, 3 User.
         */
        private final int bank;

        public TagReadThread(int bank) {
            super();
            this.bank = bank;
        }

        @Override
        public void run() {
            super.run();
            UHFTAGInfo info;
            int localAzimuth;
            List<UHFTAGInfo> infos;
            // Only this thread touches the list; each message carries a new LinkedList, so the
            // handler never sees later changes.
            List<RadarLocationEntity> listRadar = new LinkedList<>();
            while (running) {
                if(bleReader!=null){
                    infos = bleReader.readTagFromBufferList_EpcTidUser();
                    localAzimuth = azimuth;
                    if(infos != null && infos.size() > 0){
                        for (UHFTAGInfo tag : infos) {
                            processTag(listRadar, tag, localAzimuth, this.bank);
                        }
                        // One message per non-empty batch, not one per tag.
                        handler.sendMessage(handler.obtainMessage(0, new LinkedList<>(listRadar)));
                    }else{
                        try {
                            sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    info = reader.readTagFromBuffer();
                    localAzimuth = azimuth;
                    if (info != null) {
                        processTag(listRadar, info, localAzimuth, this.bank);
                        handler.sendMessage(handler.obtainMessage(0, new LinkedList<>(listRadar)));
                    } else {
                        try {
                            sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * A tag whose RSSI string does not parse as a float is logged and dropped. A bank other than 1
     * to 3 leaves the key empty, so all such tags share one entry.
     */
    private void processTag(List<RadarLocationEntity> listRadar, UHFTAGInfo info, int localAzimuth, int bank) {
        int value;
        try{
            value = rssiToPercent(Float.parseFloat(info.getRssi()));
        }catch (Exception e){
            LogUtility_qcom.myLogErr(logTag, "UHFTAGInfo{EPC:" + info.getEPC() + ", RSSI:" + info.getRssi() + "}  The rssi is wrong");
            return;
        }
        String key = "";
        if (bank == 1){
            key = info.getEPC();
        } else if(bank == 2){
            key = info.getTid();
        } else if(bank == 3){
            key = info.getUser();
        }

        boolean[] flag = new boolean[] { false };
        int i = this.findInsertIndex(listRadar, key.getBytes(), flag);
        if (flag[0]) {
            // An entry is overwritten when the new value is higher, the stored value is above 60,
            // or the heading is within 5 degrees of the stored angle. Example: stored 50 at 90
            // degrees; a reading of 40 at 92 replaces it, while 40 at 120 leaves it unchanged.
            if (listRadar.get(i).getValue() < value || listRadar.get(i).getValue() > 60 || Math.abs(localAzimuth - listRadar.get(i).getAngle()) < 5) {
                LogUtility_qcom.myLogInfo(logTag, "update " + listRadar.get(i).toString() + " to RadarLocationEntity{tag="+listRadar.get(i).getTag() + ", value="+value + ", angle="+localAzimuth + "}");
                listRadar.get(i).setValue(value);
                listRadar.get(i).setAngle(localAzimuth);
            }
        } else {
            RadarLocationEntity entity = new RadarLocationEntity.Builder()
                    .setTag(key)
                    .setAngle(localAzimuth)
                    .setValue(value)
                    .setBank(bank)
                    .build();
            // Inserting at the index from findInsertIndex keeps the list sorted, which the next
            // binary search depends on.
            listRadar.add(i, entity);
            LogUtility_qcom.myLogInfo(logTag, "add to list with " + entity.toString());
        }
    }

    // Binary search over the list sorted by tag bytes; flag[0] is set when the tag is already present,
    // otherwise the returned index is where it should be inserted.
    private int findInsertIndex(List<RadarLocationEntity> list, byte[] tag, boolean[] flag) {
        int s = 0;
        int size = list.size();
        if(size ==0){
            flag[0] = false;
            return 0;
        }
        int e = size - 1;
        int m;
        int rs;
        while (true) {
            // Example with keys "A","C" and search "B": m=0, "B">"A" so s=1; m=1, "B"<"C" and
            // m==s, so 1 is returned and "B" goes between them.
            m = (s + e) / 2;
            rs = compareBytes(tag, list.get(m).getTag().getBytes());
            if (rs > 0) {
                if (m == e) {
                    flag[0] = false;
                    return m+1;
                }
                s = m + 1;
            } else if (rs < 0) {
                if (m == s) {
                    flag[0] = false;
                    return m;
                }
                e = m - 1;
            } else {
                flag[0] = true;
                return m;
            }
        }
    }

    // Unsigned byte comparison; returns +/-2 when one array is a prefix of the other.
    private static int compareBytes(byte[] a, byte[] b) {
        int length = Math.min(a.length, b.length);

        for (int i = 0; i < length; i++) {
            // Masking to 0..255 makes bytes above 0x7F sort after smaller ones instead of as
            // negative values.
            int a_i = a[i] & 0xff;
            int b_i = b[i] & 0xff;
            if (a_i > b_i) {
                return 1;
            }
            if (a_i < b_i) {
                return -1;
            }
        }
        if (a.length > b.length) return 2;
        if (a.length < b.length) return -2;
        return 0;
    }

    /**
     * Linear map from dBm: (rssi + 80) * 2.25, clamped to 1..100 and truncated to int. Examples:
     * -60 gives 45, -30 gives 112.5 and is clamped to 100, -100 gives -45 and is clamped to 1.
     */
    private int rssiToPercent(float rssi) {
        rssi += 100;
        rssi -= 20;
        rssi *= 2.25;
        rssi = NumberUtility.round(2, rssi);
        if (rssi > 100) {
            rssi = 100;
        } else if (rssi < 1) {
            rssi = 1;
        }
        return (int) rssi;
    }

    public boolean startRadarLocation2(String tag, int bank, int ptr, IUHFRadarLocationCallback callback) {
        boolean started = false;
        // The listener is registered before anything else; every path that does not start
        // inventory unregisters it at the end.
        if(orientationSensor == null || !sensorManager.registerListener(this,orientationSensor,SensorManager.SENSOR_DELAY_GAME)){
            LogUtility_qcom.myLogErr(logTag, "The device does not support directional sensors!");
            return false;
        }

        int len = 0;
        // An empty tag gives a filter of zero bits, with "00" only as filler data.
        if (TextUtils.isEmpty(tag)) {
            tag = "00";
            len = 0;
        } else {
            len = tag.length();
            // An odd-length hex string is padded with "0" to whole bytes; len * 4 bits still
            // covers only the given digits. Example: "E2801" becomes "E28010", 20 bits.
            if (len % 2 == 1) {
                tag += "0";
            }
        }

        this.callback = callback;
        if (reader != null) {
            // When the reader is already working, started stays false, so the sensor is released
            // and false is returned.
            if (reader.isWorking()) {
                LogUtility_qcom.myLogDebug(logTag, "startRadarLocation() already start!");
            } else {
                if (reader.getConnectStatus() == ConnectionStatus.CONNECTED) {
                    if (reader.setFilter(bank, ptr, len * 4, tag)) {
                        started = reader.startInventoryTag();

                        if (started) {
                            LogUtility_qcom.myLogInfo(logTag, "startRadarLocation startInventoryTag true");
                            running = true;
                            // A thread is created only when none is held; stopRadarLocation clears
                            // the reference so the next start makes a new one.
                            if (readThread == null) {
                                readThread = new TagReadThread(bank);
                                readThread.start();
                            }
                        } else {
                            LogUtility_qcom.myLogDebug(logTag, "startRadarLocation startInventoryTag fail");
                        }
                    } else {
                        LogUtility_qcom.myLogDebug(logTag, "startRadarLocation setFilter() fail!");
                    }
                } else {
                    LogUtility_qcom.myLogDebug(logTag, "startRadarLocation() DISCONNECTED ");
                }
            }
        }
        if (!started) {
            sensorManager.unregisterListener(this);
        }
        return started;
    }

    public boolean stopRadarLocation() {
        sensorManager.unregisterListener(this);
        // Nothing to stop on the reader side; the sensor is already released above.
        if (!running) {
            return true;
        }
        running = false;
        boolean stopStatus = false;
        
        if(reader != null) {
            stopStatus = reader.stopInventory();

            LogUtility_qcom.myLogDebug(logTag, "stopLocation result="+stopStatus);
            // The 100 ms pause lets the polling thread, which checks running on each pass, leave
            // its loop before the reference is dropped.
            SystemClock.sleep(100);
            readThread = null;

            // Resets the filter to zero length on bank 1, offset 32, matching what start sets for
            // an empty tag.
            reader.setFilter(1, 32, 0, "00");
        }
        return stopStatus;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION){
			// values[0] is the heading in degrees, truncated to an int before it is stored and
			// reported.
			azimuth = (int)event.values[0];// 绕Z轴转过的角度
            callback.getAngleValue(azimuth);
		}
	}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private class CallbackHandler extends Handler {
        
        public CallbackHandler(Context context) {
            // Binding to the main looper makes getLocationValue run on the main thread, not on the
            // polling thread.
            super(context.getMainLooper());
        }
        
        @Override
        public void handleMessage(Message msg) {
            // The polling thread only sends what 0, whose obj is the copied entry list.
            if (msg.what == 0) {
                callback.getLocationValue((List<RadarLocationEntity>) msg.obj);
            }
        }
    }
    
}
