/*
 * Shared constants for the feed: license heartbeat codes, database names, user-data, statistics
 * and API keys, message type strings, and per-type lists of field names. Interface fields are
 * implicitly public static final, so other classes read them directly. The three
 * *_WITH_ANONYMIZATION lists are their plain counterparts without the raw MAC address, IP address
 * and username fields; they keep only the hashed forms.
 */
package com.cyletra.ale.nbapi.feed.util;

import java.util.Arrays;
import java.util.List;

public interface MsgUtil {

	/**
	 * Each constant carries an int code, read through key(), and the codes are grouped by tens. A
	 * constant's ordinal differs from its code; hb_LimitOk has ordinal 1 but code 11, so only
	 * key() gives the code.
	 */
	public enum LicenseHeartbeatMessage {
		hb_Dhak(10),  // Dhak interval Message
		hb_LimitOk(11),  // License count OK
		hb_ThresholdXNotice(20), // License count above the threshold
		hb_ThresholdOkNotice(21), // License count below the threshold
		hb_LicenseExceeded(31), //  License count exceeded
		hb_EvalStarted(41), //  evaluation period started
		hb_NewLimitExceeded(51), //  New limit exceeded
		hb_EvalDone(61), //  Evaluation period completed
		hb_ALSOnline(71), //  ALS is online
		hb_ALSDieing(81), //  ALS is shutting down
		/**
		 * Code 91.
		 */
		hb_LICENSE_BLOCKED(91);
		
		private int key;
		private LicenseHeartbeatMessage(int key) {
			this.key = key;
		}
		
		public int key() {
			return key;
		}
	}
	
	/**
	 * The constant names become text suffixes through toString in LOC_DB1, LOC_DB2, RSSI_DB1 and
	 * RSSI_DB2.
	 */
	enum DB_ORDINALS { First, Second }

	// Database Names for AMON Messages
	 String STATION = "station";
	 String LOCATION = "location";
	 String PRESENCE = "presence";
	 String CAMPUS = "campus";
	 String BUILDING = "building";
	 String FLOOR = "floor";
	 String RADIO = "radio";
	 String ACCESS_POINT = "access_point"; 
	 String VIRT_ACCESS_POINT = "virtual_access_point"; 
	 String RSSI = "rssi";
	 String VISIBILITY_REC = "visibility_rec";
	 String APPLICATION = "application";
	 String DESTINATION = "destination";
	 String GEOFENCE = "geofence";
	 String GEOFENCE_NOTIFY = "geofence_notify";
	 String OTHERS = "others";
	
	// User Data keys
	 String HASHED_STATION_ETH_MAC = "hashed_sta_eth_mac";
	 String STATION_ETH_MAC = "sta_eth_mac";
	 /**
	  * The raw key keeps its ".addr" suffix, while the hashed key that pairs with it has none.
	  */
	 String STATION_IP_ADDRESS = "sta_ip_address.addr";
	 String HASHED_STATION_IP_ADDRESS = "hashed_sta_ip_address";
	 String CLIENT_IP = "client_ip.addr";
	 String HASHED_CLIENT_IP = "hashed_client_ip";

	// VR Keys
	 String TX_PKTS = "tx_pkts";
	 String TX_BYTES = "tx_bytes";
	 String RX_PKTS = "rx_pkts";
	 String RX_BYTES = "rx_bytes";
	 String TOTAL_BYTES = "total_bytes";
	 String TOTAL_PKTS = "total_pkts";
	
	// NbAPI Keys
	 String APP_ID = "app_id";
	 String APP_NAME = "app_name";
	 String DESTINATION_IP = "dest_ip.addr";
	 String DESTINATION_NAME = "dest_name";
	 String FLOOR_ID = "floor_id";
	 String FLOOR_NAME = "floor_name";
	 String BUILDING_ID = "building_id";
	 String BUILDING_NAME = "building_name";
	 String CAMPUS_ID = "campus_id";
	 String CAMPUS_NAME = "campus_name";
	 String STATION_ROLE = "role";
	 String DEVICE_TYPE = "device_type";
	 String TOPIC_SEQNUM = "topic_seq";
	 String TIME_STAMP = "timestamp";
	
	// Type values
	 String PASSIVE_AP_STATS = "passive_ap_stats";
	 String PASSIVE_CTRL_STATS = "passive_ctrl_stats";
	 String SECURITY_MESSAGE = "security_info";
	 String DHCP_MESSAGE = "dhcp_message";
	 String DNS_MESSAGE = "dns_message";
	 String CONTROLLER_INFO = "controller";
	 String TOPOLOGY = "topology";
	
	// Type values that need to be filtered
	 String AMON_VAP_STATS_MESSAGE = "stats_vap";
	 String AMON_RADIO_STATS_MESSAGE = "stats_radio";
	 String AMON_STATION_STATS_MESSAGE = "stats_station";
	
	 /**
	  * Arrays.asList gives fixed-size lists, so add and remove throw
	  * UnsupportedOperationException, while set would change this shared constant for every
	  * reader.
	  */
	 List<String> STATION_FIELDS = Arrays.asList("timestamp", "username", "op", "device_type", "source_id", "topic_seq", "seq", "role", "bssid.addr", "sta_eth_mac.addr", "sta_ip_address.addr", HASHED_STATION_ETH_MAC, HASHED_STATION_IP_ADDRESS);

	 List<String> STATION_FIELDS_WITH_ANONYMIZATION = Arrays.asList("timestamp", "op", "device_type", "source_id", "topic_seq", "seq", "role", "bssid.addr", HASHED_STATION_ETH_MAC, HASHED_STATION_IP_ADDRESS);
	 
	 /**
	  * Lists both the raw sta_eth_mac.addr and its hashed form; there is no anonymized counterpart
	  * list.
	  */
	 List<String> LOCATION_FIELDS = Arrays.asList("timestamp","op","building_id", "source_id","topic_seq","seq", "campus_id","sta_eth_mac.addr", HASHED_STATION_ETH_MAC,"error_level", "floor_id","sta_location_x","sta_location_y");
	 
	 /**
	  * Names the one raw field in LOCATION_FIELDS whose hashed form also appears in that list.
	  */
	 String[] LOCATION_FIELDS_TO_ANONYMIZE = new String[] {"sta_eth_mac.addr"};
	 
	 /**
	  * STATION_FIELDS followed by the five VR_FIELDS entries, in a different order from VR_FIELDS.
	  */
	 List<String> STATION_FIELDS_FOR_VR = Arrays.asList("timestamp", "username", "op", "device_type", "source_id", "topic_seq", "seq", "role", "bssid.addr", "sta_eth_mac.addr", "sta_ip_address.addr", HASHED_STATION_ETH_MAC, HASHED_STATION_IP_ADDRESS, TX_PKTS, TX_BYTES, RX_PKTS, RX_BYTES, APP_NAME);

	 List<String> STATION_FIELDS_FOR_VR_WITH_ANONYMIZATION = Arrays.asList("timestamp", "op", "device_type", "source_id", "topic_seq", "seq", "role", "bssid.addr", HASHED_STATION_ETH_MAC, HASHED_STATION_IP_ADDRESS, TX_PKTS, TX_BYTES, RX_PKTS, RX_BYTES, APP_NAME);
	 
	 List<String> PRESENCE_FIELDS = Arrays.asList("timestamp", "associated", "op", "device_type", "source_id", "topic_seq", "seq", "sta_eth_mac.addr", HASHED_STATION_ETH_MAC);

	 List<String> PRESENCE_FIELDS_WITH_ANONYMIZATION = Arrays.asList("timestamp", "associated", "op", "device_type", "source_id", "topic_seq", "seq", HASHED_STATION_ETH_MAC);
	 
	 List<String> CAMPUS_FIELDS = Arrays.asList("timestamp", "op", "topic_seq", "seq", "campus_id", "campus_name");
	 
	 List<String> BUILDING_FIELDS = Arrays.asList("timestamp", "op", "seq", "topic_seq", "building_id", "building_name", "campus_id");
	
	 List<String> FLOOR_FIELDS = Arrays.asList("timestamp", "op", "seq", "topic_seq", "floor_latitude", "floor_longitude", "units", "grid_size", "floor_id", "floor_name", "building_id", "floor_img_path", "floor_img_width", "floor_img_length", "global:floorId");
	
	 List<String> RADIO_FIELDS = Arrays.asList("timestamp", "op", "seq", "topic_seq", "ap_eth_mac.addr", "radio_bssid.addr", "phy", "ht", "mode");
	 
	 List<String> ACCESS_POINT_FIELDS = Arrays.asList("timestamp", "op", "seq", "topic_seq", "ap_eth_mac.addr", "ap_name", "ap_group", "ap_model", "depl_mode", "ap_ip_address.addr");
	
	 List<String> VIRT_ACCESS_POINT_FIELDS = Arrays.asList("timestamp", "op", "seq", "topic_seq", "bssid.addr", "ssid", "radio_bssid.addr");

	 
	 List<String> APPLICATION_FIELDS = Arrays.asList("app_id", "app_name");
	
	 List<String> DESTINATION_FIELDS = Arrays.asList("dest_ip.addr", "dest_name", "dest_alias_name");
	 
	 List<String> VR_FIELDS = Arrays.asList(TX_BYTES, TX_PKTS, RX_PKTS, RX_BYTES, APP_NAME);
	 
	 List<String> GEOFENCE_FIELDS = Arrays.asList("floor_id", "geofence_id", "geofence_name", "type", "point_list");
	 
	 List<String> CONTROLLER_FIELDS = Arrays.asList("timestamp", "op", "seq", "topic_seq", "source_id", "controller_ip_address.addr");
	
	 /**
	  * access_points is not among CONTROLLER_FIELDS.
	  */
	 List<String> CONTROLLER_AP_FIELDS = Arrays.asList("controller_ip_address.addr", "access_points");
	
	 /**
	  * Each *_ID_FIELDS list is a subset of the matching field list above, for example bssid.addr
	  * in VIRT_ACCESS_POINT_FIELDS.
	  */
	 List<String> CONTROLLER_ID_FIELDS = Arrays.asList("controller_ip_address.addr");
	
	 List<String> ACCESS_POINT_ID_FIELDS = Arrays.asList("ap_eth_mac.addr", "ap_name");
	
	 List<String> RADIO_ID_FIELDS = Arrays.asList("radio_bssid.addr");
	
	 List<String> VIRT_ACCESS_POINT_ID_FIELDS = Arrays.asList("bssid.addr");
	
	 /**
	  * Evaluates to "location-First"; LOC_DB2 is "location-Second", and renaming a DB_ORDINALS
	  * constant changes these names.
	  */
	 String LOC_DB1 = "location-" + DB_ORDINALS.First;
	 String LOC_DB2 = "location-" + DB_ORDINALS.Second;
	
	 /**
	  * Evaluates to "rssi-First" and "rssi-Second".
	  */
	 String RSSI_DB1 = "rssi-" + DB_ORDINALS.First;
	 String RSSI_DB2 = "rssi-" + DB_ORDINALS.Second;

}
