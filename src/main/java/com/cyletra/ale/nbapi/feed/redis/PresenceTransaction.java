/*
 * Writes presence events into Redis and reads presence data back for queries. doWrites walks the
 * event list given to the constructor or to setEventList, checks both MAC fields, and sends
 * operation 0 to the add writes and operation 2 to the delete writes. execute wraps the base
 * transaction and counts the batch's events as passed or failed. The reads resolve a MAC through a
 * sorted set of MAC ids and a bucketed id-to-hash map, page through the associated and
 * unassociated station sets with a Redis SORT, and count stations per floor from a sorted set
 * scored by global floor id.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BoundSetOperations;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.query.SortCriterion;
import org.springframework.data.redis.core.query.SortQueryBuilder;

public class PresenceTransaction extends RedisTransaction {
    private RedisTemplate<String, String> template;
    /**
     * Only the two-argument event constructor and setEventList assign this; execute skips its
     * counters while it is null.
     */
    private ImmutableList<CEEvent> eventList;

    /**
     * Static counters, so every instance adds to the same two metrics in the shared registry; they
     * grow by the number of events in a batch, not by the number of Redis commands sent.
     */
    static Counter presenceDBOpsPassedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(PresenceTransaction.class,
            "Presence-DB-ops-passed"));
    static Counter presenceDBOpsFailedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(PresenceTransaction.class,
            "Presence-DB-ops-failed"));

    protected PresenceTransaction(AleRedisManager mgrRef) {
        super(mgrRef, "presence");
        this.template = mgrRef.getTemplate("presence");
    }

    public PresenceTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection) {
        super(mgrRef, "presence");
        this.eventList = evtCollection;
        this.template = mgrRef.getTemplate("presence");

    }

    public PresenceTransaction(AleRedisManager mgrRef, StringRedisTemplate template) {
        super(mgrRef, "presence");
        this.template = template;
    }

    public PresenceTransaction(StringRedisTemplate template) {
        // Passes null for both the manager and the name, so only the template given here is set by
        // this constructor.
        super(null, null);
        this.template = template;
    }

    @Override
    protected void setEventList(ImmutableList<CEEvent> eventList) {
        this.eventList = eventList;

    }

    @Override
    protected void doWrites() {
        for (CEEvent event : eventList) {
            // Each event has its own try, so a bad event is logged and the loop goes on with the
            // next one; nothing thrown here reaches execute's result.
            try {
                String mac = event.getMap().get("sta_eth_mac.addr");
                String hashedMac = event.getMap().get("hashed_sta_eth_mac");
                // A missing field throws IllegalArgumentException, which the catch below logs; the
                // hashed MAC is checked first.
                Preconditions.checkArgument(hashedMac != null, " Presence MAC Hash cannnot be null");
                Preconditions.checkArgument(mac != null, " Presence MAC cannnot be null");
                int operation = event.getOperation();
                // Operation 0 adds and 2 deletes; any other value, such as 1, is logged at info
                // and the event is skipped.
                switch (operation) {
                case 0:
                    doWritesForAdd(event, mac, hashedMac);
                    break;
                case 2:
                    doWritesForDelete(event, mac, hashedMac);
                    break;
                default:
                    LOG.info("Storing events of topic 'presence' with operation " + operation + " is not supported ");
                    break;
                }

            } catch (Throwable ex) {
                LOG.error("Error while processing presence msg ", ex);
            }
        }
    }

    protected void doWritesForAdd(CEEvent event, String mac, String hashedMac) {
        // The whole event map is stored under the presence key built from the plain MAC.
        putAllForHash(KeyUtils.presenceIdForHash(mac), event.getMap(), true);

        // Map the hashed MAC to its MAC
        Map<String, String> m = new HashMap<String, String>();
        m.put("mac", mac);
        // Stored as epoch milliseconds in text, since the hash holds only strings.
        m.put("modTime", "" + System.currentTimeMillis());
        putAllForHash(KeyUtils.globalHashedMacHash(hashedMac), m, true);

        // Remove mac from LocHist Map
        mgrRef.getPruneSvc().removeLocHistMap(mac);

        // Add hashedMac to hashedMacSet
        template.boundSetOps(KeyUtils.hashedMacSet()).add(hashedMac);

        // Add station to associated set if its associated or to unassociated
        // set in case of non-associated
        String associated = event.getMap().get("associated");
        // parseBoolean is true only for "true" in any case, so a null or any other value files the
        // station as unassociated; each branch adds to one set and removes from the other, so the
        // MAC ends up in exactly one of them.
        if (Boolean.parseBoolean(associated)) {
            template.boundSetOps(KeyUtils.associatedStations()).add(mac);
            template.boundSetOps(KeyUtils.unAssociatedStations()).remove(mac);
        } else {
            template.boundSetOps(KeyUtils.unAssociatedStations()).add(mac);
            template.boundSetOps(KeyUtils.associatedStations()).remove(mac);
        }

    }

    protected void doWritesForDelete(CEEvent event, String mac, String hashedMac) {

        // delete presence hash of the mac
        template.delete(KeyUtils.presenceIdForHash(mac));

        // The station hash for the MAC is deleted as well as the presence hash.
        template.delete(KeyUtils.stationIdForHash(mac));

        // remove from MacByFloorIdZSet for a given floorId
        template.boundZSetOps(KeyUtils.MacByFloorIdZSet()).remove(mac);

        // Remove MAC from the set of its last known floor
        String oldFlr = AleRedisManager.macToFloorCache.get(mac);
        // The floor set is found only through the in-memory cache; if the cache holds no floor for
        // this MAC, no floor set is changed.
        if (oldFlr != null) {
            template.boundSetOps(KeyUtils.floorIdForSet(oldFlr)).remove(mac);
        }
        // Clean up in memory MAC to Floor cache
        AleRedisManager.macToFloorCache.remove(mac);

        //gets set which has associated macs
        BoundSetOperations<String, String> associatedStationsOps = template.boundSetOps(KeyUtils.associatedStations());
        //gets set which has un associated macs
        BoundSetOperations<String, String> unAssociatedStationsOps = template.boundSetOps(KeyUtils.unAssociatedStations());
        //remove mac from these sets
        if (associatedStationsOps != null) {
            // The event does not say which set holds the MAC, so it is removed from both; removing
            // an absent member changes nothing.
            associatedStationsOps.remove(mac);
        }
        if (unAssociatedStationsOps != null) {
            unAssociatedStationsOps.remove(mac);
        }
    }

    @Override
    public String execute() {
        // For example, a batch of 50 events that succeeds adds 50 to both passed counters; a
        // result other than SUCCESS or FAILED returns "Unknown" and counts nothing.
        String result = super.execute();
        switch (result) {
            case SUCCESS:
                if (eventList != null) {
                    mgrRef.totalDBOpsPassedCount.inc(eventList.size());
                    presenceDBOpsPassedCount.inc(eventList.size());
                }
                return SUCCESS;
            case FAILED:
                if (eventList != null) {
                    mgrRef.totalDBOpsFailedCount.inc(eventList.size());
                    presenceDBOpsFailedCount.inc(eventList.size());
                }
                return FAILED;
        }
        return "Unknown";
    }

    /*
     * Fetches the presence entry for a MAC, looked up through its MAC id and hashed MAC.
     */

    List<Map<String, String>> getPresenceInfoByMAC(String mac) {
        List<Map<String, String>> resultsList = Lists.newArrayList();
        // The empty map is the placeholder result, so the returned list always holds exactly one
        // map.
        Map<String, String> m = Maps.newConcurrentMap();
        // Under anonymization no lookup is done and only the empty map is returned.
        if (CENbMessageService.anonymization) {
            resultsList.add(m);
            return resultsList;

        }
        String macHash = null;
        Double score = template.boundZSetOps(KeyUtils.MacIdByMACZSet()).score(mac);

        if (score != null) {
            long macId = score.longValue();
            // The MAC id is split into a bucket key and a field; if SHARDING_KEY were 1000, id
            // 2345 would read field "345" of bucket "2".
            long bucket = macId / SHARDING_KEY;
            long mod = macId % SHARDING_KEY;

            BoundHashOperations<String, String, String> machashOps = template
                    .boundHashOps(KeyUtils.globalMacIdToMACHash(String.valueOf(bucket)));
            macHash = machashOps.get(String.valueOf(mod));
        } else {
            LOG.info("macId not found for MAC : " + mac);
        }

        if (macHash != null) {
            BoundHashOperations<String, String, String> hashOps = template
                    .boundHashOps(KeyUtils.globalHashedMacHash(macHash));
            // The presId field of the hashed-MAC entry gives the suffix of the presence hash that
            // is then read in full.
            String presenceId = hashOps.get("presId");
            if (presenceId != null) {
                hashOps = template.boundHashOps(KeyUtils.presenceIdForHash(presenceId));
                resultsList.add(hashOps.entries() == null ? m : hashOps.entries());
            } else {
                LOG.info("No Presence Id (presId) found for MAC : " + mac);
                resultsList.add(m);
                return resultsList;
            }
        } else {
            LOG.info("No mac hash found for MAC : " + mac);
            resultsList.add(m);
            return resultsList;
        }
        return resultsList;
    }

    List<Map<String, String>> getAllPresenceInfo() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();

        // Both pages start at offset 0, so each part holds at most RESULT_SIZE entries, associated
        // stations first.
        List<Map<String, String>> result1 = getAllPresenceInfo(true, 0);
        List<Map<String, String>> result2 = getAllPresenceInfo(false, 0);
        if (result1 != null) {
            result.addAll(result1);
        }
        if (result2 != null) {
            result.addAll(result2);
        }
        return result;
    }

    /**
     * Gets presence info of associated or unassociated stations, starting at offset
     */
    List<Map<String, String>> getAllPresenceInfo(boolean isAssociated, long offset) {
        // This list decides both the GET patterns of the sort and the keys of each result map, so
        // the two stay in the same order.
        final List<String> displayFields = CENbMessageService.anonymization ? MsgUtil.PRESENCE_FIELDS_WITH_ANONYMIZATION : MsgUtil.PRESENCE_FIELDS;

        SortCriterion<String> s = null;

        if (isAssociated) {
            // Members are sorted as strings in descending order, and one page of RESULT_SIZE
            // starting at offset is taken.
            s = SortQueryBuilder.sort(KeyUtils.associatedStations()).alphabetical(true).limit(offset, CENbMessageService.RESULT_SIZE)
                    .order(SortParameters.Order.DESC);
        } else {
            s = SortQueryBuilder.sort(KeyUtils.unAssociatedStations()).alphabetical(true).limit(offset, CENbMessageService.RESULT_SIZE)
                    .order(SortParameters.Order.DESC);
        }

        for (String field : displayFields) {
            // Redis puts each sorted member in place of the * and reads the named field from that
            // hash, giving one value per pattern for every member.
            s = s.get("presId:*->" + field);
        }

        BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {

            @Override
            public Map<String, String> mapBulk(List<String> bulk) {
                Map<String, String> map = new LinkedHashMap<String, String>();
                Iterator<String> iterator = bulk.iterator();
                // Relies on bulk holding one value per display field in pattern order; a value is
                // null where the hash lacks that field.
                for (String field : displayFields) {
                    map.put(field, iterator.next());
                }
                return map;
            }

        };

        // Each member's group of GET values becomes one ordered map in the returned list.
        return template.sort(s.build(), hm);
    }

    public List<Map<String, String>> getPresenceInfoByFloor() {

        // The floor cache is built on first use or when it is empty.
        if (mgrRef.floorDetailsCache == null || mgrRef.floorDetailsCache.size() == 0) {
            mgrRef.buildFloorCache();
        }

        List<Map<String, String>> floors = new FloorTransaction(mgrRef).getAllFloors();
        List<Map<String, String>> result = Lists.newArrayList();
        for (Map<String, String> flr : floors) {
            String floorId = flr.get("floor_id");
            // Floors with no floor_id are skipped.
            if (!Strings.isNullOrEmpty(floorId)) {
                try {
                    Map<String, String> flrDetails = mgrRef.floorDetailsCache.get(floorId);
                    String globalFlrId = mgrRef.floorIdCache.get(floorId);
                    if (!Strings.isNullOrEmpty(globalFlrId)) {
                        Double gFlrId = Double.parseDouble(globalFlrId);
                        // Counts sorted-set members whose score equals the global floor id, which
                        // gives the number of MACs on that floor.
                        long count = template.boundZSetOps(KeyUtils.MacByFloorIdZSet()).count(gFlrId, gFlrId);
                        // The count is written into the cached details map itself, so it remains
                        // in the cache after the call.
                        flrDetails.put("count", count + "");
                    }
                    // A floor with no global id is still returned, only without a count.
                    result.add(flrDetails);

                } catch (Throwable e) {
                    LOG.error("Error while fetching station per floor ", e);
                }
            }
        }
        return result;

    }

    @Override
    protected void doReads() {
    }
}
