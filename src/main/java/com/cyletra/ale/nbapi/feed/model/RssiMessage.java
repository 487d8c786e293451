/*
 * Holds one RSSI report and decodes it in parseFrom from a little-endian byte record. parseFrom
 * skips an 8-byte header, reads four 6-byte MAC fields and a 4-byte type code, then single bytes
 * for the AP flag, RSSI and noise floor, skips 5 bytes, and reads two 4-byte times. Getters and
 * setters expose each field; rtt and radio_index are not filled by the parser and stay 0.
 */
package com.cyletra.ale.nbapi.feed.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RssiMessage {

	private static final Logger LOG = LoggerFactory
			.getLogger(RssiMessage.class);
	private byte sta_eth_mac[];
	private byte radio_eth_mac[];
	private byte assoc_radio_bssid[];
	private byte ap_eth_mac[];
	
	RssiType rssi_type;
	boolean is_ap;
	int rssi;
	int noise_floor;
	int rtt;
	long ale_rx_time;
	long timestamp;
	int  radio_index;
	
	public enum RssiType {
        LS_RSSI_DIST,
        LS_RSSI_WMS,
        LS_RSSI_VBR,
        LS_RSSI_RTT,
        LS_RSSI_BLE,
        LS_RSSI_MAX
	    }

	public String toString() {
		return "{ sta_eth_mac=" + Arrays.toString(sta_eth_mac)
				+ ", radio_eth_mac=" + Arrays.toString(radio_eth_mac)
				+ ", assoc_radio_bssid=" + Arrays.toString(assoc_radio_bssid)
				+ ", ap_eth_mac=" + Arrays.toString(ap_eth_mac)
				+ ", rssi_type=" + rssi_type + ", is_ap=" + is_ap + ", rssi="
				+ rssi + ", noise_floor=" + noise_floor + ", rtt=" + rtt
				+ ", ale_rx_time=" + ale_rx_time + ", timestamp=" + timestamp
				+ ", radio_index=" + radio_index + "}";
	}

	public static RssiMessage parseFrom(byte buf[], int length) {
		// The record needs at least 52 bytes: 8 of header, 24 of MACs, 4 of type, 3 single bytes,
		// 5 skipped and 8 of times. A shorter length makes a get throw BufferUnderflowException,
		// and a length below 8 makes wrap throw.
		if (buf == null || buf.length < length)
			return null;

		// length counts the whole record, so the fields after the first 8 bytes take length - 8.
		ByteBuffer readBuffer = ByteBuffer.wrap(buf, 8, length - 8);
		// Bytes 01 00 00 00 read as type code 1.
		readBuffer.order(ByteOrder.LITTLE_ENDIAN);

		RssiMessage msg = new RssiMessage();
		msg.sta_eth_mac = new byte[6];
		msg.radio_eth_mac = new byte[6];
		msg.assoc_radio_bssid = new byte[6];
		msg.ap_eth_mac = new byte[6];

		readBuffer.get(msg.sta_eth_mac);
		readBuffer.get(msg.radio_eth_mac);
		readBuffer.get(msg.assoc_radio_bssid);
		readBuffer.get(msg.ap_eth_mac);
		msg.setRssi_type(readBuffer.getInt());
		// Any nonzero byte means true.
		msg.setIs_ap(readBuffer.get() == 0 ? false : true);
		// get returns a signed byte, so RSSI and noise floor range from -128 to 127, and 0xC4
		// reads as -60.
		msg.setRssi(readBuffer.get());
		msg.setNoise_floor(readBuffer.get());
		
		readBuffer.position(readBuffer.position() + 5);   //Skip the next five bytes
		
		// getInt is signed, so a time with its top bit set becomes a negative long.
		msg.setAle_rx_time(readBuffer.getInt());
		msg.setTimestamp(readBuffer.getInt());

		// The message string is built only when debug logging is on.
		if (LOG.isDebugEnabled()) {
			LOG.debug("Successfully parsed RSSI msg: " + msg.toString());
		}
		return msg;
	}

	public byte[] getSta_eth_mac() {
		return sta_eth_mac;
	}

	public void setSta_eth_mac(byte[] sta_eth_mac) {
		this.sta_eth_mac = sta_eth_mac;
	}

	public byte[] getRadio_eth_mac() {
		return radio_eth_mac;
	}

	public void setRadio_eth_mac(byte[] radio_eth_mac) {
		this.radio_eth_mac = radio_eth_mac;
	}

	public byte[] getAssoc_radio_bssid() {
		return assoc_radio_bssid;
	}

	public void setAssoc_radio_bssid(byte[] assoc_radio_bssid) {
		this.assoc_radio_bssid = assoc_radio_bssid;
	}

	public byte[] getAp_eth_mac() {
		return ap_eth_mac;
	}

	public void setAp_eth_mac(byte[] ap_eth_mac) {
		this.ap_eth_mac = ap_eth_mac;
	}

	public RssiType getRssi_type() {
		return rssi_type;
	}

	public void setRssi_type(RssiType rssi_type) {
		this.rssi_type = rssi_type;
	}
	public void setRssi_type(int  rssi_type) {     
		// Only codes 0 to 4 map to a type; LS_RSSI_MAX or any code outside that range leaves the
		// old value, which is null for a freshly parsed message.
		if (rssi_type >= 0 && rssi_type < RssiType.LS_RSSI_MAX.ordinal()){
		this.rssi_type = RssiType.values()[rssi_type];
		}
	}
	public boolean is_ap() {
		return is_ap;
	}

	public void setIs_ap(boolean is_ap) {
		this.is_ap = is_ap;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getNoise_floor() {
		return noise_floor;
	}

	public void setNoise_floor(int noise_floor) {
		this.noise_floor = noise_floor;
	}

	public int getRtt() {
		return rtt;
	}

	public void setRtt(int rtt) {
		this.rtt = rtt;
	}

	public long getAle_rx_time() {
		return ale_rx_time;
	}

	public void setAle_rx_time(long ale_rx_time) {
		this.ale_rx_time = ale_rx_time;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getRadio_index() {
		return radio_index;
	}

	public void setRadio_index(int radio_index) {
		this.radio_index = radio_index;
	}
}
