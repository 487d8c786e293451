/*
 * Parses AMON packets that arrive as AmonRawMessage buffers. accept checks the packet header, then
 * walks the messages it announces, reading each message header and its column descriptors and
 * routing the body to a type-specific AmonMsgDecoder method. subscribe attaches consumers to a
 * Reactor and counts them per message id; that count decides whether a body is decoded or skipped,
 * and the AmonMsgDecoder publishes on the same Reactor. All reads advance one ByteBuffer position,
 * so each message header is read from wherever the previous handler left it. Static counters log
 * throughput in windows of 1000 messages, and metric counters tally messages per type.
 */
package com.cyletra.ale.nbapi.amon;

import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.proto.Schema;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Environment;
import reactor.core.Reactor;
import reactor.core.spec.Reactors;
import reactor.event.Event;
import reactor.event.selector.Selectors;
import reactor.function.Consumer;
import reactor.function.Predicate;

/**
 * Decodes AMON packets and dispatches the decoded messages to the registered consumers
 */
public final class AmonDecoder implements Consumer<AmonRawMessage>{
	
	private static final Logger LOG = LoggerFactory.getLogger(AmonDecoder.class);
	// Workqueue for attaching consumers
	private final Reactor reactor;
	/**
	 * Built once per decoder around the same reactor, so every decoded event goes out through the
	 * dispatcher the subscribers are registered on.
	 */
	private final AmonMsgDecoder msgDecoder;
	// Array of consumer registered for processing the messages
	private final AtomicIntegerArray consumerArrayCount = new AtomicIntegerArray(AmonDefs.AmonMessageIds.LAST_AMON_MESSAGE.ordinal());
	
	/**
	 * These four statics are shared by every AmonDecoder instance; accept logs and zeroes them
	 * once counter reaches 1000.
	 */
	static long counter = 0;
	static long processedCounter = 0;
	static long discardCounter = 0;
	static long now = 0;
	
	// Metrics variables
	private static Counter rssiMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonRssiMsgCount"));
	/**
	 * Each counter is registered in the shared metrics registry under a name qualified by this
	 * class, and is bumped just before a message of its type is handed to a decoder; counters
	 * shared by several ids (security, DHCP, passive AP) add those ids together.
	 */
	private static Counter apMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonAPMsgCount"));
	private static Counter visRecMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonVisRecMsgCount"));
	private static Counter WebccMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonWebccMsgCount"));
	private static Counter vapMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonVAPMsgCount"));
	private static Counter destMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonDestMsgCount"));
	private static Counter radioMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonRadioMsgCount"));
	private static Counter stationMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonStationMsgCount"));
	private static Counter appMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonAppMsgCount"));
	private static Counter passiveApMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonpassiveApMsgCount"));
	private static Counter passiveCtrlMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonpassiveCtrlMsgCount"));
	private static Counter securityMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonsecurityMsgCount"));
	private static Counter dhcpMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmondhcpMsgCount"));
	private static Counter dnsMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmondnsMsgCount"));
	// Stats message counters
	private static Counter radiostatsMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonRadioStatsMsgCount"));
	private static Counter vapstatsMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonVapStatsMsgCount"));
	private static Counter stastatsMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonStaStatsMsgCount"));
	// Counter for messages nobody subscribed to
	private static Counter UnknownMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(AmonDecoder.class, "IncomingAmonUnknownMsgCount"));
	
	/**
	 * Custom filter for amon packets
	 *
	 */
	private class AmonMsgIdPredicate implements Predicate<Object>{
		/**
		 * The single id this predicate accepts; one predicate is created for each subscribe call.
		 */
		private final AmonDefs.AmonMessageIds msgId;
		
		public AmonMsgIdPredicate(AmonDefs.AmonMessageIds id){
			msgId = id;
		}

		@Override
		public boolean test(Object t) {
			// The event key is cast to the message id enum and compared by identity, which is
			// enough because enum constants are singletons.
			return (AmonDefs.AmonMessageIds)t ==  msgId;
		}
	}
	/**
	 * Constructor
	 */
	public AmonDecoder() {
		Environment env = new Environment();
		// Consumers attached to this reactor are invoked through the dispatcher named "workQueue"
		// in the new Environment.
		reactor = Reactors.reactor().env(env).dispatcher("workQueue").get();
		// The message decoder publishes on the same reactor, so its output reaches the consumers
		// registered in subscribe.
		msgDecoder = new AmonMsgDecoder(reactor);
	}
	
	/**
	 * Registers the consumers to the reactor 
	 * @param msgId message Id for which the consumer is registered
	 * @param consumer Consumer to be registered
	 */
	public void subscribe(AmonDefs.AmonMessageIds msgId, Consumer<Event<Schema.nb_event.Builder>> consumer){
		// The predicate selector matches only events whose key is msgId, so a consumer sees just
		// the message type it subscribed for.
		reactor.on(Selectors.predicate(new AmonMsgIdPredicate(msgId)), consumer);
		// Indexed by enum ordinal; a non-zero slot tells decodeMsgHdr to decode that type instead
		// of skipping its body. Subscribing the same id twice makes the slot 2.
		consumerArrayCount.incrementAndGet(msgId.ordinal());
	}
	
	/**
	 * Accepts a buffer and decodes the header information
	 * @param amonBuffer buffer and receive time stamp for received amon packet 
	 */
	@Override
	public void accept(AmonRawMessage amonBuffer) {
		
		ByteBuffer buffer = amonBuffer.getByteBuffer();
		AmonHdr hdr = new AmonHdr();
		boolean success = true;
		long recvTime = amonBuffer.recvTime;
		
		// Starts a timing window on the first packet after a reset.
		if(now == 0) {
			now = System.currentTimeMillis();
		}
		// Checked once per packet before decoding, while counter rises once per message inside the
		// loop below.
		if(counter == 1000){
			long endTime = System.currentTimeMillis();
			
			LOG.debug("Time taken for " + counter + " " + (endTime-now));
			LOG.debug("Processed counter " + processedCounter + " discard counter " + discardCounter);
			now = 0;
			counter = 0;
			processedCounter = 0;
			discardCounter = 0;
		}
		
		success = decodeAmonHdr(buffer, hdr);
		
		if(success){
			
			// A false from decodeMsgHdr means a header or column block did not validate, so the
			// rest of the packet is abandoned; failures inside a body decoder do not stop the
			// loop.
			for(int i = 0; i < hdr.getMessage_count(); i++){
				counter++;
				// Stops quietly when fewer bytes are left than a message header needs, even if
				// message_count announced more messages.
				if(buffer.remaining() >= AmonMsgHdr.size){
					success = decodeMsgHdr(buffer, amonBuffer.getFromIp(), recvTime, hdr.getLms_ip());
					if(!success){
						LOG.warn("AMON decode msg failed. Dropping messages...");
						break;
					}
				}
				else{
					break;
				}
			}
		}
		
		// Resets position to zero and limit to capacity so the buffer can be written again; the
		// bytes themselves are not erased.
		buffer.clear();
	}

	/**
	 * Read the column header information from the recvd packet
	 * @param buffer byte buffer
	 * @param columnHdrs headers 
	 * @param columnCount number of columns
	 * @param dataLen length of the message
	 * @return number of rows, or -1 if the column information does not match the message
	 */
	private int decodeMsgColumns(ByteBuffer buffer, List<AmonColumn> columnHdrs, int columnCount, int dataLen) {
		// Sum of all column widths, i.e. the byte length of one row.
		int totalClen = 0;
		
		// Confirms every column descriptor is present before reading any, so the loop cannot run
		// past the buffer.
		if(columnCount < 0 || buffer.remaining() < columnCount * AmonColumn.size){
			return -1;
		}
		
		for(int i = 0; i < columnCount; i++){
			int cidTmp = AmonXdr.read_u16(buffer);
			int clenTmp = AmonXdr.read_u16(buffer);
			columnHdrs.add(new AmonColumn(cidTmp, clenTmp));
			totalClen += clenTmp;
		}
		
		// A zero total width would divide by zero below, and a body longer than the bytes left
		// cannot be read.
		if(totalClen <= 0 || dataLen < 0 || dataLen > buffer.remaining()){
			return -1;
		}
		
		// Calculate the number of rows
		return dataLen/totalClen;
	}

	/**
	 * Decodes a message header and hands the message body to its decoder
	 * @param buffer byte buffer
	 * @param fromIp Address from where the packet is recvd
	 * @param recvTime Received timestamp
	 * @param lms_ip LMS IP (Controller)
	 * @return if success or not
	 */
	private boolean decodeMsgHdr(ByteBuffer buffer, InetAddress fromIp, long recvTime, InetAddress lms_ip) {
		
		AmonMsgHdr hdr = new AmonMsgHdr();
		
		hdr.setMajor_version(AmonXdr.read_u8(buffer));
		hdr.setMinor_version(AmonXdr.read_u8(buffer));
		hdr.setHdr_size(AmonXdr.read_u16(buffer));
		hdr.setMsg_length(AmonXdr.read_u16(buffer));
		hdr.setMessage_type(AmonXdr.read_u16(buffer));
		hdr.setMessage_timestamp(AmonXdr.read_u32(buffer));
		hdr.setColumn_count(AmonXdr.read_u16(buffer));
		hdr.setPad_bytes(AmonXdr.read_u16(buffer));
		hdr.setMessage_seqnum(AmonXdr.read_u64(buffer));
		
		// Check if column count is valid
		if(hdr.getColumn_count() <= 0){
			LOG.error("Column count error");
			return false;
		}
		
		// Check if message id is set correctly
		if(hdr.getMessage_type() >= AmonDefs.AmonMessageIds.LAST_AMON_MESSAGE.id()){
			LOG.error("Unknown message type - " + hdr.getMessage_type());
			return false;
		}
		
		int columnCount = hdr.getColumn_count();
		// The body is what remains after the message header and the column descriptors; for
		// example msg_length 120 and hdr_size 24 with two columns leave 96 bytes minus twice
		// AmonColumn.size.
		int dataLen = (hdr.getMsg_length() - hdr.getHdr_size()) - (columnCount * AmonColumn.size);
		
		// Read the column information
		List<AmonColumn> columnHeaders = new ArrayList<>(columnCount);
		// Rows come from integer division, so with a 65-byte body and 12-byte rows the result is 5
		// and the trailing 5 bytes are not counted as a row.
		int rows = decodeMsgColumns(buffer, columnHeaders, columnCount, dataLen);
		if(rows < 0){
			LOG.error("Column length error");
			return false;
		}
		
		// Get the corresponding amon message ID enum object from the value
		AmonDefs.AmonMessageIds msgId = AmonDefs.AmonMessageIds.values()[hdr.getMessage_type()];
		LOG.debug("Amon msg Id: " + msgId);
		
		{
			// Captured before any decoder moves the position, so the catch below can jump straight
			// to the next message.
			int bodyEnd = buffer.position() + dataLen;
			try{
				// Types with no subscriber take the else branch and are skipped without decoding.
				if(consumerArrayCount.get(msgId.ordinal()) > 0){
					switch(msgId){
					case AMON_USER_INFO_MESSAGE:
						processedCounter++;
						stationMsgCount.inc();
						msgDecoder.decodeMessageUserInfo(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_RADIO_STATS_MESSAGE:
						processedCounter++;
						radiostatsMsgCount.inc();
						msgDecoder.decodeMessageRadioStats(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_VAP_STATS_MESSAGE:
						processedCounter++;
						vapstatsMsgCount.inc();
						msgDecoder.decodeVapStatsMessage(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_STATION_STATS_MESSAGE:
						processedCounter++;
						stastatsMsgCount.inc();
						msgDecoder.decodeStationStatsMessage(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_MACAUTH_MESSAGE:
					case AMON_AUTH_SERVER_TIMEOUT_MESSAGE:
					case AMON_DOT1X_MESSAGE:
					case AMON_WPA_KEY_HANDSHAKE_MESSAGE:
					case AMON_CP_MESSAGE:
						processedCounter++;
						securityMsgCount.inc();
						msgDecoder.decodeMessageSecurity(rows, columnHeaders, buffer, hdr.getMessage_timestamp(), msgId);
						break;
					case AMON_STATION_RSSI_INFO_MESSAGE:
						processedCounter++;
						rssiMsgCount.inc();
						// RSSI messages are counted but their body is skipped, not decoded.
						AmonXdr.read_drop(buffer, dataLen);
						break;
					case AMON_FW_APP_MESSAGE:
						processedCounter++;
						appMsgCount.inc();
						msgDecoder.decodeMessagefwApp(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_FW_AGG_SESSIONS_MESSAGE:
						processedCounter++;
						visRecMsgCount.inc();
						msgDecoder.decodeMessageVisibilityRec(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_FW_WEB_CC_INFO_MESSAGE:
						processedCounter++;
						WebccMsgCount.inc();
						msgDecoder.decodeFwWebCCInfoMessage(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_FW_DNS_MESSAGE:
						processedCounter++;
						destMsgCount.inc();
						msgDecoder.decodeDestinationMessage(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_VAP_INFO_MESSAGE:
						processedCounter++;
						vapMsgCount.inc();
						msgDecoder.decodeVirtAccessPointMessage(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_AP_INFO_MESSAGE:
						processedCounter++;
						apMsgCount.inc();
						msgDecoder.decodeMessageAPInfo(rows, columnHeaders, buffer, hdr.getMessage_timestamp(), lms_ip);
						break;
					case AMON_RADIO_INFO_MESSAGE:
						processedCounter++;
						radioMsgCount.inc();
						msgDecoder.decodeMessageRadioInfo(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_DHCP_STATION_INFO_MESSAGE:
					case AMON_DHCP_EXHAUSTED_VLAN_MESSAGE:
						processedCounter++;
						dhcpMsgCount.inc();
						msgDecoder.decodeMessageDhcpInfo(rows, columnHeaders, buffer, hdr.getMessage_timestamp(), msgId);
						break;
					case AMON_PASSIVE_AP_STATION_STATS_MESSAGE:
					case AMON_PASSIVE_AP_AGGR_STATS_MESSAGE:
						processedCounter++;
						passiveApMsgCount.inc();
						msgDecoder.decodeMessagePassiveApStats(rows, columnHeaders, buffer, hdr.getMessage_timestamp(), msgId);
						break;
					case AMON_PASSIVE_CTRL_STATION_STATS_MESSAGE:
						processedCounter++;
						passiveCtrlMsgCount.inc();
						msgDecoder.decodeMessagePassiveCtrlStats(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					case AMON_DNS_SERVER_INFO_MESSAGE:
						processedCounter++;
						dnsMsgCount.inc();
						msgDecoder.decodeMessageDnsInfo(rows, columnHeaders, buffer, hdr.getMessage_timestamp());
						break;
					default:
						discardCounter++;
						// A subscribed type with no decoder case is skipped by its body length so
						// the next message header still lines up.
						AmonXdr.read_drop(buffer, dataLen);
						LOG.debug("No decoder function for message id: " +  msgId.name());
						break;
					}
				}else{
					discardCounter++;
					UnknownMsgCount.inc();
					AmonXdr.read_drop(buffer, dataLen);
					LOG.error("No one interested into " +  msgId.name() + ", dropping...");
				}
			}
			catch(Throwable t){
				// Decoder failures are logged and the read position moves to the end of the body,
				// so the next message in the packet is still tried.
				LOG.error("Unexpected error  ", t);
				// Moves to the end of the body whatever the decoder had read, and the method still
				// returns true so the packet loop continues.
				buffer.position(bodyEnd);
			}
		}
		
		columnHeaders.clear();
		return true;
		
	}

	/**
	 * Decode AMON header 
	 * @param buffer byte buffer
	 * @param hdr amon header
	 * @return if success or not
	 */
	private boolean decodeAmonHdr(ByteBuffer buffer, AmonHdr hdr) {
		
		// Rejects the packet before any field is read, so none of the reads below can underflow.
		if(buffer.remaining() < AmonHdr.size){
			LOG.error("Received buffer is smaller than amon header length, packet dropped " + buffer.remaining());
			return false;
		}
		
		hdr.setMagic(AmonXdr.read_u16(buffer));
		
		// The first two bytes must be the AMON magic value; anything else drops the whole packet.
		if(hdr.getMagic() != 0x4242){
			LOG.error("Not a valid AMON magic header, packet dropped");
			return false;
		}
		
		hdr.setMajor_version(AmonXdr.read_u8(buffer));
		hdr.setMinor_version(AmonXdr.read_u8(buffer));
		hdr.setBk_major_version(AmonXdr.read_u8(buffer));
		hdr.setBk_minor_version(AmonXdr.read_u8(buffer));
		hdr.setHdr_size(AmonXdr.read_u16(buffer));
		
		// A declared header smaller than the fixed layout would mean the fields just read overlap
		// message data.
		if(hdr.getHdr_size() < AmonHdr.size){
			LOG.error("Amon hdr_size is not valid, packet dropped");
			return false;
		}
		
		hdr.setTotal_length(AmonXdr.read_u16(buffer));
		hdr.setMessage_count(AmonXdr.read_u16(buffer));
		if(hdr.getMessage_count() <= 0){
			hdr.setMessage_count(1);
			LOG.error("Message count is not valid, packet dropped " + hdr.getMessage_count());
		}
		
		// Extract LMS Ip address as byte array
		byte[] addr = null;
		// The address field holds either 4 bytes or, after 12 bytes passed to read_rewind, 16 bytes.
		if(AmonXdr.isIpv4(buffer)){
			// A 4-byte address produces an IPv4 InetAddress; the 16-byte branch produces IPv6.
			addr = AmonXdr.read_hex(buffer,4);
		}else{
			AmonXdr.read_rewind(buffer, 12);
			addr = AmonXdr.read_hex(buffer, 16);
		}
		
		try {
			// getByAddress accepts only 4 or 16 byte arrays; if it throws, lms_ip stays null and
			// the header is still reported as decoded, so AP info decoding receives null.
			hdr.setLms_ip(InetAddress.getByAddress(addr));
		} catch (UnknownHostException e) {
			LOG.error("Error decoding IP Addr " , e);
			e.printStackTrace();
		}
		
		return true;
	}

}
