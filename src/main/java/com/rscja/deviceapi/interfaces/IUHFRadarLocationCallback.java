/*
 * Receives each updated list of located tags and, in a separate call, each new heading in whole
 * degrees.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.RadarLocationEntity;

import java.util.List;

/**
 * The app's side of radar location; both methods are called on the main thread.
 */
public interface IUHFRadarLocationCallback {

    void getLocationValue(List<RadarLocationEntity> list);

    void getAngleValue(int angle);
}
