/*
 * Model for one station record, mapping its six MON fields into the event's station sub-builder.
 */
package com.cyletra.ale.nbapi.mon.models;

import com.cyletra.ale.nbapi.mon.MonUtils;

public final class MonDevStation extends MonDevBase {
    public MonDevStation() {
        super(MonUtils.MonDeviceType.MON_DEVICE_TYPE_STA);
        deviceMessageBuilder = eventMessageBuilder.getStationBuilder();
    }
}
