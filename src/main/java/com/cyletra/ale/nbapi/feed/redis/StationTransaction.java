/*
 * Stores events of the "station" topic in Redis and answers station queries. Before the pipeline
 * opens, doReads snapshots each station's stored role and device type and, for deletes, the MAC
 * that currently owns the station's IP key. doWrites then queues, per event, either an add or a
 * delete. An add writes the station hash, the hashed-MAC hash, the index sets, the IP mapping and
 * the role and device-type counts, and a delete undoes the station-side ones. The write methods
 * keep the two snapshot maps current, so several events for one MAC in a batch see each other's
 * effects. The query methods read the same keys back.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.core.query.SortCriterion;
import org.springframework.data.redis.core.query.SortQueryBuilder;

public class StationTransaction extends RedisTransaction {

    /**
     * Template for the "station" topic; the query methods use only this field, so they also work
     * with the template-only constructor.
     */
    private RedisTemplate<String, String> template;
    private ImmutableList<CEEvent> eventList;
    /**
     * Field order matters: index 0 is role and index 1 is device type in every list held in
     * oldGroups.
     */
    private static final List<String> GROUP_FIELDS = Arrays.asList("role", "device_type");
    /**
     * MAC to [role, device type] as last known in this batch: filled by doReads, then updated by
     * each add and delete.
     */
    private final Map<String, List<String>> oldGroups = new HashMap<>();
    /**
     * IP to the MAC its StIP key points to, taken from doReads for delete events and updated by
     * each add.
     */
    private final Map<String, String> ipOwners = new HashMap<>();
    final static Logger LOG = LoggerFactory.getLogger(StationTransaction.class);

    /* Metrics */
    static Counter stationDBOpsPassedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(StationTransaction.class, "Station-DB-ops-passed"));
    static Counter stationDBOpsFailedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(StationTransaction.class, "Station-DB-ops-failed"));

    protected StationTransaction(AleRedisManager mgrRef) {
        super(mgrRef, "station");
        this.template = mgrRef.getTemplate("station");
    }

    public StationTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection) {
        super(mgrRef, "station");
        this.eventList = evtCollection;
        this.template = mgrRef.getTemplate("station");
    }

    /**
     * No manager is given here, so only the query methods can run; execute and the base helpers
     * need mgrRef.
     */
    public StationTransaction(StringRedisTemplate template) {
        super(null, "station");
        this.template = template;
    }

    @Override
    protected void setEventList(ImmutableList<CEEvent> eventList) {
        this.eventList = eventList;
    }

    /**
     * Reads each station's stored role and device type before the batch is written, so the
     * station-By-role and station-By-deviceType counts move only when a value changes, and the
     * MAC each deleted station's IP maps to, so a delete leaves another station's mapping.
     */
    @Override
    protected void doReads() {
        for (CEEvent event : eventList) {
            String mac = event.getMap().get("sta_eth_mac.addr");
            if (mac != null) {
                // multiGet returns a two-element list with null for each missing field, so a
                // station not yet stored yields [null, null].
                oldGroups.put(mac, template.<String, String>opsForHash().multiGet(KeyUtils.stationIdForHash(mac), GROUP_FIELDS));
            }
            String ip = event.getMap().get("sta_ip_address.addr");
            // Only delete events need the current IP owner; operation 2 is dispatched as a delete
            // in doWrites.
            if (ip != null && event.getOperation() == 2) {
                ipOwners.put(ip, template.opsForValue().get("StIP:" + ip));
            }
        }
    }

    /**
     * Moves one station from the old value's count to the new one's; an absent new value leaves
     * the stored one in place, as putAll does.
     */
    private String moveGroup(String zset, String oldVal, String newVal) {
        // Example: old "guest" and new "staff" lowers guest by 1, raises staff by 1 and returns
        // "staff"; a new value of "guest" or null changes nothing and returns "guest".
        if (newVal == null || newVal.equals(oldVal)) {
            return oldVal;
        }
        if (oldVal != null) {
            // A null old value means the station was not counted under any value yet, so only the
            // new value is raised.
            template.boundZSetOps(zset).incrementScore(oldVal, -1);
        }
        template.boundZSetOps(zset).incrementScore(newVal, 1);
        return newVal;
    }

    @Override
    protected void doWrites() {

        // Each event is handled on its own: an exception, including a failed null check below, is
        // logged and the loop moves on to the next event.
        for (CEEvent event : eventList) {
            try {
                String mac = event.getMap().get("sta_eth_mac.addr");
                String hashedMac = event.getMap().get("hashed_sta_eth_mac");
                String stationIP = event.getMap().get("sta_ip_address.addr");
                // Both MAC fields are required for every operation, although only adds use the
                // hashed MAC.
                Preconditions.checkArgument(hashedMac != null, " Station MAC Hash cannnot be null");
                Preconditions.checkArgument(mac != null, " Station MAC cannnot be null");
                int operation = event.getOperation();
                // Operations 0 and 1 are both stored as an add, and 2 as a delete.
                switch (operation) {
                    case 0:
                    case 1:
                        doWritesForAdd(event, mac, stationIP, hashedMac);
                        break;
                    case 2:
                        doWritesForDelete(event, mac, stationIP);
                        break;
                    default:
                        LOG.info("Storing events of topic 'station' with operation " + operation + " is not supported ");
                }
            } catch (Throwable ex) {
                LOG.error("Error while processing station msg ", ex);
            }
        }

    }

    @Override
    public String execute() {
        // The counters grow by the whole batch size, including events that doWrites skipped after
        // logging an error.
        String result = super.execute();
        switch (result) {
            case SUCCESS:
                if (eventList != null) {
                    mgrRef.totalDBOpsPassedCount.inc(eventList.size());
                    stationDBOpsPassedCount.inc(eventList.size());
                }
                return SUCCESS;
            case FAILED:
                if (eventList != null) {
                    mgrRef.totalDBOpsFailedCount.inc(eventList.size());
                    stationDBOpsFailedCount.inc(eventList.size());
                }
                return FAILED;
        }
        return "Unknown";
    }

    protected void doWritesForDelete(CEEvent event, String mac, String stationIP) {

        // Delete removes the index entry, the station hash and its IP mapping, and takes the
        // station out of its role and device type counts. Keys built from the hashed MAC are left
        // as they are.
        template.boundSetOps(KeyUtils.stations()).remove(mac);
        template.delete(KeyUtils.stationIdForHash(mac));
        // old is never null here, because doReads stored an entry for every event with a MAC.
        // Replacing the snapshot with [null, null] lets a later add of the same MAC in this batch
        // count the station again from scratch.
        List<String> old = oldGroups.put(mac, Arrays.<String>asList(null, null));
        if (old.get(0) != null) {
            template.boundZSetOps(KeyUtils.stationByRoleZSet()).incrementScore(old.get(0), -1);
        }
        if (old.get(1) != null) {
            template.boundZSetOps(KeyUtils.stationByDeviceTypeZSet()).incrementScore(old.get(1), -1);
        }
        // The IP key is removed only while it still points to this MAC, so an IP already
        // reassigned to another station keeps that station's mapping.
        if (stationIP != null && mac.equals(ipOwners.get(stationIP))) {
            template.delete("StIP:" + stationIP);
        }

    }

    protected void doWritesForAdd(CEEvent event, String mac, String stationIP, String hashedMac) {
        // persist is true for both hashes, so any expiry on them is cleared and they stay until
        // deleted.
        putAllForHash(KeyUtils.stationIdForHash(mac), event.getMap(), true);

        Map<String, String> m = new HashMap<>();
        m.put("mac", mac);
        // modTime is the write time in epoch milliseconds.
        m.put("modTime", System.currentTimeMillis() + "");
        putAllForHash(KeyUtils.globalHashedMacHash(hashedMac), m, true);
        //remove mac from historical location data if history exists

        mgrRef.getPruneSvc().removeLocHistMap(mac);
        template.boundSetOps(KeyUtils.hashedMacSet()).add(hashedMac);

        //index station Id into the station masterID set 
        template.boundSetOps(KeyUtils.stations()).add(mac);
        // Writing the moved values back keeps the snapshot current for a later event with the same
        // MAC; for example, adds with role "guest" then "staff" in one batch raise guest, then
        // move that count from guest to staff.
        List<String> old = oldGroups.get(mac);
        oldGroups.put(mac, Arrays.asList(moveGroup(KeyUtils.stationByRoleZSet(), old.get(0), event.getMap().get("role")),
                moveGroup(KeyUtils.stationByDeviceTypeZSet(), old.get(1), event.getMap().get("device_type"))));
        if (stationIP != null) {
            template.boundValueOps("StIP:" + stationIP).set(mac);
            // Recording the new owner lets a delete later in the same batch remove this IP key.
            ipOwners.put(stationIP, mac);
        }
    }

    List<Map<String, String>> getStationByMAC(String mac) {
        List<Map<String, String>> resultsList = Lists.newArrayList();
        // With anonymization on, a lookup by MAC returns one empty map instead of the stored hash.
        if (CENbMessageService.anonymization) {
            Map<String, String> m = Maps.newHashMap();
            resultsList.add(m);
            return resultsList;
        }

        BoundHashOperations<String, String, String> hashOps = template.boundHashOps(KeyUtils.stationIdForHash(mac));
        // A missing station gives an empty map, so the list always holds exactly one element.
        resultsList.add(hashOps.entries());
        return resultsList;

    }

    List<Map<String, String>> getAllStations(long offset) {
        // The chosen field list drives both the GET patterns and the mapper, so values and field
        // names stay aligned.
        List<String> displayFields = CENbMessageService.anonymization ? MsgUtil.STATION_FIELDS_WITH_ANONYMIZATION
                : MsgUtil.STATION_FIELDS;
        // Redis SORT on the station set: MACs are sorted alphabetically in descending order,
        // offset entries are skipped and at most RESULT_SIZE are returned; each GET pattern
        // substitutes the MAC for * and reads one field of that hash.
        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.stations()).alphabetical(true).limit(offset, CENbMessageService.RESULT_SIZE).order(SortParameters.Order.DESC);
        for (String field : displayFields) {
            s = s.get("stId:*->" + field);
        }
        // SORT returns one flat list, and the mapper receives one station's values at a time in
        // GET order. Example: with fields [a, b], a bulk of [x, y] becomes {a=x, b=y}, and a
        // missing hash field maps to null.
        BulkMapper<Map<String, String>, String> hm = (List<String> bulk) -> {
            Map<String, String> map = new LinkedHashMap<>();
            Iterator<String> iterator = bulk.iterator();
            for (String field : displayFields) {
                map.put(field, iterator.next());
            }
            return map;
        };

        return template.sort(s.build(), hm);
    }

    public List<Map<String, String>> getStationGroupedBy(String groupByKey) {

        List<Map<String, String>> result = Lists.newArrayList();
        Set<ZSetOperations.TypedTuple<String>> tupleSet;

        // Only role and device_type have count sets; any other key gives an empty list.
        if (groupByKey.equals("role")) {
            // rangeWithScores(0, -1) returns every member, ordered by ascending score.
            tupleSet = template.boundZSetOps(KeyUtils.stationByRoleZSet()).rangeWithScores(0, -1);

        } else if (groupByKey.equals("device_type")) {
            tupleSet = template.boundZSetOps(KeyUtils.stationByDeviceTypeZSet()).rangeWithScores(0, -1);
        } else {
            return result;
        }

        for (Iterator<ZSetOperations.TypedTuple<String>> it = tupleSet.iterator(); it.hasNext();) {
            Map<String, String> m = Maps.newHashMap();
            ZSetOperations.TypedTuple<String> tuple = it.next();
            m.put(groupByKey, tuple.getValue());
            // Decrements can push a score below zero; such counts are reported as 0, so -2 becomes
            // "0".
            long count = tuple.getScore().longValue() > -1 ? tuple.getScore().longValue() : 0;
            m.put("count", count + "");
            result.add(m);
        }
        return result;
    }

}
