/*
 * Stores location events in Redis and answers location queries from it. doWrites walks the event
 * batch and, for update events, writes the event's fields into a hash keyed by MAC and timestamp.
 * It also records the MAC in the stations set, moves it between per-floor presence sets and pushes
 * the timestamp onto the head of the MAC's history list, so that list runs newest first. The
 * readers follow the history list back to the hashes, while floor and time queries also run a
 * Redis SORT over the hashed-MAC set or read the static macToFloorCache shared through
 * AleRedisManager. execute wraps the superclass run and counts the batch's events as passed or
 * failed.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.query.SortCriterion;
import org.springframework.data.redis.core.query.SortQueryBuilder;
import org.springframework.data.redis.support.collections.DefaultRedisList;
import org.springframework.data.redis.support.collections.RedisList;

public class LocationTransaction extends RedisTransaction {

    /**
     * Counts events, not transactions: execute adds the batch size on each successful run.
     * MetricRegistry.counter returns the counter already registered under this name or creates it,
     * so every instance shares one counter.
     */
    static Counter locationDBOpsPassedCount = CENbMessageService.metricsRegistry
                                                  .counter(MetricRegistry
                                                      .name(LocationTransaction.class, "Location-DB-ops-passed"));

    static Counter locationDBOpsFailedCount = CENbMessageService.metricsRegistry
                                                  .counter(MetricRegistry
                                                      .name(LocationTransaction.class, "Location-DB-ops-failed"));

    /**
     * Shared formatter used only to pull the hour out of an entry timestamp in
     * getAllMacsGroupedByEntryTime.
     */
    static DateFormat dateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Batch read by doWrites. The protected constructor leaves it null, so setEventList must run
     * before a write; execute skips the counters while it is null.
     */
    private ImmutableList<CEEvent> eventList;
    /**
     * Redis access for location hashes, the stations set and the history lists; floor presence
     * sets go through the separate 'presence' template from mgrRef.
     */
    private RedisTemplate<String, String> template;

    protected LocationTransaction(final AleRedisManager mgrRef) {
        super(mgrRef, "location");
        template = mgrRef.getTemplate("location");
    }

    public LocationTransaction(final AleRedisManager mgrRef, final ImmutableList<CEEvent> evtCollection) {
        super(mgrRef, "location");
        eventList = evtCollection;
        this.template = mgrRef.getTemplate("location");
    }

    /**
     * Builds an instance with no manager, setting only template. Methods that touch mgrRef, such
     * as doWritesForUpdate and updateLocationCache, need one of the other constructors.
     */
    public LocationTransaction(final StringRedisTemplate template) {
        super(null, null);
        this.template = template;
    }

    @Override
    protected void setEventList(final ImmutableList<CEEvent> eventList) {
        this.eventList = eventList;
    }

    @Override
    public String execute() {
        // Maps the superclass outcome to metrics: both the manager-wide total and this class's
        // counter grow by the batch size, and any other outcome returns 'Unknown' without
        // counting. A null result would make the string switch throw NullPointerException.
        final String result = super.execute();
        switch (result) {
        case SUCCESS:
            if (eventList != null) {
                mgrRef.totalDBOpsPassedCount.inc(eventList.size());
                locationDBOpsPassedCount.inc(eventList.size());
            }
            return SUCCESS;
        case FAILED:
            if (eventList != null) {
                mgrRef.totalDBOpsFailedCount.inc(eventList.size());
                locationDBOpsFailedCount.inc(eventList.size());
            }
            return FAILED;
        default:
            return "Unknown";
        }
    }

    /**
     * Increments the per-MAC count in mgrRef.locationCache. An ExecutionException from the cache
     * is logged and treated as a miss.
     */
    private void updateLocationCache(final String mac) {
        Long locationCount = null;
        try {
            locationCount = mgrRef.locationCache.get(mac.trim());
        } catch (ExecutionException e) {
            LOG.error("Unexpected error  ", e);
            e.printStackTrace();

        }
        // if not in cache seed it from redis
        if (locationCount == null) {
            // On a miss the seed is the head of the MAC's history list, read with the untrimmed
            // mac, while the cache itself is keyed by the trimmed mac.
            final String sz = template.boundListOps(KeyUtils.locationHistoryForMacId(mac)).index(0);
            locationCount = Long.parseLong(sz);
        }
        locationCount = locationCount + 1;
        mgrRef.locationCache.put(mac.trim(), locationCount);
    }

    @Override
    protected void doWrites() {

        // Each event is handled on its own: the Throwable catch logs the error and moves to the
        // next event, so one bad event never stops the batch or reaches execute.
        for (final CEEvent event : eventList) {
            try {

                final String mac = event.getMap().get("sta_eth_mac.addr");
                final String hashedMac = event.getMap().get("hashed_sta_eth_mac");

                // The hashed MAC is checked before the plain MAC and is passed on, but
                // doWritesForUpdate does not use it. A missing value throws
                // IllegalArgumentException, and the event is skipped.
                Preconditions.checkArgument(hashedMac != null, " Location MAC Hash cannnot be null");
                // Location Msg without mac cannot be stored, Hence throwing
                // IllegalArgumentException
                Preconditions.checkArgument(mac != null, " Location MAC cannnot be null");
                final int operation = event.getOperation();
                // Only operation 1 is written; any other code is logged at info and the event is
                // dropped.
                switch (operation) {
                case 1:
                    doWritesForUpdate(event, mac, hashedMac);
                    break;
                default:
                    LOG.info("Storing events of topic 'location' with operation " + operation + " is not supported ");
                }
            }

            catch (final Throwable ex) {
                LOG.error("Error while processing location msg ", ex);
            }
        }
    }

    /**
     * Keys use mac exactly as the event gives it. The read methods upper-case the MAC before
     * building the same keys, so they match only MACs that were written in upper case.
     */
    protected void doWritesForUpdate(final CEEvent event, final String mac, final String hashedMac) {
        // store the location details under a key built from mac and timestamp
        final String timeStamp = event.getMap().get("timestamp");

        // Without a timestamp no hash is written, the mac is not added to the stations set and
        // nothing joins its history.
        if (timeStamp != null) {
            // putAll copies every event field, including the MAC and floor_id, into the hash that
            // the readers later load.
            template.boundHashOps(KeyUtils.locationIdForHash(mac + ":" + timeStamp)).putAll(event.getMap());

            template.boundSetOps(KeyUtils.stations()).add(mac);
        }

        // The station's current floor: the in-memory cache, the floor's set of MACs, and the
        // macId-By-floor sorted set scored by the floor's global id, as presence delete removes them.
        final String floorId = event.getMap().get("floor_id");
        if (floorId != null) {
            // macToFloorCache is static, so a floor change is seen by every instance. put returns
            // the previous floor, which drives the removal below: a MAC moving from F1 to F2
            // leaves F1's set and joins F2's.
            final String oldFlr = AleRedisManager.macToFloorCache.put(mac, floorId);
            if (oldFlr != null && !oldFlr.equals(floorId)) {
                mgrRef.getTemplate("presence").boundSetOps(KeyUtils.floorIdForSet(oldFlr)).remove(mac);
            }
            mgrRef.getTemplate("presence").boundSetOps(KeyUtils.floorIdForSet(floorId)).add(mac);
            // The sorted-set entry is written only when floorIdCache maps the floor to a global
            // id. The score is that id parsed as a double, so a non-numeric id throws and doWrites
            // skips the event.
            final String globalFlrId = mgrRef.floorIdCache.get(floorId);
            if (globalFlrId != null) {
                mgrRef.getMacByFloorIdZSet().add(mac, Double.parseDouble(globalFlrId));
            }
        }

        // The timestamp is pushed last, after its hash exists, so a reader taking the head of the
        // list finds the hash already written. leftPush keeps the list newest first.
        if (timeStamp != null)
            template.boundListOps(KeyUtils.locationHistoryForMacId(mac)).leftPush(timeStamp);
    }

    @Override
    protected void doReads() {
    }

    /**
     * The returned list is a live view over the Redis key, so each get or range call goes to
     * Redis.
     */
    RedisList<String> getLocationHistory(final String mac) {
        return new DefaultRedisList<>(KeyUtils.locationHistoryForMacId(mac), template);
    }

    /**
     * Edits the given map in place and returns it; with the anonymization flag off, the map comes
     * back unchanged.
     */
    private static Map<String, String> removeAnonymizedFields(final Map<String, String> keyValueMap) {
        if (CENbMessageService.anonymization) {
            for (final String key : MsgUtil.LOCATION_FIELDS_TO_ANONYMIZE) {
                keyValueMap.remove(key);
            }
        }
        return keyValueMap;
    }

    /**
     * Returns a one-element list holding the hash for the newest timestamp, index 0 of the history
     * list. If that hash does not exist the entries map is empty; when KeyUtils returns a null
     * key, the element is the empty map m instead.
     */
    List<Map<String, String>> getLocationByMac(final String mac) {

        final List<Map<String, String>> resultsList = Lists.newArrayList();
        final Map<String, String> m = Maps.newConcurrentMap();
        final RedisList<String> l = getLocationHistory(mac.toUpperCase());
        final String key = KeyUtils.locationIdForHash(mac.toUpperCase() + ":" + l.get(0));
        if (key != null) {
            final BoundHashOperations<String, String, String> hashOps = template.boundHashOps(key);

            resultsList.add(removeAnonymizedFields(hashOps.entries()));
            return resultsList;
        } else {
            LOG.info("Lock key is null : ");
        }
        resultsList.add(m);
        return resultsList;
    }

    /**
     * Pages through the history newest first, loading one hash per timestamp and stripping the
     * anonymized fields. Each page costs one range read plus one hash read per entry.
     */
    public List<Map<String, String>> getLocationByMac(final String mac, final int offset, final int count) {

        final List<Map<String, String>> result = Lists.newArrayList();
        // range takes a start and an end index, both inclusive, as Redis LRANGE does, so count
        // entries from offset end at offset + count - 1; e.g. 0 and 10 return up to ten entries,
        // newest first.
        final List<String> keys = getLocationHistory(mac.toUpperCase()).range(offset, offset + count - 1);
        for (final String key : keys) {

            final String locHashKey = KeyUtils.locationIdForHash(mac.toUpperCase() + ":" + key);

            if (locHashKey != null) {
                final BoundHashOperations<String, String, String> hashOps = template.boundHashOps(locHashKey);
                result.add(removeAnonymizedFields(hashOps.entries()));
            } else
                LOG.info("Lock key is null : ");
        }
        return result;
    }

    /**
     * This method returns the latest location details of all the
     * existing stations located on the given floor.
     *
     */
    public List<Map<String, String>> getAllMacsForFloor(final String floorId) {

        final List<String> displayFields = Arrays.asList("mac");

        List<Map<String, String>> resultList = Lists.newArrayList();

        // Redis SORT over the hashed-MAC set: BY reads the modTime field of each member's h_mac
        // hash to order members newest first. Each GET pattern adds one value per member, so with
        // only 'mac' every bulk has one element.
        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.hashedMacSet()).by("h_mac:*->modTime")
                                      .order(SortParameters.Order.DESC);
        for (final String field : displayFields) {
            s = s.get("h_mac:*->" + field);
        }

        // The mapper pairs bulk values with displayFields in order, so it needs as many values in
        // each bulk as there are GET patterns.
        final BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {
            @Override
            public Map<String, String> mapBulk(final List<String> bulk) {
                final Map<String, String> map = new LinkedHashMap<>();
                final Iterator<String> iterator = bulk.iterator();
                for (final String field : displayFields) {
                    map.put(field, iterator.next());
                }
                return map;
            }
        };
        final List<Map<String, String>> macList = template.sort(s.build(), hm);

        /* 2. Trim this list based on floor id */
        for (final Iterator<Map<String, String>> it = macList.iterator(); it.hasNext();) {
            final Map<String, String> map = it.next();
            if (!Strings.isNullOrEmpty(map.get("mac"))) {
                // Each MAC's latest location is loaded separately, which costs one history read
                // and one hash read per MAC in the set.
                final List<Map<String, String>> resultsList = getLocationByMac(map.get("mac"));
                Map<String, String> result = Maps.newConcurrentMap();
                if (resultsList != null && !resultsList.isEmpty()) {
                    result = resultsList.get(0);
                }

                // only locations carrying a matching floor id are kept
                if (result.containsKey("floor_id")) {
                    final String floorIdInLoc = result.get("floor_id");
                    // The floor match ignores case, and the results keep the modTime order of the
                    // sort.
                    if (!Strings.isNullOrEmpty(floorIdInLoc) && floorIdInLoc.equalsIgnoreCase(floorId)) {
                        resultList.add(result);
                    }

                }
            }
        }

        return resultList;
    }

    public List<Map<String, String>> getLatestAndOldestLocationByMac(final String mac) {

        final List<String> displayFields = Arrays.asList("timestamp");

        // Sorts the MAC's history timestamps by the timestamp field of each locId hash. The
        // pattern spells out the hash key, so it has to agree with what KeyUtils.locationIdForHash
        // builds for the same MAC and timestamp.
        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.locationHistoryForMacId(mac.toUpperCase()))
                                      .by("locId:" + mac.toUpperCase() + ":*->" + "timestamp").order(SortParameters.Order.DESC);
        for (final String field : displayFields) {
            s = s.get("locId:" + mac.toUpperCase() + ":*->" + field);
        }

        final BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {
            @Override
            public Map<String, String> mapBulk(final List<String> bulk) {
                final Map<String, String> map = new LinkedHashMap<>();
                final Iterator<String> iterator = bulk.iterator();
                for (final String field : displayFields) {
                    map.put(field, iterator.next());
                }
                return map;
            }
        };
        // higher to lower
        final List<Map<String, String>> timeStampList = template.sort(s.build(), hm);
        final List<Map<String, String>> result = Lists.newArrayList();
        // With a single history entry, the first and last elements are the same map, so the result
        // still has two entries and the dwell time comes out as zero. An empty history gives an
        // empty list.
        if (timeStampList.size() > 0) {
            // latest TS
            result.add(timeStampList.get(0));

            // oldest TS
            result.add(timeStampList.get(timeStampList.size() - 1));
        }
        return result;
    }

    /**
     * Builds a histogram of dwell time, the span between a MAC's oldest and newest location, for
     * every MAC in the hashed-MAC set. It is returned as one map from bucket label to count.
     */
    List<Map<String, String>> getAllMacsGroupedByDwellTime() {

        final List<String> displayFields = Arrays.asList("mac");

        final List<Map<String, String>> resultList = Lists.newArrayList();

        final List<Long> dwellTimeList = Lists.newArrayList();

        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.hashedMacSet()).by("h_mac:*->modTime")
                                      .order(SortParameters.Order.DESC);
        for (final String field : displayFields) {
            s = s.get("h_mac:*->" + field);
        }

        final BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {
            @Override
            public Map<String, String> mapBulk(final List<String> bulk) {
                final Map<String, String> map = new LinkedHashMap<>();
                final Iterator<String> iterator = bulk.iterator();
                for (final String field : displayFields) {
                    map.put(field, iterator.next());
                }
                return map;
            }
        };

        // list of maps of macs
        final List<Map<String, String>> macList = template.sort(s.build(), hm);
        // Counts MACs without history for the debug message. count++ runs whenever that branch is
        // reached, because the message argument is built before the call.
        int count = 0;

        /* 2. Find dwell time for each mac */
        for (final Iterator<Map<String, String>> it = macList.iterator(); it.hasNext();) {
            final Map<String, String> map = it.next();
            if (!Strings.isNullOrEmpty(map.get("mac"))) {

                final String mac = map.get("mac");
                final List<Map<String, String>> result = getLatestAndOldestLocationByMac(mac);

                if (result.size() == 2) {
                    final Map<String, String> latestLocMap = result.get(0);
                    final Map<String, String> oldestLocMap = result.get(1);
                    if (!Strings.isNullOrEmpty(latestLocMap.get("timestamp"))
                          && !Strings.isNullOrEmpty(oldestLocMap.get("timestamp"))) {

                        final long latestLocTime = Long.parseLong(latestLocMap.get("timestamp"));
                        final long oldestLocTime = Long.parseLong(oldestLocMap.get("timestamp"));

                        // Timestamps are seconds, so dividing by 60 gives whole minutes,
                        // truncated. A latest of 1000 and an oldest of 100 give 900 / 60 = 15,
                        // which lands in the 15-30 bucket, while a span of 899 seconds gives 14
                        // and counts as <15.
                        final long dwellTime = (latestLocTime - oldestLocTime) / 60;
                        dwellTimeList.add(dwellTime);
                    }
                } else {
                    LOG.debug("No location history for: " + count++ + " -- " + mac);
                }
            }
        }
        // 3. Categorize the dwell time
        int lessThan15 = 0;
        int bkt15To30 = 0;
        int bkt30To45 = 0;
        int bkt45To60 = 0;
        int greaterThan60 = 0;

        for (final Long l : dwellTimeList) {
            final long time = l;
            // Buckets are half-open: 15 goes to 15-30 and exactly 60 goes to >60; a negative span
            // would count as <15.
            if (time < 15) {
                lessThan15++;
                continue;
            }
            if (time >= 15 && time < 30) {
                bkt15To30++;
                continue;
            }
            if (time >= 30 && time < 45) {
                bkt30To45++;
                continue;
            }
            if (time >= 45 && time < 60) {
                bkt45To60++;
                continue;
            }
            if (time >= 60) {
                greaterThan60++;
                continue;
            }
        }
        // The map is concurrent and unordered, so callers read buckets by label, not by position.
        Map<String, String> m = Maps.newConcurrentMap();
        m.put("<15", lessThan15 + "");
        m.put("15-30", bkt15To30 + "");
        m.put("30-45", bkt30To45 + "");
        m.put("45-60", bkt45To60 + "");
        m.put(">60", greaterThan60 + "");
        resultList.add(m);
        return resultList;
    }

    /**
     * Histograms the hour at which each MAC was first seen, its oldest history timestamp, into
     * four bands of the day.
     */
    List<Map<String, String>> getAllMacsGroupedByEntryTime() {

        final List<String> displayFields = Arrays.asList("mac");
        final List<Map<String, String>> resultList = Lists.newArrayList();

        final List<Long> entryTimeList = Lists.newArrayList();

        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.hashedMacSet()).by("h_mac:*->modTime")
                                      .order(SortParameters.Order.DESC);
        for (final String field : displayFields) {
            s = s.get("h_mac:*->" + field);
        }

        final BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {
            @Override
            public Map<String, String> mapBulk(final List<String> bulk) {
                final Map<String, String> map = new LinkedHashMap<>();
                final Iterator<String> iterator = bulk.iterator();
                for (final String field : displayFields) {
                    map.put(field, iterator.next());
                }
                return map;
            }
        };

        final List<Map<String, String>> macList = template.sort(s.build(), hm);

        /* 2. Find entry time for each mac */
        for (final Iterator<Map<String, String>> it = macList.iterator(); it.hasNext();) {
            final Map<String, String> map = it.next();
            if (!Strings.isNullOrEmpty(map.get("mac"))) {

                final String mac = map.get("mac");
                final List<Map<String, String>> result = getLatestAndOldestLocationByMac(mac);

                // Only the oldest timestamp is used, but the latest must also be non-empty for the
                // MAC to count.
                if (result.size() == 2) {
                    final Map<String, String> latestLocMap = result.get(0);
                    final Map<String, String> oldestLocMap = result.get(1);
                    if (!Strings.isNullOrEmpty(latestLocMap.get("timestamp"))
                          && !Strings.isNullOrEmpty(oldestLocMap.get("timestamp"))) {
                        final long oldestLocTime = Long.parseLong(oldestLocMap.get("timestamp"));
                        entryTimeList.add(oldestLocTime);
                    }
                }
            }
        }

        // 3. Categorize the entry time
        int lessThan6 = 0;
        int bkt6To12 = 0;
        int bkt12To18 = 0;
        int bkt18To23 = 0;

        for (final Long l : entryTimeList) {
            final long entryTime = l;
            // The timestamp is in seconds; DateFormat.format takes milliseconds and uses the JVM
            // default time zone, so the hour bucket depends on that zone.
            final String str = dateFormat.format(entryTime * 1000);
            // The hour is the text before the colon of HH:mm, from 0 to 23; for example, 07:45
            // gives 7, which lands in 6-12.
            final long entryHr = Long.parseLong(str.substring(0, str.indexOf(":")));
            if (entryHr < 6) {
                lessThan6++;
                continue;
            }
            if (entryHr >= 6 && entryHr < 12) {
                bkt6To12++;
                continue;
            }
            if (entryHr >= 12 && entryHr < 18) {
                bkt12To18++;
                continue;
            }
            // Every hour from 18 through 23 falls here, so hour 18 itself counts under '>18'.
            bkt18To23++;
        }

        final Map<String, String> map = Maps.newConcurrentMap();
        map.put("<6", lessThan6 + "");
        map.put("6-12", bkt6To12 + "");
        map.put("12-18", bkt12To18 + "");
        map.put(">18", bkt18To23 + "");
        resultList.add(map);

        return resultList;
    }

    /**
     * Answers from the in-memory macToFloorCache only, without Redis; the result is always one map
     * inside a list.
     */
    List<Map<String, Set<String>>> getMacListByFloor(final String floorId) {
        List<Map<String, Set<String>>> resultsList = Lists.newArrayList();
        final Map<String, Set<String>> resultMap = Maps.newConcurrentMap();

        // An unknown floor returns an empty map; containsValue scans every entry of the cache.
        if (floorId != null && !AleRedisManager.macToFloorCache.containsValue(floorId)) {
            resultsList.add(resultMap);
            return resultsList;
        }
        // A null floor groups every cached MAC under its floor id.
        if (floorId == null) {
            for (final String mac : AleRedisManager.macToFloorCache.keySet()) {
                final String flrId = AleRedisManager.macToFloorCache.get(mac);
                if (resultMap.containsKey(flrId)) {
                    final Set<String> macs = resultMap.get(flrId);
                    macs.add(mac);
                } else {
                    final Set<String> macs = new HashSet<>();
                    macs.add(mac);
                    resultMap.put(flrId, macs);
                }
            }
            resultsList.add(resultMap);
            return resultsList;
        }

        final Set<String> macs = new HashSet<>();
        // For a known floor, collects the MACs whose cached floor equals floorId exactly, case
        // included, unlike the case-insensitive match in getAllMacsForFloor.
        for (final String s : AleRedisManager.macToFloorCache.keySet()) {
            final String value = AleRedisManager.macToFloorCache.get(s);
            if (value.equals(floorId)) {
                macs.add(s); // list of mac for floor
            }
        }
        resultMap.put(floorId, macs);
        resultsList.add(resultMap);

        return resultsList;
    }
}
