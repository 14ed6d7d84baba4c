/*
 * A caller checks isWorking and getConnectStatus, sets a filter, starts an inventory, polls
 * readTagFromBuffer, where null only means nothing is waiting yet, and then stops the inventory.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

/**
 * A UHF RFID reader.
 */
public interface IUHF {

    boolean isWorking();

    ConnectionStatus getConnectStatus();

    /**
     * Restricts inventories to tags whose bank holds data from bit ptr on; cnt is its length in
     * bits, 0 for no restriction.
     */
    boolean setFilter(int bank, int ptr, int cnt, String data);

    boolean startInventoryTag();

    boolean stopInventory();

    /**
     * @return the next tag read, or null when none is waiting.
     */
    UHFTAGInfo readTagFromBuffer();
}
