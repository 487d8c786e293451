/*
 * Tests AmonDecoder from end to end: the tests build AMON packets byte by byte, feed them to the
 * decoder or to a socket receiver, and check the nb_event builders that come back. msg and packet
 * write the wire layout, the small helpers encode MACs, strings, numbers, IPv4 addresses and u32
 * lists, and subscribe routes every published event into the events queue. take collects events in
 * any order, and `of` picks one out by its message id key. Each test subscribes before it sends,
 * since events are only expected for subscribed ids.
 */
package com.cyletra.ale.nbapi.amon;

import static com.cyletra.ale.nbapi.amon.AmonDefs.AmonColumnIds.*;
import static com.cyletra.ale.nbapi.amon.AmonDefs.AmonMessageIds.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyletra.ale.nbapi.feed.NbEventMessageReceiver;
import com.cyletra.ale.proto.Schema;
import com.google.protobuf.ByteString;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import reactor.event.Event;

public class AmonDecoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by all subscriptions; events may come from another thread, so tests wait on it with
     * timed polls.
     */
    private final BlockingQueue<Event<Schema.nb_event.Builder>> events = new LinkedBlockingQueue<>();
    private final AmonDecoder decoder = new AmonDecoder();

    /** One message of `rows` equal rows: column id, value pairs. */
    static byte[] msg(AmonDefs.AmonMessageIds type, int rows, Object... cols) {
        // The column table and one row are built apart; each buffer holds up to 512 bytes, enough
        // for the tests' columns.
        ByteBuffer table = ByteBuffer.allocate(512), row = ByteBuffer.allocate(512);
        for (int i = 0; i < cols.length; i += 2) {
            byte[] v = (byte[]) cols[i + 1];
            // A raw Integer is written as the id unchanged, which lets a test send an id with no
            // enum constant, such as 999.
            table.putShort((short) (cols[i] instanceof Integer ? (Integer) cols[i] : ((AmonDefs.AmonColumnIds) cols[i]).id()));
            table.putShort((short) v.length);
            row.put(v);
        }
        // Total length is the header, 4 bytes per column in the table and every row; m.capacity()
        // is then written as the message length.
        ByteBuffer m = ByteBuffer.allocate(AmonMsgHdr.size + table.position() + rows * row.position());
        // Header fields in order: bytes 1 and 0, u16 header size, u16 message length, u16 type,
        // u32 timestamp 1700000000 that the tests read back, u16 column count, u16 zero and u64 7.
        m.put((byte) 1).put((byte) 0).putShort((short) AmonMsgHdr.size).putShort((short) m.capacity()).putShort((short) type.id())
                .putInt(1700000000).putShort((short) (cols.length / 2)).putShort((short) 0).putLong(7);
        m.put(table.array(), 0, table.position());
        // Every row repeats the same bytes, so a message of n rows yields n equal events.
        for (int i = 0; i < rows; i++) {
            m.put(row.array(), 0, row.position());
        }
        return m.array();
    }

    static byte[] packet(int magic, byte[]... msgs) {
        ByteBuffer p = ByteBuffer.allocate(4096);
        p.putShort((short) magic).put(new byte[] {1, 0, 1, 0}).putShort((short) AmonHdr.size).putShort((short) 0)
                .putShort((short) msgs.length).put(new byte[10]).putShort((short) -1).put(new byte[] {10, 0, 0, 1});
        for (byte[] m : msgs) {
            p.put(m);
        }
        // Only the written bytes are returned, so a packet is exactly its header plus its
        // messages.
        return Arrays.copyOf(p.array(), p.position());
    }

    static byte[] mac(int last) {
        // Six bytes with a fixed prefix and the given last byte, so mac(4) and mac(9) differ only
        // there.
        return new byte[] {0, 0x1a, 0x1e, 0, 0, (byte) last};
    }

    static byte[] str(String s) {
        // Two trailing NULs pad the text; the tests expect str("bob"), 5 bytes, to read back as
        // "bob".
        return (s + "\0\0").getBytes();
    }

    static byte[] num(int len, long v) {
        // The low len bytes of the big-endian long: num(2, 300) gives 0x01 0x2C and num(1, 2)
        // gives 0x02.
        return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(v).array(), 8 - len, 8);
    }

    static byte[] ip4(int last) {
        // u16 family 2 followed by 10.0.0.x; the decoder keeps only the four address bytes, which
        // addr(last) gives for comparison.
        return new byte[] {0, 2, 10, 0, 0, (byte) last};
    }

    static byte[] u32s(long... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length);
        for (long x : v) {
            // Each value keeps its low 32 bits, written as four big-endian bytes.
            b.putInt((int) x);
        }
        return b.array();
    }

    static ByteString bytes(byte[] b) {
        return ByteString.copyFrom(b);
    }

    static ByteString addr(int last) {
        return bytes(new byte[] {10, 0, 0, (byte) last});
    }

    private void subscribe(AmonDefs.AmonMessageIds... ids) {
        for (AmonDefs.AmonMessageIds id : ids) {
            // events::add receives every event published under that id.
            decoder.subscribe(id, events::add);
        }
    }

    private void accept(byte[] pkt) {
        AmonRawMessage raw = new AmonRawMessage();
        // The packet is copied into the message's own array before set() gives it the loopback
        // source address.
        System.arraycopy(pkt, 0, raw.getByteArray(), 0, pkt.length);
        raw.set(raw.getByteArray(), InetAddress.getLoopbackAddress());
        decoder.accept(raw);
    }

    /** The next n events (the work queue may deliver them in any order). */
    private List<Event<Schema.nb_event.Builder>> take(int n) throws InterruptedException {
        List<Event<Schema.nb_event.Builder>> got = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each event gets up to 5 s; a missing one fails the test with its index.
            Event<Schema.nb_event.Builder> e = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("event " + i + " of " + n, e);
            got.add(e);
        }
        return got;
    }

    private static Schema.nb_event.Builder of(List<Event<Schema.nb_event.Builder>> got, AmonDefs.AmonMessageIds id) {
        for (Event<Schema.nb_event.Builder> e : got) {
            // Identity comparison works because the keys are the enum constants given to notify;
            // the first match wins.
            if (e.getKey() == id) {
                return e.getData();
            }
        }
        throw new AssertionError("no " + id);
    }

    @Test
    public void infoMessagesBecomeApRadioVapAndStationEvents() throws Exception {
        subscribe(AMON_AP_INFO_MESSAGE, AMON_RADIO_INFO_MESSAGE, AMON_VAP_INFO_MESSAGE, AMON_USER_INFO_MESSAGE);
        // Four messages in one packet; the user info message has two rows, hence the five events
        // taken below.
        accept(packet(0x4242,
                msg(AMON_AP_INFO_MESSAGE, 1, AP_ETH_MAC, mac(1), AP_NAME, str("ap-1"), AP_IP_ADDRESS, ip4(9)),
                msg(AMON_RADIO_INFO_MESSAGE, 1, AP_ETH_MAC, mac(1), RADIO_BSSID, mac(2), PHY, num(1, 1), HT, num(1, 5)),
                msg(AMON_VAP_INFO_MESSAGE, 1, BSSID, mac(3), SSID, str("corp"), RADIO_BSSID, mac(2)),
                msg(AMON_USER_INFO_MESSAGE, 2, OP, num(1, 2), STA_ETH_MAC, mac(4), USERNAME, str("bob"), STA_IP_ADDRESS, ip4(5))));
        List<Event<Schema.nb_event.Builder>> got = take(5);

        Schema.nb_event.Builder ap = of(got, AMON_AP_INFO_MESSAGE);
        // The AP row has no OP column, so op stays OP_ADD.
        assertEquals(Schema.nb_event.event_operation.OP_ADD, ap.getOp());
        assertEquals(1700000000, ap.getTimestamp());
        assertEquals(bytes(mac(1)), ap.getAccessPoint().getApEthMac().getAddr());
        assertEquals("ap-1", ap.getAccessPoint().getApName());
        assertEquals(addr(9), ap.getAccessPoint().getApIpAddress().getAddr());
        assertEquals(addr(1), ap.getAccessPoint().getControllerIpAddress().getAddr());
        Schema.radio radio = of(got, AMON_RADIO_INFO_MESSAGE).getRadio();
        assertEquals(bytes(mac(2)), radio.getRadioBssid().getAddr());
        // PHY 1 and HT 5 were sent as one-byte enum numbers; the test expects PHY_TYPE_80211A and
        // HTT_VHT_80MZ.
        assertEquals(Schema.radio.phy_type.PHY_TYPE_80211A, radio.getPhy());
        assertEquals(Schema.radio.ht_type.HTT_VHT_80MZ, radio.getHt());
        Schema.virtual_access_point vap = of(got, AMON_VAP_INFO_MESSAGE).getVirtualAccessPoint();
        assertEquals("corp", vap.getSsid());
        assertEquals(bytes(mac(2)), vap.getRadioBssid().getAddr());
        Schema.nb_event.Builder sta = of(got, AMON_USER_INFO_MESSAGE);
        // The OP value 2 in the row replaces the default OP_ADD.
        assertEquals(Schema.nb_event.event_operation.OP_DELETE, sta.getOp());
        assertEquals("bob", sta.getStation().getUsername());
        assertEquals(addr(5), sta.getStation().getStaIpAddress().getAddr());
    }

    @Test
    public void firewallMessagesBecomeApplicationVisibilityAndDestinationEvents() throws Exception {
        subscribe(AMON_FW_APP_MESSAGE, AMON_FW_AGG_SESSIONS_MESSAGE, AMON_FW_DNS_MESSAGE, AMON_FW_WEB_CC_INFO_MESSAGE);
        // TX_BYTES is an 8-byte column whose value does not fit in an int, so it checks the long
        // path.
        accept(packet(0x4242,
                msg(AMON_FW_APP_MESSAGE, 1, APP_ID, num(4, 77), APP_NAME, str("ssh"), APP_CATEGORY, str("net")),
                msg(AMON_FW_AGG_SESSIONS_MESSAGE, 1, CLIENT_IP, ip4(5), DEST_IP, ip4(6), APP_ID, num(4, 77),
                        TX_BYTES, num(8, 5000000000L), DEVICE_MAC, mac(4)),
                msg(AMON_FW_DNS_MESSAGE, 1, DEST_IP, ip4(6), DEST_NAME, str("example.org")),
                msg(AMON_FW_WEB_CC_INFO_MESSAGE, 1, APP_ID, num(4, 3), APP_NAME, str("news"))));
        List<Event<Schema.nb_event.Builder>> got = take(4);

        assertEquals("ssh", of(got, AMON_FW_APP_MESSAGE).getApplication().getAppName());
        assertEquals("net", of(got, AMON_FW_APP_MESSAGE).getApplication().getAppCategory());
        Schema.visibility_rec vr = of(got, AMON_FW_AGG_SESSIONS_MESSAGE).getVisibilityRec();
        assertEquals(addr(5), vr.getClientIp().getAddr());
        assertEquals(77, vr.getAppId());
        assertEquals(5000000000L, vr.getTxBytes());
        assertEquals(bytes(mac(4)), vr.getDeviceMac().getAddr());
        assertEquals("example.org", of(got, AMON_FW_DNS_MESSAGE).getDestination().getDestName());
        // Web content rows fill the application sub-message but arrive under their own key.
        assertEquals(3, of(got, AMON_FW_WEB_CC_INFO_MESSAGE).getApplication().getAppId());
    }

    @Test
    public void statsMessagesFillOnlyBucketsWithTraffic() throws Exception {
        subscribe(AMON_RADIO_STATS_MESSAGE, AMON_VAP_STATS_MESSAGE, AMON_STATION_STATS_MESSAGE);
        // PRIO_STATS carries two triples, TRAFFIC_STATS three pairs and RATE_STATS two 20-byte
        // entries.
        accept(packet(0x4242,
                msg(AMON_RADIO_STATS_MESSAGE, 1, RADIO_BSSID, mac(2), TX_FRAMES, num(4, 10),
                        PRIO_STATS, u32s(0, 0, 9, 4, 5, 1), TRAFFIC_STATS, u32s(0, 0, 0, 0, 8, 2),
                        RATE_STATS, u32s(54, 3, 300, 4, 400, 6, 0, 0, 0, 0)),
                msg(AMON_VAP_STATS_MESSAGE, 1, BSSID, mac(3), TRAFFIC_STATS, u32s(1, 0)),
                // station stats have no traffic stats: that column is skipped
                msg(AMON_STATION_STATS_MESSAGE, 1, STA_ETH_MAC, mac(4), TRAFFIC_STATS, u32s(1, 1), RX_FRAMES, num(4, 3))));
        List<Event<Schema.nb_event.Builder>> got = take(3);

        Schema.stats_radio rs = of(got, AMON_RADIO_STATS_MESSAGE).getStatsRadio();
        assertEquals(10, rs.getTxFrames());
        // Two triples were sent, yet one entry is expected, with prio DP_BEST_EFFORT and one tx
        // drop, the values of the second triple.
        assertEquals(1, rs.getPrioStatsCount());
        assertEquals(Schema.data_prio.DP_BEST_EFFORT, rs.getPrioStats(0).getPrio());
        assertEquals(1, rs.getPrioStats(0).getTxDropCount());
        assertEquals(Schema.traffic_type.TT_UNICAST, rs.getTrafficStats(0).getType());
        // Of the two rate entries only the one with rate 54 has counters; a single entry is
        // expected, with rx bytes 400.
        assertEquals(1, rs.getRateStatsCount());
        assertEquals(400, rs.getRateStats(0).getRxByteCount());
        // The single pair the VAP sent, at index 0, is expected as TT_BROADCAST.
        assertEquals(Schema.traffic_type.TT_BROADCAST, of(got, AMON_VAP_STATS_MESSAGE).getStatsVap().getTrafficStats(0).getType());
        Schema.stats_station ss = of(got, AMON_STATION_STATS_MESSAGE).getStatsStation();
        assertEquals(bytes(mac(4)), ss.getStaEthMac().getAddr());
        // RX_FRAMES comes after the skipped TRAFFIC_STATS column and still reads 3, so the skip
        // consumed all 8 bytes.
        assertEquals(3, ss.getRxFrames());
    }

    @Test
    public void securityDhcpPassiveAndDnsMessagesKeepTheirMessageId() throws Exception {
        subscribe(AMON_DOT1X_MESSAGE, AMON_DHCP_EXHAUSTED_VLAN_MESSAGE, AMON_PASSIVE_AP_AGGR_STATS_MESSAGE,
                AMON_PASSIVE_CTRL_STATION_STATS_MESSAGE, AMON_DNS_SERVER_INFO_MESSAGE);
        // 18 bytes: u16 family 10, then a 16-byte address that starts with 0x20 and ends with 1.
        byte[] ip6 = new byte[18];
        ip6[1] = 10;
        ip6[2] = 0x20;
        ip6[17] = 1;
        accept(packet(0x4242,
                msg(AMON_DOT1X_MESSAGE, 1, STA_ETH_MAC, mac(4), USERNAME, str("bob"), STATUS, num(4, 2), REASON, str("timeout")),
                msg(AMON_DHCP_EXHAUSTED_VLAN_MESSAGE, 1, STA_IP_ADDRESS, ip6, VLAN, num(2, 300)),
                msg(AMON_PASSIVE_AP_AGGR_STATS_MESSAGE, 1, AP_ETH_MAC, mac(1), TX_FRAMES, num(4, 8)),
                msg(AMON_PASSIVE_CTRL_STATION_STATS_MESSAGE, 1, STA_ETH_MAC, mac(4), RX_FRAMES, num(4, 9)),
                msg(AMON_DNS_SERVER_INFO_MESSAGE, 1, DNS_SERVER_IP, ip4(53), REQUEST_COUNT, num(4, 12))));
        List<Event<Schema.nb_event.Builder>> got = take(5);

        Schema.security_message sec = of(got, AMON_DOT1X_MESSAGE).getSecurityMessage();
        assertEquals("timeout", sec.getReason());
        // STATUS is a 4-byte number read into an int field.
        assertEquals(2, sec.getStatus());
        Schema.dhcp_message dhcp = of(got, AMON_DHCP_EXHAUSTED_VLAN_MESSAGE).getDhcpMessage();
        assertEquals(300, dhcp.getVlan());
        // Only the 16 address bytes after the family are kept.
        assertEquals(bytes(Arrays.copyOfRange(ip6, 2, 18)), dhcp.getStaIpAddress().getAddr());
        assertEquals(8, of(got, AMON_PASSIVE_AP_AGGR_STATS_MESSAGE).getPassiveApStats().getTxFrames());
        assertEquals(9, of(got, AMON_PASSIVE_CTRL_STATION_STATS_MESSAGE).getPassiveCtrlStats().getRxFrames());
        assertEquals(12, of(got, AMON_DNS_SERVER_INFO_MESSAGE).getDnsMessage().getRequestCount());
    }

    @Test
    public void badPacketsAreDroppedAndUnreadBodiesSkipped() throws Exception {
        subscribe(AMON_USER_INFO_MESSAGE, AMON_STATION_RSSI_INFO_MESSAGE);
        // Column 999 has no enum constant; its 2 bytes must be skipped for USERNAME to read "bob".
        byte[] station = msg(AMON_USER_INFO_MESSAGE, 1, STA_ETH_MAC, mac(4), 999, num(2, 1), USERNAME, str("bob"));
        byte[] badLength = station.clone();
        // Byte 5 is the low byte of the u16 message length at offset 4; setting it to 10 makes the
        // length too short.
        badLength[5] = 10; // msg_length shorter than its header
        // Magic 0x4343 is not accepted, so nothing from this packet may be decoded.
        accept(packet(0x4343, station));
        // The bad message comes first; since the valid one after it yields no event either, the
        // whole packet is expected to be dropped.
        accept(packet(0x4242, badLength, station));
        // Nothing may arrive within 500 ms from either packet.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));

        // an RSSI body (not decoded) and a body nobody subscribed to are skipped; an unknown column too
        accept(packet(0x4242, msg(AMON_STATION_RSSI_INFO_MESSAGE, 2, STA_ETH_MAC, mac(9)),
                msg(AMON_CP_MESSAGE, 1, USERNAME, str("eve")), station));
        // Only the station row arrives; its correct fields show that the RSSI and CP bodies before
        // it were passed over by their lengths.
        Schema.station sta = take(1).get(0).getData().getStation();
        assertEquals(bytes(mac(4)), sta.getStaEthMac().getAddr());
        assertEquals("bob", sta.getUsername());
        // No second event, so the skipped bodies published nothing.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    /** A controller packet on the Unix socket reaches the feed's receiver by message name. */
    @Test
    public void unixSocketPacketReachesTheEventReceiver() throws Exception {
        final BlockingQueue<Schema.nb_event.Builder> received = new LinkedBlockingQueue<>();
        // The socket lives in the temporary folder, where the client below connects to 9001.sock.
        AmonReceiver receiver = new AmonReceiver(new AmonSocketUDS(folder.getRoot().getPath()));
        receiver.getAmonDecoder().subscribe(AMON_USER_INFO_MESSAGE, new AmonMsgConsumer(new NbEventMessageReceiver() {
            @Override
            public void receive(Schema.nb_event.Builder event, String topic, long ts) {
                // Only the expected row is passed on; topic is the name of the message id
                // constant.
                if (topic.equals("AMON_USER_INFO_MESSAGE") && event.getStation().getUsername().equals("bob")) {
                    // super.receive runs before the event is queued, so the fields asserted below,
                    // the hashed MAC and topic_seq, are already set.
                    super.receive(event, topic, ts);
                    received.add(event);
                }
            }
        }));
        receiver.start();
        byte[] pkt = packet(0x4242, msg(AMON_USER_INFO_MESSAGE, 1, STA_ETH_MAC, mac(4), USERNAME, str("bob")));
        try (AFUNIXSocket s = AFUNIXSocket.newInstance()) {
            s.connect(new AFUNIXSocketAddress(new File(folder.getRoot(), "9001.sock")));
            // The AMON packet follows papi_hdr_len zero bytes, the prefix the socket receiver
            // expects.
            s.getOutputStream().write(ByteBuffer.allocate(AmonSocketUDS.papi_hdr_len + pkt.length).put(new byte[AmonSocketUDS.papi_hdr_len]).put(pkt).array());
        }
        Schema.nb_event.Builder event = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        assertTrue(event.getStation().hasHashedStaEthMac());
        assertTrue(event.getTopicSeq() > 0);
    }

    /** A socket that could not bind stops the receive loop instead of failing every accept. */
    @Test(expected = NullPointerException.class)
    public void unixSocketThatCouldNotBindStopsReceiving() {
        // The folder "missing" does not exist, and the test expects receivePacket to throw
        // NullPointerException.
        new AmonSocketUDS(new File(folder.getRoot(), "missing").getPath()).receivePacket(new AmonPacket(new byte[100]));
    }

    /** A UDP datagram over 2 KB with the 44-byte prefix is decoded whole by the Netty receiver. */
    @Test
    public void udpDatagramIsDecodedByTheNettyReceiver() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives a port that was free just before the
        // receiver takes it.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        final AmonNettyReceiver receiver = new AmonNettyReceiver(port);
        receiver.getPktHandler().getAmonDecoder().subscribe(AMON_FW_APP_MESSAGE, events::add);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    receiver.run();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the test ends.
        t.setDaemon(true);
        t.start();
        // Ten 250-byte rows of an unsubscribed CP message push the datagram past 2 KB; only the FW
        // app message after them is subscribed.
        byte[] pkt = packet(0x4242, msg(AMON_CP_MESSAGE, 10, USERNAME, new byte[250]),
                msg(AMON_FW_APP_MESSAGE, 1, APP_ID, num(4, 77), APP_NAME, str("ssh")));
        byte[] dgram = ByteBuffer.allocate(AmonSocketUDP.papi_hdr_len + pkt.length).put(new byte[AmonSocketUDP.papi_hdr_len]).put(pkt).array();
        Event<Schema.nb_event.Builder> e = null;
        try (DatagramSocket s = new DatagramSocket()) {
            // resend until the receiver has bound its port
            for (int i = 0; i < 25 && e == null; i++) {
                // Sent up to 25 times, 200 ms apart, because the receiver binds on its own thread
                // at an unknown moment.
                s.send(new DatagramPacket(dgram, dgram.length, InetAddress.getLoopbackAddress(), port));
                e = events.poll(200, TimeUnit.MILLISECONDS);
            }
        }
        assertNotNull(e);
        // Reading "ssh" back shows that the datagram was decoded beyond the large CP body.
        assertEquals("ssh", e.getData().getApplication().getAppName());
    }
}
