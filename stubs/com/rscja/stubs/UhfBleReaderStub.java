package com.rscja.stubs;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUhfBle;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for a Bluetooth UHF reader device: each read hands all the tags queued since
 * the last one, while an inventory runs.
 */
public class UhfBleReaderStub extends UhfReaderStub implements IUhfBle {

    @Override
    public List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
        List<UHFTAGInfo> list = new ArrayList<>();
        UHFTAGInfo tag;
        while (isWorking() && (tag = tags.poll()) != null) {
            list.add(tag);
        }
        return list;
    }
}
