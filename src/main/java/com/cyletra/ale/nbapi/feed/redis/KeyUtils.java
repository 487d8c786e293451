/*
 * Builds the Redis key names and holds the hash field names used by the feed's Redis transactions.
 * Most per-object keys are a prefix, a colon and an id, as in gfId:<id> or apId:<id>; the global*
 * methods return fixed global:<name> keys, and methods with no argument return fixed names of sets
 * and sorted sets. Some keys add a suffix or a second part after the id, so related data for one
 * object sits under keys that share its prefix.
 */
package com.cyletra.ale.nbapi.feed.redis;

public final class KeyUtils {

    /**
     * Prefix of every global:* key, so GLOBAL_LOCID is global:locId and GLOBAL_STID is
     * global:stId.
     */
    static final String GLOBAL_COUNTER_STR = "global";
    static final String LOCID = "locId";
    static final String GLOBAL_LOCID = GLOBAL_COUNTER_STR + ":" + LOCID;
    static final String RSSIID = "rssiId";
    static final String PRESENCE_ID = "presId";
    static final String GLOBAL_PRESENCE_ID = GLOBAL_COUNTER_STR + ":" + PRESENCE_ID;
    static final String STID = "stId";
    static final String GLOBAL_STID = GLOBAL_COUNTER_STR + ":" + STID;
    static final String STATION_IP_KEY = "StIP";
    public static final String CAMPUS_KEY = "campus_id";
    static final String CAMPUS_NAME = "campus_name";
    public static final String BUILDING_KEY = "building_id";
    static final String BUILDING_NAME = "building_name";
    public static final String FLOOR_KEY = "floor_id";
    /**
     * Gives floor_id_set, so floorIdForSet builds floor_id_set:<id> apart from the floor_id:<id>
     * hash key.
     */
    public static final String FLOOR_KEY_4SET = FLOOR_KEY + "_set";
    static final String FLOOR_NAME = "floor_name";
    static final String RADIO_ID = "radioId";
    static final String GLOBAL_RADIOID = GLOBAL_COUNTER_STR + ":" + RADIO_ID;
    public static final String RADIO_BSSID_KEY = "radio_bssid.addr";
    /**
     * Holds the same text as AP_ETHMAC_KEY below, so both name one and the same field.
     */
    static final String RADIO_AP_MAC = "ap_eth_mac.addr";
    static final String AP_ID = "apId";
    static final String GLOBAL_AP_ID = GLOBAL_COUNTER_STR + ":" + AP_ID;
    static final String APMAC = "apMAC";
    static final String APNAME = "apNAME";
    public static final String AP_ETHMAC_KEY = "ap_eth_mac.addr";
    static final String AP_NAME = "ap_name";
    static final String VAP_ID = "vapId";
    static final String GLOBAL_VAP_ID = GLOBAL_COUNTER_STR + ":" + VAP_ID;
    public static final String VAP_BSSID_KEY = "bssid.addr";
    static final String VAP_SSID = "ssid";
    static final String STMAC = "stMAC";
    static final String MAC = "mac";
    /**
     * Gives h_mac, which globalHashedMacHash turns into h_mac:<hash>.
     */
    static final String HASHED_MAC = "h" + "_" + MAC;
    static final String MAC_ID = "macId";
    static final String GLOBAL_MACID = GLOBAL_COUNTER_STR + ":" + MAC_ID;
    static final String PRESMAC = "presMAC";
    static final String MOD_TIME = "modTime";
    public static final String STATION_MAC_KEY = "sta_eth_mac.addr";
    static final String STATION_ASSOCIATED_KEY = "associated";
    public static final String APP_ID = "appId";
    public static final String APP_NAME = "app_name";
    /**
     * Already ends with a colon, so appTrafficByDay adds none: app id 42 gives
     * appTrafficForDay:42.
     */
    public static final String APP_TRAFFIC_FOR_DAY = "appTrafficForDay:";
    public static final String DESTINATION_IP = "destIP";
    public static final String DESTINATION_ID = "destId";
    /**
     * GEOFENCE_MSG_ID is the field in an event map that holds the geofence id, while GEOFENCE_ID
     * is the key prefix for the hash that stores that geofence.
     */
    public static final String GEOFENCE_MSG_ID = "geofence_id";
    public static final String GEOFENCE_ID = "gfId";
    private static final String GLOBAL_DESTINATION_ID = "global:" + DESTINATION_ID;

    public static final String CONTROLLER_SET = "controllers";
    /**
     * Already ends with a colon, and cntIdForHash adds another, so controller 10 gives
     * cntrlrId::10.
     */
    public static final String CONTROLLER_HASH_PREFIX = "cntrlrId:";
    public static final String CONTROLLER_ID = "controller_ip_address.addr";

    
    /**
     * These three prefixes end with a colon, and radioIdApMacForHash and vapIdRadioBssidForHash
     * add one more, giving keys such as vaps4radio::<bssid>.
     */
    public static final String APS4CNTRLR_SET = "aps4cntrlr:";
    public static final String VAPS4RADIO_SET = "vaps4radio:";
    public static final String RADIOS4AP_SET = "radios4ap:";
    
    public static final String AP_HASH_PREFIX = "apId:";
    public static final String VIRT_ACCESS_POINT_HASH_PREFIX = "vapId:";
    public static final String RADIO_HASH_PREFIX = "radioId:";

    public static final String VAP_COLLECTION = "virtual_access_points";
    public static final String AP_COLLECTION = "access_points";
    public static final String RADIO_COLLECTION = "radios";

    static final String globalMacId() {
        return GLOBAL_MACID;
    }

    static final String globalHashedMacHash(String hashedMAC) {
        return HASHED_MAC + ":" + hashedMAC;
    }

    static final String globalMacIdToMACHash(String macId) {
        // MAC_ID is a String, so adding the char ':' appends a colon rather than a number: id 12
        // gives macId:12.
        return MAC_ID + ':' + macId;
    }

    static final String globalStationId() {
        return GLOBAL_STID;
    }

    static final String stationIdForHash(String stid) {
        return STID + ":" + stid;
    }
    
    /**
     * floorKeyForId and floorIdForHash give floor_id:<arg>; globalFloorNameHash gives
     * floor_name:<arg>, so floor names stay apart from floor ids.
     */
    static final String floorKeyForId(String floorId) {
        return FLOOR_KEY + ":" + floorId;
    }

    static final String stationMacToStid(String mac) {
        // Gives stMAC:<mac>:stId, a key for a station's id looked up by its MAC.
        return STMAC + ":" + mac + ":" + STID;
    }

    static final String globalLocationId() {
        return GLOBAL_LOCID;
    }

    static final String locationIdForHash(String locId) {
        return LOCID + ':' + locId;
    }

    static final String locationIdForHashHistory(String locId, String histId) {
        // Gives locId:<locId>:<histId>, which shares the locId:<locId> prefix of
        // locationIdForHash.
        return LOCID + ':' + locId + ':' + histId;
    }

    static final String rssiIdForHash(String rssiId) {
        return RSSIID + ':' + rssiId;
    }

    static final String locationHistoryForMacId(String macId) {
        // Gives macId:<macId>:locHistory, one key per MAC id.
        return MAC_ID + ':' + macId + ":locHistory";
    }

    static final String globalpresenceId() {
        return GLOBAL_PRESENCE_ID;
    }

    static final String presenceIdForHash(String presenceId) {
        return PRESENCE_ID + ":" + presenceId;
    }

    static final String associatedStations() {
        return "associatedStations";
    }

    static final String unAssociatedStations() {
        return "unAssociatedStations";
    }

    static final String applications() {
        return "applications";
    }

    static final String campusIdForHash(String cmpid) {
        return CAMPUS_KEY + ":" + cmpid;
    }

    static final String campuses() {
        return "campuses";
    }

    static final String buildingIdForHash(String bldid) {
        return BUILDING_KEY + ":" + bldid;
    }

    static final String campusIdForBuildingHash(String bldid) {
        // The #Cmp suffix keeps building_id:<id>#Cmp apart from the building's own hash
        // building_id:<id>.
        return BUILDING_KEY + ":" + bldid + "#Cmp";
    }

    static final String buildings() {
        return "buildings";
    }

    public static String buildingIdForFloorHash(String flrid) {
        // Gives floor_id:<id>#Bld, apart from the floor hash floor_id:<id>.
        return FLOOR_KEY + ':' + flrid + "#Bld";
    }

    public static String buildingIdFloorHash(String bldId) {
        // Gives building_id:<id>:floor_id, one key per building.
        return BUILDING_KEY + ":" + bldId + ":" + FLOOR_KEY;
    }

    public static String campusIdBldgHash(String cmpId) {
        // Gives campus_id:<id>:building_id, one key per campus.
        return CAMPUS_KEY + ":" + cmpId + ":" + BUILDING_KEY;
    }

    static final String unknownStations() {
        return "unknownStations";
    }

    static final String stations() {
        return "stations";
    }

    static final String hashedMacSet(){
        return "hashedMac";
    }
    
    static final String MacIdByMACZSet() {
        // Gives macId-By-mac; the other -By- names below follow the same form.
        return MAC_ID + "-By-" + MAC;
    }
    static final String destIdBydestIPZSet(){
        return DESTINATION_ID + "-By-" + DESTINATION_IP;
    }
    
    static final String stationsByIP(){
        return "stationIP-By-StationId";
    }

    static final String floorIdForHash(String flrid) {
        return FLOOR_KEY + ":" + flrid;
    }

    static final String floorIdForSet(String flrid) {
        return FLOOR_KEY_4SET + ":" + flrid;
    }

    static final String globalFloorNameHash(String flrName) {
        return FLOOR_NAME + ":" + flrName;
    }

    static final String floors() {
        return "floors";
    }

    public static String globalRadioId() {
        return GLOBAL_RADIOID;
    }

    static final String radioIdForHash(String radioId) {
        return RADIO_ID + ":" + radioId;
    }
    
    static final String globalRadioBssidHash(String radioBssid) {
        return RADIO_BSSID_KEY + ":" + radioBssid;
    }
    
    static final String globalRadioBssidForHash(String radioBssid) {
        // Uses the same radioId: prefix as radioIdForHash, so a BSSID and a numeric radio id share
        // one key space: radioId:<bssid>.
        return RADIO_ID + ":" + radioBssid;
    }
    
    static final String radioIdApMacForHash(String ap_eth_mac, String RadioBssid) {
        // Gives radios4ap::<apMac>:<bssid>, since the prefix already ends with a colon.
        return RADIOS4AP_SET + ":" + ap_eth_mac + ":" + RadioBssid;
    }
    

    static final String radios() {
        return "radios";
    }

    public static String aps() {
        return "aps";
    }

    public static String globalAccessPointId() {
        return GLOBAL_AP_ID;
    }
    
    public static String globalDestId(){
        return GLOBAL_DESTINATION_ID;
    }
    
    public static String accessPointMacToAccessPointId(String mac) {
        // Gives apMAC:<mac>:apId, apart from globalAPMacHash's apMAC:<mac>.
        return APMAC + ":" + mac + ":" + AP_ID;
    }

    public static final String globalAPNameHash(String apName) {
        return APNAME + ":" + apName;
    }
    
    public static final String globalAPMacHash(String apMac) {
        return APMAC + ":" + apMac;
    }

    /**
     * Returns the same text as AP_COLLECTION.
     */
    static final String access_points() {
        return "access_points";
    }

    static final String apIdForHash(String apid) {
        return AP_ID + ":" + apid;
    }

    public static String vaps() {
        return "vaps";
    }

    public static String globalVapId() {
        return GLOBAL_VAP_ID;
    }

    static final String vapBssidForHash(String vapBssid) {
        // Uses the vapId: prefix, so a VAP's BSSID gives vapId:<bssid>.
        return VAP_ID + ":" + vapBssid;
    }
    
    public static String destinations() {
        return "destinations";
    }
    
    public static String appTrafficByDay(String appId) {
        return APP_TRAFFIC_FOR_DAY + appId;
    }

    static final String MacByFloorIdZSet() {
        return MAC_ID + "-By-floor";
    }
    static final String stationByRoleZSet() {
        return "station-By-role";
    }
    static final String stationByDeviceTypeZSet() {
        return "station-By-deviceType";
    }
    
    static final String geoFenceIdForHash(String gfId) {
        // GeofenceTransaction writes and deletes this hash and reads it through the pattern
        // gfId:*, so the prefix and colon must stay as they are.
        return GEOFENCE_ID + ":" + gfId;
    }
    
    static final String geofences() {
        // The set of geofence ids that getAllGeofences sorts over.
        return "geofences";
    }
    
    static final String controllers() {
        return CONTROLLER_SET;
    }
    
    static final String cntIdForHash(String cntid) {
        return CONTROLLER_HASH_PREFIX + ":"+ cntid;
    }
    
    public static String vapIdRadioBssidForHash(String radioBssid) {
        // Gives vaps4radio::<bssid>, since the prefix already ends with a colon.
        return VAPS4RADIO_SET + ":" + radioBssid;
    }
}
