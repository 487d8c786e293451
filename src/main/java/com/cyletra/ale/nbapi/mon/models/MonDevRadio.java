/*
 * Model for one radio record: mapped fields go straight into the event's radio sub-builder, while
 * radio_phy_type, which MonUtils maps to null, reaches handleUnknownFields and is split into a PHY
 * type and an HT width.
 */
package com.cyletra.ale.nbapi.mon.models;

import com.cyletra.ale.nbapi.mon.MonUtils;
import com.cyletra.ale.proto.Schema;

public final class MonDevRadio extends MonDevBase {
    public MonDevRadio() {
        super(MonUtils.MonDeviceType.MON_DEVICE_TYPE_RADIO);
        deviceMessageBuilder = eventMessageBuilder.getRadioBuilder();
    }

    // this deals with the field which cannot be directly mapped in protobuf msg
    // from a simple field mapping
    @Override
    protected boolean handleUnknownFields(String fieldname, String value)
            throws NoSuchFieldException {
        // Only radio_phy_type is handled here; any other unmapped name falls through to the
        // NoSuchFieldException below.
        if (fieldname.equals("radio_phy_type")) {
            // get the phy value as a int
            int monPhyType = Integer.parseInt(value);
            // parseInt throws NumberFormatException for a non-numeric value; the cast holds
            // because the constructor assigned the radio builder.
            Schema.radio.Builder builder = (Schema.radio.Builder)deviceMessageBuilder;
            // store the HT value and the PHY value based in the PHY value from MON
            Schema.radio.ht_type ht = Schema.radio.ht_type.HTT_NONE;
            // Codes that no case lists, such as 12 or -1, keep these defaults: 802.11b and no HT.
            Schema.radio.phy_type phy = Schema.radio.phy_type.PHY_TYPE_80211B;
            switch (monPhyType) {
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    phy = Schema.radio.phy_type.PHY_TYPE_80211A;
                    break;

                case 3:
                case 4:
                case 5:
                    phy = Schema.radio.phy_type.PHY_TYPE_80211G;
                    break;
            }
            // now compute the HT value
            switch (monPhyType) {
                // Worked: code 5 gives 802.11g with 40 MHz, code 8 gives 802.11a with VHT 80 MHz,
                // and codes 0 and 3 keep HTT_NONE.
                case 1:
                case 4:
                    ht = Schema.radio.ht_type.HTT_20MZ;
                    break;

                case 2:
                case 5:
                    ht = Schema.radio.ht_type.HTT_40MZ;
                    break;

                case 6:
                    ht = Schema.radio.ht_type.HTT_VHT_20MZ;
                    break;

                case 7:
                    ht = Schema.radio.ht_type.HTT_VHT_40MZ;
                    break;

                case 8:
                    ht = Schema.radio.ht_type.HTT_VHT_80MZ;
                    break;

                case 9:
                    ht = Schema.radio.ht_type.HTT_VHT_160MZ;
                    break;
                case 10:
                    ht = Schema.radio.ht_type.HTT_VHT_80PLUS80MZ;
                    break;

                // Code 11 is the only case that overrides the PHY chosen by the first switch,
                // setting both values to invalid.
                case 11:
                    phy = Schema.radio.phy_type.PHY_TYPE_INVALID;
                    ht = Schema.radio.ht_type.HTT_INVALID;
                    break;
            }
            builder.setHt(ht);
            builder.setPhy(phy);
           return true;
        }
        // not recognized.
        throw new NoSuchFieldException("Couldn't map MON field to protobuf: " + fieldname);
    }
}
