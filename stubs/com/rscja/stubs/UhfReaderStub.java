package com.rscja.stubs;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.IUHF;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A plain stand-in for the UHF RFID reader device, which is not rebuilt here: it hands back the
 * tags its caller queued, one a read, while an inventory runs.
 */
public class UhfReaderStub implements IUHF {

    protected final Queue<UHFTAGInfo> tags = new ConcurrentLinkedQueue<>();
    public volatile ConnectionStatus connectStatus = ConnectionStatus.CONNECTED;
    /** The last filter set, as "bank,ptr,cnt,data". */
    public volatile String filter;
    private volatile boolean working;

    public void addTag(String epc, String tid, String user, String rssi) {
        tags.add(new UHFTAGInfo(epc, tid, user, rssi));
    }

    @Override
    public boolean isWorking() {
        return working;
    }

    @Override
    public ConnectionStatus getConnectStatus() {
        return connectStatus;
    }

    @Override
    public boolean setFilter(int bank, int ptr, int cnt, String data) {
        filter = bank + "," + ptr + "," + cnt + "," + data;
        return true;
    }

    @Override
    public boolean startInventoryTag() {
        working = connectStatus == ConnectionStatus.CONNECTED;
        return working;
    }

    @Override
    public boolean stopInventory() {
        working = false;
        return true;
    }

    @Override
    public UHFTAGInfo readTagFromBuffer() {
        return working ? tags.poll() : null;
    }
}
