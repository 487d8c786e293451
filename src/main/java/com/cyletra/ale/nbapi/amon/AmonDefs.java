package com.cyletra.ale.nbapi.amon;

/**
 * Numbering of the AMON wire format: the message type carried in each message header is the
 * ordinal of its AmonMessageIds constant.
 */
public final class AmonDefs {

	private AmonDefs() {
	}

	/**
	 * Wire message types. id() is the ordinal, as AmonDecoder indexes values() by the wire type;
	 * new types go right before LAST_AMON_MESSAGE.
	 */
	public enum AmonMessageIds {
		AMON_USER_INFO_MESSAGE,
		AMON_STATION_RSSI_INFO_MESSAGE,
		AMON_FW_APP_MESSAGE,
		AMON_FW_AGG_SESSIONS_MESSAGE,
		AMON_FW_DNS_MESSAGE,
		AMON_AP_INFO_MESSAGE,
		AMON_VAP_INFO_MESSAGE,
		AMON_RADIO_INFO_MESSAGE,
		AMON_DHCP_STATION_INFO_MESSAGE,
		AMON_MACAUTH_MESSAGE,
		AMON_AUTH_SERVER_TIMEOUT_MESSAGE,
		AMON_DOT1X_MESSAGE,
		AMON_WPA_KEY_HANDSHAKE_MESSAGE,
		AMON_CP_MESSAGE,
		AMON_PASSIVE_AP_STATION_STATS_MESSAGE,
		AMON_PASSIVE_CTRL_STATION_STATS_MESSAGE,
		AMON_PASSIVE_AP_AGGR_STATS_MESSAGE,
		AMON_DHCP_EXHAUSTED_VLAN_MESSAGE,
		AMON_DNS_SERVER_INFO_MESSAGE,
		AMON_RADIO_STATS_MESSAGE,
		AMON_VAP_STATS_MESSAGE,
		AMON_STATION_STATS_MESSAGE,
		AMON_FW_WEB_CC_INFO_MESSAGE,
		LAST_AMON_MESSAGE;

		public int id() {
			return ordinal();
		}
	}

	/**
	 * Wire column ids, id() is the ordinal. The lower-case name of each constant is the field of
	 * the event's sub-message it fills (OP fills nb_event.op); a message ignores the columns its
	 * sub-message has no field for. MACs are 6 bytes, IP addresses u16 family (2 or 10) plus 4 or
	 * 16 bytes, strings NUL-padded, numbers 1, 2, 4 or 8 bytes big-endian. PRIO_STATS holds one
	 * u32 tx frames, rx frames, tx drops triple per data_prio (entry index), TRAFFIC_STATS one u32
	 * tx, rx frames pair per traffic_type (entry index), RATE_STATS any number of u32 rate, tx
	 * frames, tx bytes, rx frames, rx bytes entries. New ids go right before LAST_AMON_COLUMN.
	 */
	public enum AmonColumnIds {
		OP,
		STA_ETH_MAC,
		USERNAME,
		ROLE,
		BSSID,
		DEVICE_TYPE,
		STA_IP_ADDRESS,
		AP_ETH_MAC,
		RADIO_BSSID,
		MODE,
		PHY,
		HT,
		AP_NAME,
		AP_GROUP,
		AP_MODEL,
		DEPL_MODE,
		AP_IP_ADDRESS,
		SSID,
		APP_ID,
		APP_NAME,
		APP_CATEGORY,
		DEST_IP,
		DEST_NAME,
		DEST_ALIAS_NAME,
		CLIENT_IP,
		IP_PROTO,
		TX_PKTS,
		TX_BYTES,
		RX_PKTS,
		RX_BYTES,
		DEVICE_MAC,
		TX_FRAMES,
		RX_FRAMES,
		PRIO_STATS,
		TRAFFIC_STATS,
		RATE_STATS,
		AUTH_TYPE,
		STATUS,
		REASON,
		VLAN,
		DNS_SERVER_IP,
		REQUEST_COUNT,
		RESPONSE_COUNT,
		LAST_AMON_COLUMN;

		public int id() {
			return ordinal();
		}
	}
}
