/*
 * Immutable record of one tag read, filled once by the constructor; RSSI stays text, so whoever
 * scores it must parse it and handle text that is not a number.
 */
package com.rscja.deviceapi.entity;

/**
 * One tag read by a UHF reader: EPC, TID and User data as hex text, RSSI in dBm as text.
 */
public class UHFTAGInfo {

    private final String epc;
    private final String tid;
    private final String user;
    private final String rssi;

    public UHFTAGInfo(String epc, String tid, String user, String rssi) {
        this.epc = epc;
        this.tid = tid;
        this.user = user;
        this.rssi = rssi;
    }

    public String getEPC() {
        return epc;
    }

    public String getTid() {
        return tid;
    }

    public String getUser() {
        return user;
    }

    public String getRssi() {
        return rssi;
    }
}
