package com.cyletra.ale.nbapi.mon;

import com.cyletra.ale.nbapi.mon.models.MonDevAp;
import com.cyletra.ale.nbapi.mon.models.MonDevBase;
import com.cyletra.ale.nbapi.mon.models.MonDevFwApplication;
import com.cyletra.ale.nbapi.mon.models.MonDevRadio;
import com.cyletra.ale.nbapi.mon.models.MonDevStation;
import com.cyletra.ale.nbapi.mon.models.MonDevVirtualAP;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for converting between XML parding terminology to protobuf
 * particularly to generate: Protobuf Messages
 *
 * Furthermore, all device-type specfic info is stored here to avoid spreading it the code
 * so that one can look for all information at one place.
 *
 * This does not scale since we have to create a new model for any new MON device.
 *
 */
public final class MonUtils {
    // list of MON devices that we support.
    public enum MonDeviceType {
        /**
         * Each constant carries a lower-case query name; the values after NESTED DEVICE TYPES join
         * two single names with _and_, e.g. ap_and_radio.
         */
        MON_DEVICE_TYPE_NETWORK("network"),
        MON_DEVICE_TYPE_AP("ap"),
        MON_DEVICE_TYPE_RADIO("radio"),
        MON_DEVICE_TYPE_STA("sta"),
        MON_DEVICE_TYPE_SSID("ssid"),
        MON_DEVICE_TYPE_VAP("vap"),
        MON_DEVICE_TYPE_VLAN("vlan"),
        MON_DEVICE_TYPE_PORT("port"),
        MON_DEVICE_TYPE_LINECARD("linecard"),
        MON_DEVICE_TYPE_STACK_NODE("stack_node"),
        MON_DEVICE_TYPE_STACK_TOPO_NEIGHBOR("stack_topo_neighbor"),
        MON_DEVICE_TYPE_TUNNEL("tunnel"),
        MON_DEVICE_TYPE_SYSTEM("system"),
        MON_DEVICE_TYPE_MON_BSSID("mon_bssid"),
        MON_DEVICE_TYPE_MON_STA("mon_sta"),
        MON_DEVICE_TYPE_PROBE("probe"),
        MON_DEVICE_TYPE_WMS_EVENT("wms_event"),
        MON_DEVICE_TYPE_WMS_EVENT_TYPE_INFO("wms_event_type_info"),
        MON_DEVICE_TYPE_WMS_GAP("wms_gap"),
        MON_DEVICE_TYPE_AIRGROUP_USER("airgroup_user"),
        MON_DEVICE_TYPE_AIRGROUP_SERVER("airgroup_server"),
        MON_DEVICE_TYPE_FW_VISIBILITY_REC("fw_visibility_rec"),
        MON_DEVICE_TYPE_FW_USER("fw_user"),
        MON_DEVICE_TYPE_FW_APPLICATION("fw_application"),
        MON_DEVICE_TYPE_FW_DESTINATION("fw_destination"),
        MON_DEVICE_TYPE_FW_DESTINATION_ALIAS("fw_destination_alias"),
        MON_DEVICE_TYPE_FW_INGRESS("fw_ingress"),

        // NESTED DEVICE TYPES
        MON_DEVICE_TYPE_NETWORK_AND_AP("network_and_ap"),
        MON_DEVICE_TYPE_AP_AND_RADIO("ap_and_radio"),
        MON_DEVICE_TYPE_RADIO_AND_VAP("radio_and_vap"),
        MON_DEVICE_TYPE_VAP_AND_STA("vap_and_sta"),
        MON_DEVICE_TYPE_SSID_AND_VAP("ssid_and_vap"),
        MON_DEVICE_TYPE_MON_BSSID_AND_MON_STA("mon_bssid_and_mon_sta"),
        MON_DEVICE_TYPE_MON_BSSID_AND_PROBE("mon_bssid_and_probe"),
        MON_DEVICE_TYPE_MON_STA_AND_PROBE("mon_sta_and_probe"),
        MON_DEVICE_TYPE_WMS_EVENT_AND_MON_BSSID("wms_event_and_mon_bssid"),
        MON_DEVICE_TYPE_WMS_EVENT_AND_MON_STA("wms_event_and_mon_sta"),
        MON_DEVICE_TYPE_WMS_EVENT_AND_PROBE("wms_event_and_probe"),
        MON_DEVICE_TYPE_WMS_EVENT_TYPE_INFO_AND_WMS_EVENT("wms_event_type_info_and_wms_event"),
        MON_DEVICE_TYPE_WMS_GAP_AND_PROBE("wms_gap_and_probe"),
        MON_DEVICE_TYPE_NETWORK_AND_SYSTEM("network_and_system"),
        MON_DEVICE_TYPE_NETWORK_AND_AIRGROUP_USER("network_and_airgroup_user"),
        MON_DEVICE_TYPE_NETWORK_AND_AIRGROUP_SERVER("network_and_airgroup_server"),
        MON_DEVICE_TYPE_AIRGROUP_USER_AND_AIRGROUP_SERVER("airgroup_user_and_airgroup_server"),
        MON_DEVICE_TYPE_LINECARD_AND_PORT("linecard_and_port"),
        MON_DEVICE_TYPE_SYSTEM_AND_LINECARD("system_and_linecard"),
        MON_DEVICE_TYPE_FW_USER_AND_FW_VISIBILITY_REC("fw_user_and_fw_visibility_rec"),
        MON_DEVICE_TYPE_FW_APPLICATION_AND_FW_VISIBILITY_REC("fw_application_and_fw_visibility_rec"),
        MON_DEVICE_TYPE_FW_DESTINATION_AND_FW_VISIBILITY_REC("fw_destination_and_fw_visibility_rec"),
        MON_DEVICE_TYPE_FW_DESTINATION_ALIAS_AND_FW_VISIBILITY_REC("fw_destination_alias_and_fw_visibility_rec"),
        MON_DEVICE_TYPE_FW_INGRESS_AND_FW_VISIBILITY_REC("fw_ingress_and_fw_visibility_rec"),
        MON_DEVICE_TYPE_NETWORK_AND_FW_VISIBILITY_REC("network_and_fw_visibility_rec"),
        MON_DEVICE_TYPE_STA_AND_FW_VISIBILITY_REC("sta_and_fw_visibility_rec"),
        /**
         * Although listed after the nested types, building, campus and floor are single types;
         * only the names with _and_ are nested.
         */
        MON_DEVICE_TYPE_BUILDING("building"),
        MON_DEVICE_TYPE_CAMPUS("campus"),
        MON_DEVICE_TYPE_FLOOR("floor"),
        MON_DEVICE_TYPE_CAMPUS_AND_BUILDING("campus_and_building"),
        MON_DEVICE_TYPE_BUILDING_AND_FLOOR("building_and_floor");
        private final String queryName;

        MonDeviceType(String queryName) {
            this.queryName = queryName;
        }

        /**
         * Returns the query name, not name(); e.g. MON_DEVICE_TYPE_STACK_NODE gives stack_node.
         */
        public String queryName() {
            return queryName;
        }
    }

    /***
     * This is a ModelInfo struct which specific info of an MON device
     * including what MON model type it is, what is the key field name in MON
     * and what fields are needed to translate MON XML device to protobuf.
     * The map maps the MON XML field  (i.e. vlanid) to protobuf (i.e. vlan_id)
     */
    static final class ModelInfo {
        /**
         * Must name a class with an accessible no-argument constructor, because newModelForType
         * creates it by reflection.
         */
        Class<?extends MonDevBase> modelClassType;
        // name of the field that identifies the object in MON (i.e. BSSID for VAP)
        String monKeyField;
        /**
         * Keys are MON field names, values protobuf field names. A null value keeps the field in
         * the accepted set but sends it to the model's handleUnknownFields instead of a direct
         * copy. This same map instance is handed to every model of the type.
         */
        final Map<String, String> monToProtobufFieldMap = new HashMap<>();
    }

    // simple Map from MON device type to a ModelInfo structure
    private static Map<MonDeviceType, ModelInfo> modelInfoMap = new HashMap<>();

    static {
        /////////////////////////// MON_DEVICE_TYPE_AP ///////////////////////////
        ModelInfo apModelInfo = new ModelInfo();
        // Only AP, radio, VAP, station and firewall application get a ModelInfo; every other enum
        // constant makes the lookup methods below throw NullPointerException.
        apModelInfo.modelClassType = MonDevAp.class;
        // Each key field is also a key of the field map, so the identifying value is copied into
        // the protobuf message as well.
        apModelInfo.monKeyField = "ap_eth_mac_address";
        apModelInfo.monToProtobufFieldMap.put("ap_eth_mac_address", "ap_eth_mac");
        apModelInfo.monToProtobufFieldMap.put("ap_name", "ap_name");
        apModelInfo.monToProtobufFieldMap.put("ap_group", "ap_group");
        apModelInfo.monToProtobufFieldMap.put("ap_model", "ap_model");
        apModelInfo.monToProtobufFieldMap.put("ap_deployment_mode", "depl_mode");
        apModelInfo.monToProtobufFieldMap.put("ap_ip_address",  "ap_ip_address");
        modelInfoMap.put(MonDeviceType.MON_DEVICE_TYPE_AP, apModelInfo);

        /////////////////////////// MON_DEVICE_TYPE_RADIO ///////////////////////////
        ModelInfo radioModelInfo = new ModelInfo();
        radioModelInfo.modelClassType = MonDevRadio.class;
        radioModelInfo.monKeyField = "radio_bssid";
        // The radio carries the AP Ethernet MAC under the same protobuf name the AP model uses.
        radioModelInfo.monToProtobufFieldMap.put("ap_eth_mac_address", "ap_eth_mac");
        radioModelInfo.monToProtobufFieldMap.put("radio_bssid", "radio_bssid");
        radioModelInfo.monToProtobufFieldMap.put("radio_mode", "mode");
        // Null target: one PHY code fills two protobuf fields, so MonDevRadio.handleUnknownFields
        // decodes it instead of a direct copy.
        radioModelInfo.monToProtobufFieldMap.put("radio_phy_type", null);
        modelInfoMap.put(MonDeviceType.MON_DEVICE_TYPE_RADIO, radioModelInfo);

        /////////////////////////// MON_DEVICE_TYPE_VAP ///////////////////////////
        ModelInfo vapModelInfo = new ModelInfo();
        vapModelInfo.modelClassType = MonDevVirtualAP.class;
        vapModelInfo.monKeyField = "bssid";
        vapModelInfo.monToProtobufFieldMap.put("bssid", "bssid");
        vapModelInfo.monToProtobufFieldMap.put("ssid", "ssid");
        // Same MON name as the radio key field, so a VAP holds the radio BSSID value.
        vapModelInfo.monToProtobufFieldMap.put("radio_bssid", "radio_bssid");
        modelInfoMap.put(MonDeviceType.MON_DEVICE_TYPE_VAP, vapModelInfo);

        /////////////////////////// MON_DEVICE_TYPE_STA ///////////////////////////
        ModelInfo staModelInfo = new ModelInfo();
        staModelInfo.modelClassType = MonDevStation.class;
        staModelInfo.monKeyField = "sta_mac_address";
        staModelInfo.monToProtobufFieldMap.put ("sta_mac_address", "sta_eth_mac");
        staModelInfo.monToProtobufFieldMap.put ("client_user_name", "username");
        staModelInfo.monToProtobufFieldMap.put ("client_role_name", "role");
        // Same MON name as the VAP key field.
        staModelInfo.monToProtobufFieldMap.put ("bssid", "bssid");
        staModelInfo.monToProtobufFieldMap.put ("client_dev_type", "device_type");
        staModelInfo.monToProtobufFieldMap.put ("client_ip_address", "sta_ip_address");
        modelInfoMap.put(MonDeviceType.MON_DEVICE_TYPE_STA, staModelInfo);

        /////////////////////////// MON_DEVICE_TYPE_FW_APPLICATION ///////////////////////////
        ModelInfo fwAppModelInfo = new ModelInfo();
        fwAppModelInfo.modelClassType = MonDevFwApplication.class;
        fwAppModelInfo.monKeyField = "app_id";
        fwAppModelInfo.monToProtobufFieldMap.put("app_id", "app_id");
        fwAppModelInfo.monToProtobufFieldMap.put("app_name", "app_name");
        modelInfoMap.put(MonDeviceType.MON_DEVICE_TYPE_FW_APPLICATION, fwAppModelInfo);
    }

    /**
    * Static method to create a new model for a MON device type
     *
    * @param deviceType - MON type (i.e. MON_DEVICE_TYPE_VAP)
    * @return MonDevBase - the object to be used to store the MON XML data
     *                               (i.e. ap_eth_mac_address -> ap_eth_mac)
    */
    public static MonDevBase newModelForType(MonDeviceType deviceType)
            throws InstantiationException, IllegalAccessException {

        // A null deviceType also ends in NullPointerException, from deviceType.name() in the
        // message.
        ModelInfo modelInfo  = modelInfoMap.get(deviceType);
        if (null == modelInfo || null == modelInfo.modelClassType) {
            throw new NullPointerException("No model exists for MON device type: " + deviceType.name());
        }
        // Class.newInstance passes on any exception the constructor throws, checked ones included,
        // without wrapping it.
        return modelInfo.modelClassType.newInstance();
    }

    /**
     * Static method to get list of XML fields that are actually used
     * @param deviceType -  MON device type (i.e. MON_DEVICE_TYPE_VAP) (not the value of the row prefix)
     * @return Set<String> -  the list of field names
     */
    public static Set<String> getMonFieldNameSet(MonDeviceType deviceType) {
        ModelInfo modelInfo  = modelInfoMap.get(deviceType);
        if (null == modelInfo) {
            throw new NullPointerException("No model exists for MON device type: " + deviceType.name());
        }
        // This is a live view of the shared map, not a copy; removing from it drops the mapping
        // for every model of this type. It includes names with a null target such as
        // radio_phy_type.
        return modelInfo.monToProtobufFieldMap.keySet();
    }

    /**
     * Static method to get the field map: this maps the MON XML field name to the actual Protobuf name
     * It is used to generate the Protobuf from MON XML.
     * @param deviceType -  MON device type (i.e. MON_DEVICE_TYPE_VAP) (not the value of the row prefix)
     * @return Map<String,String> -  mapping for XML field --> Protobuf field
     */
    public static Map<String, String> getMonToProtobufFieldMap(MonDeviceType deviceType) {
        ModelInfo modelInfo  = modelInfoMap.get(deviceType);
        if (null == modelInfo) {
            throw new NullPointerException("No model exists for MON device type: " + deviceType.name());
        }
        // Returns the shared instance itself; every MonDevBase of this type reads it on each set,
        // so any change here affects all of them.
        return modelInfo.monToProtobufFieldMap;
    }

    /**
     * Static method to get the key field name for a specific MON device
     * The key field name is the name of the field that unique identifies an XML in MON
     * i.e. AP ethernet MAC address for the AP type, BSSID for the VAP type etc.
     * @param deviceType -  MON device type (i.e. MON_DEVICE_TYPE_VAP) (not the value of the row prefix)
     * @return String - the field name in MON XML which identifies the object
     */
    public static String getKeyFieldName(MonDeviceType deviceType) {
        ModelInfo modelInfo  = modelInfoMap.get(deviceType);
        if (null == modelInfo) {
            throw new NullPointerException("No model exists for MON device type: " + deviceType.name());
        }
        // For the five registered types this is always also a key of the field map.
        return modelInfo.monKeyField;
    }

}
