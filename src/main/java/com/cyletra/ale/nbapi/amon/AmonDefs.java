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
}
