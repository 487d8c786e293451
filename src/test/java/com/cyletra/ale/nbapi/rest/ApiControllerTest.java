/*
 * Stores a fixed set of floor, station, location, access point, radio, virtual AP and controller
 * events through an AleRedisManager backed by two local Redis connections. It then drives the REST
 * endpoints through MockMvc, built from restapi-servlet.xml in a child context whose parent holds
 * the manager as bean aleRedisMgr. setUp runs once, so every test shares the stored data. One test
 * adds visibility records, and another flips the static anonymization flag and restores it in
 * finally.
 */
package com.cyletra.ale.nbapi.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.cyletra.ale.LocalRedis;
import com.cyletra.ale.nbapi.bootstrap.Bootstrap;
import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.redis.AleRedisManager;
import com.cyletra.ale.nbapi.feed.redis.PruneService;
import com.cyletra.ale.nbapi.feed.redis.QueryDirect;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.cyletra.ale.proto.Schema;
import com.cyletra.ale.proto.Schema.nb_event;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The REST API over the real restapi-servlet.xml, with the Redis manager Bootstrap would give it,
 * on a Redis filled through the manager's store path.
 */
public class ApiControllerTest {

    /**
     * Started once for the class; template() reads its port, and that port plus one, for the two
     * databases.
     */
    @ClassRule
    public static LocalRedis redis = new LocalRedis();

    static MockMvc mvc;
    static AleRedisManager mgr;
    /**
     * The text form the responses give the MAC built by mac(0xff).
     */
    static final String STA = "AA.BB.CC.DD.EE.FF";
    // 09:00, 09:20 and 09:40 local time, in seconds as the feed stamps events
    static final long T0 = LocalDateTime.of(2024, 5, 1, 9, 0).atZone(ZoneId.systemDefault()).toEpochSecond();

    @BeforeClass
    public static void setUp() throws Exception {
        Bootstrap b = new Bootstrap();
        Map<String, StringRedisTemplate> loc = new HashMap<>(), rssi = new HashMap<>();
        // Each map sends DB1 to the rule's port and DB2 to the next one; the manager's main
        // template shares the first.
        loc.put(MsgUtil.LOC_DB1, template(b, 0));
        loc.put(MsgUtil.LOC_DB2, template(b, 1));
        rssi.put(MsgUtil.RSSI_DB1, template(b, 0));
        rssi.put(MsgUtil.RSSI_DB2, template(b, 1));
        mgr = new AleRedisManager(template(b, 0), loc, rssi);
        mgr.setPruneSvc(new PruneService());
        // The manager and the query engine point at each other, so the manager is built first and
        // then given the engine.
        QueryDirect qe = new QueryDirect();
        qe.setRedisManager(mgr);
        mgr.setQueryEngine(qe);
        // A static flag shared by all tests; false keeps raw station MACs in the responses.
        CENbMessageService.anonymization = false;

        Schema.floor.Builder flr = Schema.floor.newBuilder().setFloorId(bytes(0x12, 0x34)).setFloorName("F1")
                .setBuildingId(bytes(0xb1));
        // The floor id bytes 0x12 0x34 come back as the string 1234 in the floor and location
        // answers below.
        mgr.storeFloorEvent(ImmutableList.of(CEEvent.wrap("floor", event(0, T0).setFloor(flr))));
        // Two op-0 events store stations ff as employee and ee as guest, then an op-1 event for ee
        // gives it role employee. The groupBy=role query later expects guest 0 and employee 2.
        mgr.storeStationEvents(ImmutableList.of(
                CEEvent.wrap("station", event(0, T0).setStation(station(0xff, "employee"))),
                CEEvent.wrap("station", event(0, T0).setStation(station(0xee, "guest"))),
                CEEvent.wrap("station", event(1, T0).setStation(station(0xee, "employee")))));
        // Three op-1 fixes for station ff, 20 minutes apart with x 0, 1 and 2, on floor 1234. They
        // span 40 minutes from hour 9, which the dwellTime and entryTime queries expect in buckets
        // 30-45 and 6-12.
        for (int i = 0; i < 3; i++) {
            mgr.storeLocationEvent(ImmutableList.of(CEEvent.wrap("location", event(1, T0 + i * 1200)
                    .setLocation(Schema.location.newBuilder().setStaEthMac(mac(0xff)).setHashedStaEthMac(bytes(0xff))
                            .setStaLocationX(i).setFloorId(bytes(0x12, 0x34))))));
        }

        // controller 127.0.0.1 with APs 1 and 2, controller 127.0.0.2 with AP 3; each AP with a radio and a VAP
        for (int ap = 1; ap <= 3; ap++) {
            // AP n has MAC ending n, and its radio has BSSID 0x10+n. The VAP has BSSID 0x20+n and
            // refers back to the radio by that radio BSSID, which is the chain the topology test
            // walks.
            mgr.storeAccessPointEvent(ImmutableList.of(CEEvent.wrap("access_point", event(0, T0)
                    .setAccessPoint(Schema.access_point.newBuilder().setApEthMac(mac(ap)).setApName("ap" + ap)))));
            mgr.storeRadioEvent(ImmutableList.of(CEEvent.wrap("radio", event(0, T0)
                    .setRadio(Schema.radio.newBuilder().setApEthMac(mac(ap)).setRadioBssid(mac(0x10 + ap))))));
            mgr.storeVirtAccessPointEvent(ImmutableList.of(CEEvent.wrap("virtual_access_point", event(0, T0)
                    .setVirtualAccessPoint(Schema.virtual_access_point.newBuilder().setBssid(mac(0x20 + ap))
                            .setSsid("ssid" + ap).setRadioBssid(mac(0x10 + ap))))));
        }
        mgr.storeControllerEvent(ImmutableList.of(controller(1, 1, 2), controller(2, 3)));

        GenericApplicationContext parent = new GenericApplicationContext();
        parent.getBeanFactory().registerSingleton("aleRedisMgr", mgr);
        // The parent is refreshed before the XML child is given it, so the child's beans can
        // resolve aleRedisMgr by name.
        parent.refresh();
        XmlWebApplicationContext web = new XmlWebApplicationContext();
        web.setParent(parent);
        web.setServletContext(new MockServletContext());
        web.setConfigLocation("classpath:spring/restapi-servlet.xml");
        web.refresh();
        mvc = MockMvcBuilders.webAppContextSetup(web).build();
    }

    @Test
    public void entitiesAnswerJsonAndProtobufWithAndWithoutFilter() throws Exception {
        String all = body("/v1/context/station", 200);
        // Checks the JSON layout's opening, the raw MAC and the ts field equal to T0 as seconds.
        assertTrue(all.startsWith("{\"station_result\": [{\"msg\": {") && all.contains(STA) && all.contains("\"ts\": " + T0));
        assertTrue(body("/v1/context/station?sta_eth_mac=aa:bb:cc:dd:ee:ff", 200).contains("\"username\": \"alice\""));
        // The .proto suffix returns a protobuf query_response; two stations, ff and ee, were
        // stored.
        assertEquals(2, Schema.query_response.parseFrom(call("/v1/context/station.proto", 200).getContentAsByteArray())
                .getStationResultCount());
        // The MAC filter takes colon or dash separators in lower case.
        assertTrue(body("/v1/context/location?sta_eth_mac=aa-bb-cc-dd-ee-ff", 200).contains("\"floor_id\": \"1234\""));
        assertTrue(body("/v1/context/floor?floor_name=F1", 200).contains("\"floor_name\": \"F1\""));
        // An unknown MAC and the never-stored campus type answer 204; a location query with no
        // filter answers 400.
        call("/v1/context/station?sta_eth_mac=11:22:33:44:55:66", 204);
        call("/v1/context/campus", 204);
        call("/v1/context/location", 400);
    }

    @Test
    public void stationMacIsWithheldWhenAnonymized() throws Exception {
        CENbMessageService.anonymization = true;
        try {
            String all = body("/v1/context/station", 200);
            // With the flag on, only the hashed field appears and the raw MAC is absent.
            assertTrue(all.contains("hashed_sta_eth_mac"));
            assertFalse(all.contains(STA));
        } finally {
            CENbMessageService.anonymization = false;
        }
    }

    @Test
    public void internalQueriesAnswerFromWhatTheTransactionsWrote() throws Exception {
        // Exact match, so both order and the string-typed counts matter.
        assertEquals("[{\"role\":\"guest\",\"count\":\"0\"},{\"role\":\"employee\",\"count\":\"2\"}]",
                body("/v1/context/internal/station?groupBy=role", 200));
        assertEquals("{\"1234\":[\"" + STA + "\"]}", body("/v1/context/internal/macByFloor", 200));
        assertTrue(body("/v1/context/internal/presence/floor", 200).contains("\"count\":\"1\""));
        // count=2 caps the station's history at two of its three stored fixes.
        assertEquals(2, count(body("/v1/context/internal/location?sta_eth_mac=" + STA + "&count=2", 200), "\"timestamp\""));
        // A single timestamp comes back for the floor, although three fixes were stored on it.
        assertEquals(1, count(body("/v1/context/internal/location/floor?floorId=1234", 200), "\"timestamp\""));
        assertTrue(body("/v1/context/internal/dwellTime", 200).contains("\"30-45\":\"1\""));
        assertTrue(body("/v1/context/internal/entryTime", 200).contains("\"6-12\":\"1\""));
        assertTrue(body("/v1/context/endpoints", 200).contains("\"presence\":"));
        // Omitting groupBy makes the internal station query answer 400.
        call("/v1/context/internal/station", 400);
    }

    @Test
    public void visibilityRecordsAddUpPerStationAndPerApplication() throws Exception {
        Schema.ip_address ip = Schema.ip_address.newBuilder().setAddr(bytes(10, 0, 0, 5)).build();
        mgr.storeStationEvents(ImmutableList.of(CEEvent.wrap("station", event(1, T0)
                .setStation(station(0xff, "employee").toBuilder().setStaIpAddress(ip)))));
        mgr.storeApplicationEvent(ImmutableList.of(app(7, "web"), app(8, "mail")));
        mgr.storeVisibilityRecEvent(ImmutableList.of(vr(ip, 7, 100), vr(ip, 8, 50)));
        // A second batch for app 7 adds 10 to its 100. The station total is 100 + 50 + 10 = 160,
        // and per application mail has 50 and web 110.
        mgr.storeVisibilityRecEvent(ImmutableList.of(vr(ip, 7, 10)));
        for (JsonElement e : new JsonParser().parse(body("/v1/context/internal/vr/station", 200)).getAsJsonArray()) {
            // Only the row for STA is checked; other rows are skipped, and if no row matches,
            // nothing is asserted.
            if (STA.equals(e.getAsJsonObject().get("sta_eth_mac.addr").getAsString())) {
                assertEquals("160", e.getAsJsonObject().get("tx_bytes").getAsString());
                String apps = e.getAsJsonObject().get("app_name").getAsString();
                // The order of the joined application names is not fixed.
                assertTrue(apps, apps.equals("web,mail") || apps.equals("mail,web"));
            }
        }
        assertEquals("[{\"tx_bytes\":\"50\",\"app_name\":\"mail\"},{\"tx_bytes\":\"110\",\"app_name\":\"web\"}]",
                body("/v1/context/internal/vr/application", 200));
    }

    @Test
    public void topologyNestsEveryApOfEachController() throws Exception {
        Map<String, String> apsByController = new HashMap<>();
        for (JsonElement e : new JsonParser().parse(body("/v1/context/topology", 200)).getAsJsonObject()
                .getAsJsonArray("Topology_result")) {
            JsonObject c = e.getAsJsonObject().getAsJsonObject("msg").getAsJsonObject("controller");
            StringBuilder aps = new StringBuilder();
            for (JsonElement ap : c.getAsJsonArray("access_points")) {
                // Only the first radio and its first VAP are read, as each stored AP has exactly
                // one of each.
                JsonObject radio = ap.getAsJsonObject().getAsJsonArray("radios").get(0).getAsJsonObject();
                aps.append(ap.getAsJsonObject().get("ap_name").getAsString()).append('/').append(radio
                        .getAsJsonArray("virtual_access_points").get(0).getAsJsonObject().get("ssid").getAsString()).append(' ');
            }
            // Keyed by the controller IP text, so the asserts below are independent of controller
            // order.
            apsByController.put(c.get("controller_ip_address.addr").getAsString(), aps.toString());
        }
        assertEquals("ap1/ssid1 ap2/ssid2 ", apsByController.get("127.0.0.1"));
        assertEquals("ap3/ssid3 ", apsByController.get("127.0.0.2"));
    }

    static MockHttpServletResponse call(String url, int status) throws Exception {
        MockHttpServletResponse r = mvc.perform(get(url)).andReturn().getResponse();
        // The URL is the failure message, so a wrong status names the endpoint.
        assertEquals(url, status, r.getStatus());
        return r;
    }

    static String body(String url, int status) throws Exception {
        return call(url, status).getContentAsString();
    }

    static int count(String s, String part) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end still counts. For
        // example, "a,b," split on "," gives 3 pieces, so 2 matches. part is read as a regex.
        return s.split(part, -1).length - 1;
    }

    static StringRedisTemplate template(Bootstrap b, int offset) {
        return b.getRedisTemplate(b.getJedisConnectionFactory("127.0.0.1", redis.getPort() + offset, "", 2000));
    }

    static nb_event.Builder event(int op, long ts) {
        // The op number maps through forNumber, and the timestamp is narrowed to int seconds.
        return nb_event.newBuilder().setOp(nb_event.event_operation.forNumber(op)).setTimestamp((int) ts);
    }

    static Schema.station station(int last, String role) {
        // The hashed MAC is the single last byte.
        return Schema.station.newBuilder().setStaEthMac(mac(last)).setHashedStaEthMac(bytes(last)).setUsername("alice")
                .setRole(role).build();
    }

    static CEEvent app(int id, String name) {
        return CEEvent.wrap("application", event(0, T0).setApplication(Schema.application.newBuilder().setAppId(id)
                .setAppName(name)));
    }

    static CEEvent vr(Schema.ip_address ip, int app, long txBytes) {
        // Every record uses op 1 and the same single-byte hashed client IP.
        return CEEvent.wrap("visibility_rec", event(1, T0).setVisibilityRec(Schema.visibility_rec.newBuilder()
                .setClientIp(ip).setHashedClientIp(bytes(5)).setAppId(app).setTxBytes(txBytes)));
    }

    static CEEvent controller(int ip, int... aps) {
        Schema.controller_info.Builder c = Schema.controller_info.newBuilder()
                .setControllerIpAddress(Schema.ip_address.newBuilder().setAddr(bytes(127, 0, 0, ip)));
        // Each listed AP becomes an access_points entry carrying only its MAC.
        for (int ap : aps) {
            c.addAccessPoints(Schema.access_point.newBuilder().setApEthMac(mac(ap)));
        }
        return CEEvent.wrap("controller", event(0, T0).setControllerInfo(c));
    }

    static Schema.mac_address mac(int last) {
        return Schema.mac_address.newBuilder().setAddr(bytes(0xaa, 0xbb, 0xcc, 0xdd, 0xee, last)).build();
    }

    static ByteString bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            // The cast keeps the low 8 bits, so 0xff becomes byte -1 and ByteString stores ff.
            b[i] = (byte) v[i];
        }
        return ByteString.copyFrom(b);
    }
}
