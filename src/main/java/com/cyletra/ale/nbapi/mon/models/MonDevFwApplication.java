/*
 * Model for one firewall application record, mapping app_id and app_name into the event's
 * application sub-builder.
 */
package com.cyletra.ale.nbapi.mon.models;

import com.cyletra.ale.nbapi.mon.MonUtils;

final public class MonDevFwApplication extends MonDevBase {
    public MonDevFwApplication() {
        super(MonUtils.MonDeviceType.MON_DEVICE_TYPE_FW_APPLICATION);
        deviceMessageBuilder = eventMessageBuilder.getApplicationBuilder();
    }
}
