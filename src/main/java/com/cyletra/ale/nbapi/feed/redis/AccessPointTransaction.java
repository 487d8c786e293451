/*
 * Stores access-point events in Redis and reads them back for queries. execute runs the base-class
 * transaction, then adds the batch size to shared pass or fail counters according to the result
 * string. doWrites keys each access point by its ethernet MAC. Add and update events put the MAC
 * in the aps set and copy every event field into that MAC's hash; delete events remove both. The
 * read methods rebuild access points from that set and the per-MAC hashes, so writes and reads
 * must agree on the KeyUtils key scheme.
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

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.query.SortCriterion;
import org.springframework.data.redis.core.query.SortQueryBuilder;

public class AccessPointTransaction extends RedisTransaction {
    static final Logger LOG = LoggerFactory.getLogger(AccessPointTransaction.class);

    /**
     * Static, so every instance adds to one counter named after this class plus the suffix. It
     * counts events per batch, not Redis commands.
     */
    static Counter DBOpsPassedCount = CENbMessageService.
        metricsRegistry.counter(MetricRegistry.name(AccessPointTransaction.class, "AP-DB-ops-passed"));

    static Counter DBOpsFailedCount = CENbMessageService.
        metricsRegistry.counter(MetricRegistry.name(AccessPointTransaction.class, "AP-DB-ops-failed"));

    private ImmutableList<CEEvent> eventList;

    private StringRedisTemplate template;

    /**
     * Creates an instance without an event list, e.g. to use the read APIs
     * @param mgrRef manager providing the Redis template
     */
    protected AccessPointTransaction(AleRedisManager mgrRef)
    {
        super(mgrRef,"access_point");
        this.template = mgrRef.getTemplate("access_point");
    }

    public AccessPointTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection)
    {
        super(mgrRef,"access_point");
        eventList = evtCollection;
        this.template = mgrRef.getTemplate("access_point");
    }

    /**
     * This constructor leaves eventList null. Unless setEventList is called, execute skips the
     * counters, which are the only place in this class that reads mgrRef.
     */
    public AccessPointTransaction(StringRedisTemplate template)
    {
        super(null,null);
        this.template = template;

    }

    @Override
    protected void setEventList(ImmutableList<CEEvent> eventList) {
        this.eventList = eventList;
    }

    @Override
    public String execute() {

        // Only SUCCESS and FAILED update the counters; any other result returns "Unknown" and
        // counts nothing. The whole batch size is added, so events that doWrites skipped after a
        // caught exception still count under the batch result. Example: if one event in a batch of
        // 5 lacks a MAC and the run reports SUCCESS, 5 is still added to both passed counters.
        String result = super.execute();
        switch (result) {
            case SUCCESS:
                if (eventList != null) {
                    mgrRef.totalDBOpsPassedCount.inc(eventList.size());
                    DBOpsPassedCount.inc(eventList.size());
                }
                return SUCCESS;
            case FAILED:
                if (eventList != null) {
                    mgrRef.totalDBOpsFailedCount.inc(eventList.size());
                    DBOpsFailedCount.inc(eventList.size());
                }
                return FAILED;
        }

        return "Unknown";

    }


    /**
     * An access Point DB entry is created for every event processed,
     * keyed by the AP ethernet MAC
     */
    @Override
    protected void doWrites()
    {
        // Each event has its own try, so a bad event is logged and skipped while the rest of the
        // batch is still written.
        for (CEEvent event : eventList) {
            try {
                String ap_eth_mac = event.getMap().get("ap_eth_mac.addr");
                String apName = event.getMap().get("ap_name");
                // Both branches require ap_eth_mac.addr, and a missing MAC throws
                // IllegalArgumentException, which the catch below logs. Whether ap_name is present
                // only changes the message.
                if (apName != null) {
                    Preconditions.checkArgument(ap_eth_mac != null, "apName cannot be null. This is the case for AP " + apName);
                }
                else {
                    Preconditions.checkArgument(ap_eth_mac != null, "apName cannot be null. This is the case for an AP. ap_name is empty. We might be a processign a delete AP event.");
                }

                int operation = event.getOperation();
                switch (operation) {

                    // Operation 0 falls through to 1, so add and update share one path that
                    // rewrites the stored fields.
                    case 0: /** CE Operation ADD/PUT **/
                        /** CE Operation UPDATE/MODIFY */
                    case 1:
                        doWritesForAdd(event, ap_eth_mac, apName);
                        break;

                    case 2: /* DELETE/REMOVE */
                        doWritesForDelete(event, ap_eth_mac, apName);
                        break;

                    default:
                        LOG.info("Storing events of topic '" + DBStoreType.access_point.name() + "' with operation " + operation + " is not supported ");
                }
            } catch (Throwable ex) {
                LOG.error("Error while processing accessPoint msg ", ex);
            }
        }
    }

    protected void doWritesForAdd(CEEvent event, String ap_eth_mac, String apName) {

        // getAllAccessPoints only finds hashes whose MAC is a member of this set.
        template.boundSetOps(KeyUtils.aps()).add(ap_eth_mac);
        putAllForHash(KeyUtils.apIdForHash(ap_eth_mac), event.getMap(), false);

    }

    @Override
    protected void doReads() {

    }

    /**
     * Redis ignores removing or deleting keys that do not exist, so deleting an unknown MAC
     * changes nothing.
     */
    protected void doWritesForDelete(CEEvent event, String ap_eth_mac, String apName) {
        template.boundSetOps(KeyUtils.aps()).remove(ap_eth_mac);
        template.delete(KeyUtils.apIdForHash(ap_eth_mac));

    }


    /**
     * Always returns a one-element list. It holds the first stored access point whose ap_name
     * matches ignoring case, for example "Lobby-1" against a stored "lobby-1". It holds an empty
     * map when the name is null or empty, nothing is stored, or nothing matches. Every access
     * point is loaded for the search.
     */
    List<Map<String,String>> getAccessPointByName(String apName)
    {
        List<Map<String,String>>  resultsList = Lists.newArrayList();
        Map<String,String> m = Maps.newHashMap();
        if (apName == null || apName.length() == 0) {
            LOG.info("*** No AccessPoint found. ApName is null or empty");
            resultsList.add(m);
            return resultsList;
        }

        List<Map<String, String>> results = getAllAccessPoints();
        if (results == null || results.isEmpty()) {
            LOG.info("*** No AccessPoint found in DB");
            resultsList.add(m);
            return resultsList;
        }

        for (Map<String,String> apMap : results) {
            for (String key: apMap.keySet()) {
                // A field missing from a hash comes back as null, and equalsIgnoreCase treats null
                // as no match.
                if (key.equals("ap_name"))   {
                    if (apName.equalsIgnoreCase(apMap.get(key))) {
                        resultsList.add(apMap);
                        return resultsList;
                    }
                }
            }
        }

        if (resultsList.isEmpty()) {
            LOG.info("*** No AccessPoint found in DB for AP :" + apName);
            resultsList.add(m);
            return resultsList;
        }

        return resultsList;
    }

    /**
     * Reads the MAC's hash directly without checking the aps set. The list always holds one map,
     * which is empty for a null MAC.
     */
    List<Map<String, String>> getAccessPointByMac(String thisMac) {
        List<Map<String,String>>  resultsList = Lists.newArrayList();
        Map<String,String> m = Maps.newHashMap();
        if (thisMac == null) {
            LOG.info("No AP found. MAC is null");
            resultsList.add(m);
            return resultsList;
        }


        BoundHashOperations<String ,String,String> stOps = template.boundHashOps(KeyUtils.apIdForHash(thisMac));
        resultsList.add(stOps.entries());
        return resultsList;

    }

    List<Map<String,String>> getAllAccessPoints() {

        // Builds SORT aps BY nosort with one GET apId:*->field per ACCESS_POINT_FIELDS entry.
        // Redis puts each set member in place of the asterisk, so hashes are only found if keyed
        // apId: followed by the MAC. Results come back in the set's own order.
        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.aps()).noSort();
        for(String field : MsgUtil.ACCESS_POINT_FIELDS) {
            s = s.get("apId:*->" + field);
        }
        // The template gives the mapper one chunk per MAC, with values in GET order. Walking the
        // same field list keeps names and values aligned. Example: two fields and two MACs give
        // four values and two two-entry maps.
        BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {

            @Override
            public Map<String, String> mapBulk(List<String> bulk) {
                Map<String, String> map = new LinkedHashMap<>();
                Iterator<String> iterator = bulk.iterator();
                for (String field: MsgUtil.ACCESS_POINT_FIELDS) {
                    map.put(field,iterator.next());
                }
                return map;
            }
        };
        return template.sort(s.build(), hm);
    }

    /**
     * Counts by loading every access point with all its fields, not by reading the set size.
     */
    int getAPCount() {
        return getAllAccessPoints().size();

    }



}
