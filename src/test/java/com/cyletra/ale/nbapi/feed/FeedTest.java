/*
 * Sends topic-and-body frames from test PUSH sockets into the feed subscribers and reads the
 * publisher's output on a SUB socket. It then polls Redis for the keys the persistence side
 * writes. start wires one CENbMessageService, Redis manager and prune service, and all tests share
 * them along with one Redis and the sockets, so keys from earlier tests stay visible. publish
 * sends a frame pair and takes the next pair from the SUB socket, so every test must read back
 * each event it causes to be published. Tests that change the static anonymization flag or Redis
 * maxmemory restore them in finally.
 */
package com.cyletra.ale.nbapi.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyletra.ale.LocalRedis;
import com.cyletra.ale.nbapi.feed.redis.AleRedisManager;
import com.cyletra.ale.nbapi.feed.redis.PruneService;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.cyletra.ale.nbapi.license_client.LicenseClient;
import com.cyletra.ale.proto.Schema;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.zeromq.ZMQ;

/**
 * ZeroMQ feed in and out and its Redis stores, through the subscribers, NbEventMessageReceiver,
 * ALENbAPIPublisher and ALEPersistenceManager as CENbMessageService joins them. Peers bind PUSH
 * on free ports; the publisher binds a free port too.
 */
public class FeedTest {

    /**
     * The templates below connect to this rule's port and to the next port up.
     */
    @ClassRule
    public static LocalRedis redis = new LocalRedis();

    static CENbMessageService svc;
    static PruneService prune;
    static StringRedisTemplate db;
    static ZMQ.Socket sub, push, pushLoc;

    @BeforeClass
    public static void start() throws Exception {
        // One template serves the main store and also the first location and RSSI databases.
        db = template(redis.getPort());
        Map<String, StringRedisTemplate> loc = new HashMap<>(), rssi = new HashMap<>();
        loc.put(MsgUtil.LOC_DB1, db);
        // The second location and RSSI databases sit on the next port, which gives the manager a
        // database to switch to.
        loc.put(MsgUtil.LOC_DB2, template(redis.getPort() + 1));
        rssi.put(MsgUtil.RSSI_DB1, db);
        rssi.put(MsgUtil.RSSI_DB2, template(redis.getPort() + 1));
        AleRedisManager mgr = new AleRedisManager(db, loc, rssi);
        // The manager and the prune service refer to each other, so both setters are needed before
        // use.
        prune = new PruneService();
        mgr.setPruneSvc(prune);
        prune.setRedisMgr(mgr);

        // All three endpoints are loopback ports: the test binds PUSH on other and location, and
        // the publisher binds out.
        String other = "tcp://127.0.0.1:" + freePort(), location = "tcp://127.0.0.1:" + freePort();
        String out = "tcp://127.0.0.1:" + freePort();
        ALENbApiSubscriber otherSub = new ALENbApiSubscriber("OtherMsgsSubscriber", other);
        ALENbApiSubscriber locSub = new ALENbApiSubscriber("LocationSubscriber", location);
        ALENbAPIPublisher pub = new ALENbAPIPublisher();
        pub.setEndpoint(out);
        // The RSSI subscriber is given port 1 and is not among the subscribers started below, so
        // frames enter only through other and location.
        svc = new CENbMessageService(otherSub, new ALENbApiSubscriber("RssiSubscriber", "tcp://127.0.0.1:1"),
                locSub, pub, mgr, new LicenseClient());
        // the start steps of CENbMessageService.init for these parts
        pub.startPublisher();
        // The service reference is set before each subscriber starts, so the first frame it
        // receives already has somewhere to go.
        for (ALENbApiSubscriber s : Arrays.asList(otherSub, locSub)) {
            s.setMsgSrvcRef(svc);
            s.startSubscriber();
        }

        ZMQ.Context ctx = ZMQ.context(1);
        sub = ctx.socket(ZMQ.SUB);
        // The empty prefix subscribes to every topic, and the 5000 ms timeout makes a missing
        // event fail the assertion instead of blocking.
        sub.subscribe("".getBytes());
        sub.setReceiveTimeOut(5000);
        sub.connect(out);
        push = ctx.socket(ZMQ.PUSH);
        push.bind(other);
        pushLoc = ctx.socket(ZMQ.PUSH);
        pushLoc.bind(location);
        // The pause lets the sockets connect, because a PUB socket drops anything it sends before
        // the SUB side is connected.
        Thread.sleep(1000);
    }

    @Test
    public void stationPresenceAndLocationGoOutNumberedHashedAndAreStored() throws Exception {
        Schema.nb_event.Builder e = event(0);
        e.getStationBuilder().setStaEthMac(mac(0x5e)).setUsername("alice");
        Schema.nb_event st = publish(push, "station", e.build().toByteArray(), "station");
        // The published copy must carry sequence numbers above zero, a six-byte source id and a
        // 20-byte hashed MAC.
        assertTrue(st.getSeq() > 0 && st.getTopicSeq() > 0);
        assertEquals(6, st.getSourceId().size());
        assertEquals(20, st.getStation().getHashedStaEthMac().size());
        // Stations are keyed by the dotted MAC, and their hashes by the uppercase base16 of the
        // published hash.
        await(() -> db.hasKey("stId:00.1A.2B.3C.4D.5E"));
        await(() -> db.hasKey("h_mac:" + BaseEncoding.base16().encode(st.getStation().getHashedStaEthMac().toByteArray())));

        e = event(0);
        e.getPresenceBuilder().setStaEthMac(mac(0x5e)).setAssociated(true);
        assertTrue(publish(push, "presence", e.build().toByteArray(), "presence").getPresence().hasHashedStaEthMac());
        await(() -> db.hasKey("presId:00.1A.2B.3C.4D.5E"));

        // Location keys end with the event timestamp, so this event is stored under
        // locId:00.1A.2B.3C.4D.5E:500.
        e = event(1).setTimestamp(500);
        e.getLocationBuilder().setStaEthMac(mac(0x5e)).setStaLocationX(1.5f);
        assertTrue(publish(push, "location", e.build().toByteArray(), "location").getLocation().hasHashedStaEthMac());
        await(() -> db.hasKey("locId:00.1A.2B.3C.4D.5E:500"));
    }

    @Test
    public void topologyGoesOutAndIsStored() throws Exception {
        Schema.nb_event.Builder e = event(0);
        e.getCampusBuilder().setCampusId(bytes(0xc1)).setCampusName("Main");
        // The inbound topic is upper case while the outbound one is lower case, and ids are stored
        // as hex, so bytes(0xc1) gives campus_id:C1.
        flowsAndStores("CAMPUS", e, "campus", "campus_id:C1");
        e = event(0);
        e.getBuildingBuilder().setBuildingId(bytes(0xb1)).setBuildingName("B1").setCampusId(bytes(0xc1));
        flowsAndStores("BUILDING", e, "building", "building_id:B1");
        e = event(0);
        e.getFloorBuilder().setFloorId(bytes(0xf1)).setFloorName("F1").setBuildingId(bytes(0xb1));
        flowsAndStores("FLOOR", e, "floor", "floor_id:F1");
    }

    @Test
    public void deletedFloorAndBuildingLeaveTheirParentsSets() throws Exception {
        Schema.nb_event.Builder e = event(0);
        e.getBuildingBuilder().setBuildingId(bytes(0xb2)).setBuildingName("B2").setCampusId(bytes(0xc2));
        flowsAndStores("BUILDING", e, "building", "building_id:B2");
        e = event(0);
        e.getFloorBuilder().setFloorId(bytes(0xf2)).setFloorName("F2").setBuildingId(bytes(0xb2));
        flowsAndStores("FLOOR", e, "floor", "floor_id:F2");
        // a removed peer's objects are deleted by id alone
        INbMsgHandler store = svc.getNbEvtMsgRecv().persistenceMgr;
        // Operation 2 carries only the id, and once the floor key is gone, its id must also leave
        // its building's floor set.
        store.addMessage(new CEEvent("floor", 2, new HashMap<>(ImmutableMap.of("floor_id", "F2"))));
        await(() -> !db.hasKey("floor_id:F2"));
        assertFalse(db.opsForSet().isMember("building_id:B2:floor_id", "F2"));
        // The building delete likewise removes B2 from campus C2's building set.
        store.addMessage(new CEEvent("building", 2, new HashMap<>(ImmutableMap.of("building_id", "B2"))));
        await(() -> !db.hasKey("building_id:B2"));
        assertFalse(db.opsForSet().isMember("campus_id:C2:building_id", "B2"));
    }

    @Test
    public void infrastructureGoesOutAndIsStored() throws Exception {
        Schema.nb_event.Builder e = event(0);
        e.getAccessPointBuilder().setApEthMac(mac(0x01)).setApName("ap1");
        flowsAndStores("access_point", e, "access_point", "apId:00.1A.2B.3C.4D.01");
        e = event(0);
        e.getRadioBuilder().setApEthMac(mac(0x01)).setRadioBssid(mac(0x10));
        flowsAndStores("radio", e, "radio", "radioId:00.1A.2B.3C.4D.10");
        e = event(0);
        e.getVirtualAccessPointBuilder().setBssid(mac(0x11)).setSsid("corp").setRadioBssid(mac(0x10));
        flowsAndStores("virtual_access_point", e, "virtual_access_point", "vapId:00.1A.2B.3C.4D.11");
        e = event(0);
        e.getControllerInfoBuilder().setControllerIpAddress(Schema.ip_address.newBuilder().setAddr(bytes(10, 1, 2, 1)));
        // The topic goes out as "controller", and the key has an empty part between cntrlrId and
        // the IP.
        flowsAndStores("controller_info", e, "controller", "cntrlrId::10.1.2.1");
    }

    @Test
    public void applicationsDestinationsAndGeofencesGoOutAndAreStored() throws Exception {
        Schema.nb_event.Builder e = event(0);
        e.getApplicationBuilder().setAppId(77).setAppName("web");
        // Application ids are keyed in decimal, destinations by dotted IP and geofences by hex id.
        flowsAndStores("application", e, "application", "appId:77");
        e = event(0);
        e.getDestinationBuilder().setDestIp(Schema.ip_address.newBuilder().setAddr(bytes(10, 1, 2, 99)));
        flowsAndStores("destination", e, "destination", "destId:10.1.2.99");
        e = event(0);
        e.getGeofenceBuilder().setGeofenceId(bytes(0x91)).setGeofenceName("zone").setFloorId(bytes(0xf1));
        flowsAndStores("GEOFENCE", e, "geofence", "gfId:91");
    }

    @Test
    public void locationEndpointEventIsPublishedAndStored() throws Exception {
        Schema.nb_event.Builder e = event(1).setTimestamp(700);
        e.getLocationBuilder().setStaEthMac(mac(0x5f)).setStaLocationX(3f);
        // This event goes through the location endpoint instead of the other one.
        flowsAndStores(pushLoc, "location", e, "location", "locId:00.1A.2B.3C.4D.5F:700");
    }

    @Test
    public void malformedFrameIsDroppedAndTheNextFlows() throws Exception {
        // The malformed body is sent with a valid topic, and nothing is read back for it; the
        // check is that the next event still flows and is stored.
        push.sendMore("station");
        push.send(new byte[] {(byte) 0xff, 1, 2, 3}, 0);
        Schema.nb_event.Builder e = event(0);
        e.getStationBuilder().setStaEthMac(mac(0x60));
        flowsAndStores("station", e, "station", "stId:00.1A.2B.3C.4D.60");
    }

    @Test
    public void anonymisedStationGoesOutWithoutMac() throws Exception {
        // anonymization is a static flag shared with every test, so the finally block sets it back
        // to false.
        CENbMessageService.anonymization = true;
        try {
            Schema.nb_event.Builder e = event(0);
            e.getStationBuilder().setStaEthMac(mac(0x61)).setUsername("bob");
            Schema.station st = publish(push, "station", e.build().toByteArray(), "station").getStation();
            // MAC and username are stripped from the output, but the hash is kept.
            assertFalse(st.hasStaEthMac() || st.hasUsername());
            assertTrue(st.hasHashedStaEthMac());
        } finally {
            CENbMessageService.anonymization = false;
        }
    }

    @Test
    public void failedBatchIsNotStoredAgainWithTheNext() throws Exception {
        // a null topic makes grouping of its batch throw
        ALEPersistenceManager mgr = (ALEPersistenceManager) svc.getNbEvtMsgRecv().persistenceMgr;
        // The null topic makes grouping this batch throw.
        mgr.addMessage(new CEEvent(null, 0, new HashMap<String, String>()));
        await(() -> mgr.queue.isEmpty()); // the failed batch is taken alone
        Schema.nb_event.Builder e = event(0);
        e.getStationBuilder().setStaEthMac(mac(0x63));
        // The next event still reaches Redis, which shows the failed batch does not block or join
        // it.
        flowsAndStores("station", e, "station", "stId:00.1A.2B.3C.4D.63");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void failedDbSwitchIsTriedAgainWithTheNextBatch() throws Exception {
        // 1mb of maxmemory allows 1397 records of 600 bytes; the second DB is not free at first
        ALEPersistenceManager mgr = new ALEPersistenceManager("SwitchTest", svc, "location");
        // The raw cast reaches the field whatever its state type. The second database gets the
        // first one's state so that it looks busy, and the old value is kept in idle for
        // restoring.
        AtomicReference<Object> second = (AtomicReference) mgr.secondDBState;
        Object idle = second.getAndSet(mgr.firstDBState.get());
        maxmemory("1mb");
        try {
            // 1500 records is more than the 1397 that fit, so memory fills and the manager tries
            // to switch.
            for (int i = 0; i < 1500; i++) {
                mgr.addMessage(new CEEvent("visibility_rec", 0, new HashMap<String, String>()));
            }
            await(() -> mgr.queue.isEmpty());
            // The sleep gives the last batch time to finish after the queue has drained.
            Thread.sleep(300);
            second.set(idle); // its prune is done: the next batch switches
            mgr.addMessage(new CEEvent("visibility_rec", 0, new HashMap<String, String>()));
            // dbKey naming the second location database shows that the retried switch took place.
            await(() -> MsgUtil.LOC_DB2.equals(mgr.dbKey));
        } finally {
            // A maxmemory of "0" removes Redis's limit, and the active location template goes back
            // to db for later tests.
            maxmemory("0");
            svc.getRedisMgr().setActiveLocationtemplate(db);
        }
    }

    @Test
    public void locationHistoryIsTrimmedUnderMemoryPressure() throws Exception {
        Schema.nb_event.Builder e = event(0);
        e.getStationBuilder().setStaEthMac(mac(0x64));
        // Station 0x64 gets locations at 1000, 1010 and 1020, which builds a three-entry history.
        publish(push, "station", e.build().toByteArray(), "station");
        for (int ts = 1000; ts <= 1020; ts += 10) {
            e = event(1).setTimestamp(ts);
            e.getLocationBuilder().setStaEthMac(mac(0x64));
            publish(push, "location", e.build().toByteArray(), "location");
        }
        // a station not seen for longer than the retention goes with its whole history
        e = event(0);
        e.getStationBuilder().setStaEthMac(mac(0x65));
        // Station 0x65 gets one location, and its hash is kept so its modTime can be aged below.
        ByteString stale = publish(push, "station", e.build().toByteArray(), "station").getStation().getHashedStaEthMac();
        e = event(1).setTimestamp(1000);
        e.getLocationBuilder().setStaEthMac(mac(0x65));
        publish(push, "location", e.build().toByteArray(), "location");
        final String hist = "macId:00.1A.2B.3C.4D.64:locHistory";
        await(() -> db.opsForList().size(hist) == 3 && db.hasKey("locId:00.1A.2B.3C.4D.65:1000"));
        // A modTime of "1" makes this station look unseen for longer than the retention.
        db.opsForHash().put("h_mac:" + BaseEncoding.base16().encode(stale.toByteArray()), "modTime", "1");
        // Lowered thresholds, together with the maxmemory limit set next, put Redis under enough
        // pressure that pruning acts on the following events.
        prune.setLowThres(0.01);
        prune.setMedThres(0.01);
        prune.setHighThres(0.01); // at or above it only the newest location is kept
        maxmemory("100mb");
        try {
            // Up to 20 application events are sent 100 ms apart to drive pruning, stopping once
            // the history has shrunk to one entry; each publish also drains its SUB frame.
            for (int i = 0; i < 20 && db.opsForList().size(hist) > 1; i++) {
                e = event(0);
                e.getApplicationBuilder().setAppId(i);
                publish(push, "application", e.build().toByteArray(), "application");
                Thread.sleep(100);
            }
        } finally {
            maxmemory("0");
        }
        // Only the newest location of station 0x64 survives, in both the history list and the
        // location keys.
        assertEquals(Arrays.asList("1020"), db.opsForList().range(hist, 0, -1));
        assertFalse(db.hasKey("locId:00.1A.2B.3C.4D.64:1000") || db.hasKey("locId:00.1A.2B.3C.4D.64:1010"));
        assertTrue(db.hasKey("locId:00.1A.2B.3C.4D.64:1020"));
        // The aged station loses its station key, its location and its history.
        assertFalse(db.hasKey("stId:00.1A.2B.3C.4D.65") || db.hasKey("locId:00.1A.2B.3C.4D.65:1000")
                || db.hasKey("macId:00.1A.2B.3C.4D.65:locHistory"));
    }

    /**
     * This overload sends on the other endpoint's PUSH socket.
     */
    private static void flowsAndStores(String topic, Schema.nb_event.Builder e, String outTopic, String key)
            throws Exception {
        flowsAndStores(push, topic, e, outTopic, key);
    }

    private static void flowsAndStores(ZMQ.Socket peer, String topic, Schema.nb_event.Builder e, String outTopic,
            final String key) throws Exception {
        Schema.nb_event out = publish(peer, topic, e.build().toByteArray(), outTopic);
        // Every published event must carry both sequence numbers and a source id.
        assertTrue(out.getSeq() > 0 && out.getTopicSeq() > 0 && out.hasSourceId());
        await(() -> db.hasKey(key));
    }

    private static Schema.nb_event publish(ZMQ.Socket peer, String topic, byte[] body, String outTopic)
            throws Exception {
        // The topic frame goes first, followed by the serialized event as the last frame.
        peer.sendMore(topic);
        peer.send(body, 0);
        // recvStr returns null after the 5000 ms timeout, so a missing event fails here.
        assertEquals(outTopic, sub.recvStr());
        return Schema.nb_event.parseFrom(sub.recv(0));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is polled up to 100 times at 50 ms intervals, about 5 s in all, and then
        // asserted once more.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void maxmemory(final String value) {
        // CONFIG SET applies only to the Redis server behind db, and in Redis a maxmemory of "0"
        // means no limit.
        db.execute((RedisCallback<Void>) c -> {
            c.setConfig("maxmemory", value);
            return null;
        });
    }

    private static Schema.nb_event.Builder event(int op) {
        // The operation is chosen by number, and the timestamp is 100 unless a caller overrides
        // it.
        return Schema.nb_event.newBuilder().setOp(Schema.nb_event.event_operation.forNumber(op)).setTimestamp(100);
    }

    private static ByteString bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            // Each int is narrowed to a byte, so 0xc1 is kept as the same byte pattern and still
            // encodes as C1.
            b[i] = (byte) v[i];
        }
        return ByteString.copyFrom(b);
    }

    private static Schema.mac_address mac(int last) {
        // Test MACs share their first five bytes and differ only in the last one.
        return Schema.mac_address.newBuilder().setAddr(bytes(0, 0x1a, 0x2b, 0x3c, 0x4d, last)).build();
    }

    private static StringRedisTemplate template(int port) {
        JedisConnectionFactory f = new JedisConnectionFactory();
        f.setHostName("127.0.0.1");
        f.setPort(port);
        // The factory has to be initialised before the template can use it.
        f.afterPropertiesSet();
        return new StringRedisTemplate(f);
    }

    private static int freePort() throws Exception {
        // The port is released when the socket closes, so the caller can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
