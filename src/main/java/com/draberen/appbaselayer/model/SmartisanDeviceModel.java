/*
 * Immutable pair of a device id, possibly null, and an IMEI flag; SMBaseApi.getDeviceId sets the
 * flag to true in each case.
 */
package com.draberen.appbaselayer.model;

public class SmartisanDeviceModel {
    private String deviceId;
    private boolean imei;

    public SmartisanDeviceModel(String deviceId, boolean imei) {
        this.deviceId = deviceId;
        this.imei = imei;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public boolean isImei() {
        return this.imei;
    }
}
