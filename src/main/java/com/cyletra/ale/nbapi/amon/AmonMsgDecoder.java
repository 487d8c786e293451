/*
 * Decodes the row bodies of AMON messages into nb_event builders and publishes each one on a
 * reactor. Each public decode method fixes only the message id used as the publish key and the
 * nb_event field that holds the sub-message. decodeRows builds one event per row and hands every
 * column of the table, in table order, to decodeColumn. decodeColumn finds the sub-message field
 * whose name is the lower-cased column id and reads the value by that field's Java type, passing
 * repeated stats columns to decodeStats and fixed-size numbers to readNumber. All reads go through
 * AmonXdr on the one shared buffer, whose position must move exactly len bytes per column.
 */
package com.cyletra.ale.nbapi.amon;

import com.cyletra.ale.proto.Schema;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

import reactor.core.Reactor;
import reactor.event.Event;

/**
 * Turns each row of an AMON message into one nb_event, filling the sub-message of the message's
 * topic column by column (AmonDefs.AmonColumnIds), and publishes it on the reactor keyed by the
 * message id. Exactly rows x row length bytes are read, so the next message header follows.
 */
public class AmonMsgDecoder {

	/**
	 * values() copies the array on every call, so the table is built once; the entry at index i is
	 * the constant whose id() is i.
	 */
	private static final AmonDefs.AmonColumnIds[] COLUMN_IDS = AmonDefs.AmonColumnIds.values();

	/**
	 * Events go out through reactor.notify keyed by the AmonMessageIds constant, so consumers
	 * register under that same constant.
	 */
	private final Reactor reactor;

	public AmonMsgDecoder(Reactor reactor) {
		this.reactor = reactor;
	}

	/**
	 * USER_INFO rows fill nb_event.station; like the methods below, this one only picks the key
	 * and the sub-message field.
	 */
	public void decodeMessageUserInfo(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_USER_INFO_MESSAGE, "station", null);
	}
	public void decodeMessageRadioStats(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_RADIO_STATS_MESSAGE, "stats_radio", null);
	}
	public void decodeVapStatsMessage(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_VAP_STATS_MESSAGE, "stats_vap", null);
	}
	public void decodeStationStatsMessage(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_STATION_STATS_MESSAGE, "stats_station", null);
	}
	/**
	 * The caller's msgId is kept as the key, so several security message types share the
	 * security_message sub-message yet stay apart for subscribers (the tests expect DOT1X rows
	 * under AMON_DOT1X_MESSAGE).
	 */
	public void decodeMessageSecurity(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts, AmonDefs.AmonMessageIds msgId) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, msgId, "security_message", null);
	}
	public void decodeMessagefwApp(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_FW_APP_MESSAGE, "application", null);
	}
	public void decodeMessageVisibilityRec(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_FW_AGG_SESSIONS_MESSAGE, "visibility_rec", null);
	}
	// Web content classes are sent like applications: id, name and category
	public void decodeFwWebCCInfoMessage(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		// The key stays AMON_FW_WEB_CC_INFO_MESSAGE rather than the FW_APP id, so subscribers can
		// tell the two apart although both fill application.
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_FW_WEB_CC_INFO_MESSAGE, "application", null);
	}
	public void decodeDestinationMessage(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_FW_DNS_MESSAGE, "destination", null);
	}
	public void decodeVirtAccessPointMessage(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_VAP_INFO_MESSAGE, "virtual_access_point", null);
	}
	/**
	 * The shown decode methods pass a non-null controller address only here; it becomes
	 * access_point.controller_ip_address of every row.
	 */
	public void decodeMessageAPInfo(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts, InetAddress lmsIp) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_AP_INFO_MESSAGE, "access_point", lmsIp);
	}
	public void decodeMessageRadioInfo(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_RADIO_INFO_MESSAGE, "radio", null);
	}
	/**
	 * msgId is passed through unchanged, as for security messages, so each DHCP message type keeps
	 * its own key.
	 */
	public void decodeMessageDhcpInfo(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts, AmonDefs.AmonMessageIds msgId) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, msgId, "dhcp_message", null);
	}
	/**
	 * msgId is passed through, so different passive AP stats types share passive_ap_stats but not
	 * a key.
	 */
	public void decodeMessagePassiveApStats(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts, AmonDefs.AmonMessageIds msgId) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, msgId, "passive_ap_stats", null);
	}
	public void decodeMessagePassiveCtrlStats(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_PASSIVE_CTRL_STATION_STATS_MESSAGE, "passive_ctrl_stats", null);
	}
	public void decodeMessageDnsInfo(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts) throws UnknownHostException {
		decodeRows(rows, columns, buffer, ts, AmonDefs.AmonMessageIds.AMON_DNS_SERVER_INFO_MESSAGE, "dns_message", null);
	}

	/**
	 * One event per row: op ADD unless an OP column says otherwise, timestamp in seconds from the
	 * message header, the controller address (AP info only) as the AP's controller.
	 */
	private void decodeRows(int rows, List<AmonColumn> columns, ByteBuffer buffer, long ts,
			AmonDefs.AmonMessageIds msgId, String eventField, InetAddress lmsIp) throws UnknownHostException {
		// rows comes from the message header; with 0 rows no column is read and nothing is
		// published.
		for (int i = 0; i < rows; i++) {
			Schema.nb_event.Builder event = Schema.nb_event.newBuilder();
			// Set before the columns, so an OP column read later in the row overwrites it.
			event.setOp(Schema.nb_event.event_operation.OP_ADD);
			// The header's seconds are narrowed to int; the tests expect 1700000000 to arrive
			// unchanged.
			event.setTimestamp((int) ts);
			// getFieldBuilder returns the nested builder held by event, so every setField on msg
			// ends up in the published event; eventField must name a message field of nb_event.
			Message.Builder msg = event.getFieldBuilder(event.getDescriptorForType().findFieldByName(eventField));
			// Columns are read in table order and each must consume exactly its length, or every
			// later column and row would be read from the wrong offset.
			for (AmonColumn column : columns) {
				decodeColumn(event, msg, column, buffer);
			}
			// The cast holds because only decodeMessageAPInfo passes lmsIp, and it passes
			// eventField access_point.
			if (lmsIp != null) {
				((Schema.access_point.Builder) msg).getControllerIpAddressBuilder().setAddr(ByteString.copyFrom(lmsIp.getAddress()));
			}
			// One notify per row: a two-row message gives two events under the same key.
			reactor.notify(msgId, Event.wrap(event));
		}
	}

	private static void decodeColumn(Schema.nb_event.Builder event, Message.Builder msg, AmonColumn column,
			ByteBuffer buffer) throws UnknownHostException {
		int len = column.getLength();
		// Ids beyond the enum clamp to the last slot, LAST_AMON_COLUMN; an id of 999 is then
		// looked up by the name last_amon_column like any other column.
		AmonDefs.AmonColumnIds cid = COLUMN_IDS[Math.min(column.getId(), COLUMN_IDS.length - 1)];
		if (cid == AmonDefs.AmonColumnIds.OP) {
			// OP is the one column that sets a field of nb_event itself rather than of the
			// sub-message; its number is matched to event_operation, e.g. 2 gives OP_DELETE in the
			// tests.
			event.setOp(Schema.nb_event.event_operation.valueOf((int) readNumber(buffer, len)));
			return;
		}
		FieldDescriptor fd = msg.getDescriptorForType().findFieldByName(cid.name().toLowerCase(Locale.ROOT));
		if (fd == null) {
			// Unknown column, or one this message has no field for
			AmonXdr.read_drop(buffer, len);
			return;
		}
		switch (fd.getJavaType()) {
		case STRING:
			msg.setField(fd, AmonXdr.read_str(buffer, len));
			break;
		case ENUM:
			// Enum columns are read as 1 to 8 byte numbers and matched by the enum's declared
			// number, not its ordinal.
			msg.setField(fd, fd.getEnumType().findValueByNumber((int) readNumber(buffer, len)));
			break;
		case INT:
			// An int field takes the low 32 bits of the value read, so a u32 above 2147483647
			// comes out negative.
			msg.setField(fd, (int) readNumber(buffer, len));
			break;
		case LONG:
			// Long fields keep the value as read; an 8-byte column holding 5000000000 arrives
			// intact.
			msg.setField(fd, readNumber(buffer, len));
			break;
		case MESSAGE:
			// Repeated message fields are read by decodeStats, which picks the entry layout by
			// column id.
			if (fd.isRepeated()) {
				decodeStats(msg, cid, buffer, len);
			} else {
				// mac_address or ip_address
				byte[] addr = fd.getMessageType() == Schema.ip_address.getDescriptor()
						? AmonXdr.read_ip_af(buffer, len).getAddress() : AmonXdr.read_hex(buffer, len);
				// The address message is filled through its own nested builder via its addr field;
				// an ip_address keeps just the 4 or 16 address bytes, not the family.
				Message.Builder addrBuilder = msg.getFieldBuilder(fd);
				addrBuilder.setField(addrBuilder.getDescriptorForType().findFieldByName("addr"), ByteString.copyFrom(addr));
			}
			break;
		}
	}

	/**
	 * PRIO_STATS and TRAFFIC_STATS entries are indexed by data_prio and traffic_type, RATE_STATS
	 * entries carry their rate.
	 */
	private static void decodeStats(Message.Builder msg, AmonDefs.AmonColumnIds cid, ByteBuffer buffer, int len) {
		switch (cid) {
		case PRIO_STATS:
			// Each data_prio entry is 12 bytes, three u32; len 24 gives prio 0 and 1, and len 26
			// gives the same two entries plus 2 leftover bytes.
			for (int prio = 0; prio < len / 12; prio++) {
				long txF = AmonXdr.read_u32(buffer), rxF = AmonXdr.read_u32(buffer), txD = AmonXdr.read_u32(buffer);
				// The builder's type picks the overload; a builder that is neither radio nor vap
				// stats is cast to stats_station.
				if (msg instanceof Schema.stats_radio.Builder) {
					AmonMsgDecoderUtils.setPriorityStats((Schema.stats_radio.Builder) msg, txF, rxF, txD, prio);
				} else if (msg instanceof Schema.stats_vap.Builder) {
					AmonMsgDecoderUtils.setPriorityStats((Schema.stats_vap.Builder) msg, txF, rxF, txD, prio);
				} else {
					AmonMsgDecoderUtils.setPriorityStats((Schema.stats_station.Builder) msg, txF, rxF, txD, prio);
				}
			}
			// Dropping len % 12 leftover bytes keeps the column at exactly len bytes read.
			AmonXdr.read_drop(buffer, len % 12);
			break;
		case TRAFFIC_STATS:
			// 8-byte tx, rx pairs indexed by traffic_type; 24 bytes give types 0, 1 and 2.
			for (int type = 0; type < len / 8; type++) {
				long txF = AmonXdr.read_u32(buffer), rxF = AmonXdr.read_u32(buffer);
				if (msg instanceof Schema.stats_radio.Builder) {
					AmonMsgDecoderUtils.setTrafficTypeStats((Schema.stats_radio.Builder) msg, txF, rxF, type);
				} else {
					AmonMsgDecoderUtils.setTrafficTypeStats((Schema.stats_vap.Builder) msg, txF, rxF, type);
				}
			}
			AmonXdr.read_drop(buffer, len % 8);
			break;
		default:
			// Any other repeated column is read as RATE_STATS: 20-byte entries, so 40 bytes give
			// two entries and 45 bytes two entries plus 5 dropped bytes.
			for (int i = 0; i < len / 20; i++) {
				// The rate comes first in each entry and is narrowed to int before it keys the
				// entry.
				int rate = (int) AmonXdr.read_u32(buffer);
				long txF = AmonXdr.read_u32(buffer), txB = AmonXdr.read_u32(buffer);
				long rxF = AmonXdr.read_u32(buffer), rxB = AmonXdr.read_u32(buffer);
				if (msg instanceof Schema.stats_radio.Builder) {
					AmonMsgDecoderUtils.setDataRateStats((Schema.stats_radio.Builder) msg, txF, txB, rxF, rxB, rate);
				} else if (msg instanceof Schema.stats_vap.Builder) {
					AmonMsgDecoderUtils.setDataRateStats((Schema.stats_vap.Builder) msg, txF, txB, rxF, rxB, rate);
				} else {
					AmonMsgDecoderUtils.setDataRateStats((Schema.stats_station.Builder) msg, txF, txB, rxF, rxB, rate);
				}
			}
			AmonXdr.read_drop(buffer, len % 20);
		}
	}

	/** Unsigned big-endian number of 1, 2, 4 or 8 bytes. */
	private static long readNumber(ByteBuffer buffer, int len) {
		// Any other length throws; nothing in decodeRows catches it, so no event is published for
		// that row and the rest of the message is not decoded.
		switch (len) {
		case 1:
			return AmonXdr.read_u8(buffer);
		case 2:
			return AmonXdr.read_u16(buffer);
		case 4:
			return AmonXdr.read_u32(buffer);
		case 8:
			return AmonXdr.read_u64(buffer);
		default:
			throw new IllegalArgumentException("AMON number column of length " + len);
		}
	}
}
