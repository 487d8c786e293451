/*
 * Model for one access point record, whose mapped MON fields fill the event's access point
 * sub-builder.
 */
package com.cyletra.ale.nbapi.mon.models;

import com.cyletra.ale.nbapi.mon.MonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MonDevAp extends MonDevBase {
    private static final Logger LOG = LoggerFactory.getLogger(MonDevAp.class);

    public MonDevAp() {
        super(MonUtils.MonDeviceType.MON_DEVICE_TYPE_AP);
        // Set after super(), since setFieldFromXmlString and getMessageTopic read this builder.
        deviceMessageBuilder = eventMessageBuilder.getAccessPointBuilder();
    }
}
