package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.List;

/**
 * A Bluetooth UHF reader, which hands its tags in batches.
 */
public interface IUhfBle extends IUHF {

    /**
     * @return the tags read since the last call, with EPC, TID and User data.
     */
    List<UHFTAGInfo> readTagFromBufferList_EpcTidUser();
}
