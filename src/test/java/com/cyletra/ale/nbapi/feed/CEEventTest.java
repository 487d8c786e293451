/*
 * Builds a station update with MAC, IPv4 and hashed-MAC bytes, wraps it as a CEEvent and checks
 * the flattened string map. It then rebuilds a station from that map with ProtobufHelper and
 * requires the result to equal the original, so the flattening must keep every field.
 */
package com.cyletra.ale.nbapi.feed;

import static org.junit.Assert.assertEquals;

import com.cyletra.ale.nbapi.feed.util.ProtobufHelper;
import com.cyletra.ale.proto.Schema;
import com.google.protobuf.ByteString;

import java.util.Map;

import org.junit.Test;

public class CEEventTest {

    @Test
    public void flattenedStationComesBackFromItsMap() {
        Schema.nb_event.Builder evt = Schema.nb_event.newBuilder().setOp(Schema.nb_event.event_operation.OP_UPDATE)
                .setTimestamp(1700000000);
        evt.getStationBuilder().setUsername("alice")
                .setStaEthMac(Schema.mac_address.newBuilder().setAddr(ByteString.copyFrom(new byte[] {0, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e})))
                .setStaIpAddress(Schema.ip_address.newBuilder().setAddr(ByteString.copyFrom(new byte[] {10, 1, 2, 3})))
                .setHashedStaEthMac(ByteString.copyFrom(new byte[] {(byte) 0xab, 0x01}));

        // Nested message fields are keyed as parent.child, as in sta_eth_mac.addr.
        CEEvent ce = CEEvent.wrap("station", evt);
        Map<String, String> map = ce.getMap();
        assertEquals("Update", ce.getOperationAsString());
        assertEquals("00.1A.2B.3C.4D.5E", map.get("sta_eth_mac.addr"));
        assertEquals("10.1.2.3", map.get("sta_ip_address.addr"));
        // A plain bytes field becomes uppercase hex with no separators, so {0xab,0x01} gives
        // "AB01".
        assertEquals("AB01", map.get("hashed_sta_eth_mac"));
        assertEquals("1700000000", map.get("timestamp"));

        Schema.station.Builder back = Schema.station.newBuilder();
        ProtobufHelper.setMessageFields(back, map);
        // Protobuf message equality compares every field, so any value that fails to parse back
        // from the map breaks this check.
        assertEquals(evt.getStation(), back.build());
    }
}
