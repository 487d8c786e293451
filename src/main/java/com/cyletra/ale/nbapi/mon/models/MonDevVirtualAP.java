/*
 * Model for one virtual AP record, keyed by bssid, filling the event's virtual access point
 * sub-builder.
 */
package com.cyletra.ale.nbapi.mon.models;

import com.cyletra.ale.nbapi.mon.MonUtils;

public final class MonDevVirtualAP extends MonDevBase {
    public MonDevVirtualAP() {
        super(MonUtils.MonDeviceType.MON_DEVICE_TYPE_VAP);
        deviceMessageBuilder = eventMessageBuilder.getVirtualAccessPointBuilder();
    }
}
