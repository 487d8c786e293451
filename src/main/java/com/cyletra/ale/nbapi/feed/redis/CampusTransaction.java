/*
 * Stores campus events in Redis. doWrites skips events without campus_id. Add events become a
 * campus hash plus membership in the campuses set. Delete events remove the set member, the hash,
 * and the campus's set of building ids that BuildingTransaction writes. execute adds the batch
 * size to pass or fail counters. getAllCampuses rebuilds campuses from the set and hashes with one
 * Redis SORT, and getCampusByName searches that result.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.query.SortCriterion;
import org.springframework.data.redis.core.query.SortQueryBuilder;

public class CampusTransaction extends RedisTransaction {
    static final Logger LOG = LoggerFactory.getLogger(CampusTransaction.class);

    /**
     * Static counter shared by every instance; execute adds whole batch sizes to it.
     */
    static Counter DBOpsPassedCount = CENbMessageService.
        metricsRegistry.counter(MetricRegistry.name(CampusTransaction.class, "Campus-DB-ops-passed"));

    static Counter DBOpsFailedCount = CENbMessageService.
        metricsRegistry.counter(MetricRegistry.name(CampusTransaction.class, "Campus-DB-ops-failed"));

    private ImmutableList<CEEvent> eventList;

    private StringRedisTemplate template;

    /**
     * Creates an instance without an event list, e.g. to use the read APIs
     * @param mgrRef manager providing the Redis template
     */
    protected CampusTransaction(AleRedisManager mgrRef)
    {
        super(mgrRef,"campus");
        this.template = mgrRef.getTemplate("campus");
    }

    public CampusTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection)
    {
        super(mgrRef,"campus");
        eventList = evtCollection;
        this.template = mgrRef.getTemplate("campus");
    }

    /**
     * Leaves eventList null, so setEventList must be called before doWrites iterates the events.
     * Until then execute skips its counters.
     */
    public CampusTransaction(StringRedisTemplate template)
    {
        super(null,null);
        this.template = template;
    }

    @Override
    protected void setEventList(ImmutableList<CEEvent> eventList) {
        this.eventList = eventList;

    }



    @Override
    protected void doWrites() {
        for (CEEvent event : eventList) {
            try {
                String campusId = event.getMap().get("campus_id");

                // Without campus_id there is no key, so the event is logged and skipped.
                if (campusId == null) {
                    LOG.error("campus_id is null. Ignored.");
                    continue;
                }

                if (event.getMap().get("campus_name") == null) {
                    LOG.error("Campus Name is null. Using Campus Id instead");
                }

                // doWritesForAdd receives campusName but does not use it, so the fallback only
                // shows in the log above.
                String campusName = event.getMap().get("campus_name") == null ? campusId :
                    event.getMap().get("campus_name");

                int operation = event.getOperation();
                switch (operation) {
                    // Only add (0) and delete (2) are stored. Updates fall to the default case and
                    // are only logged.
                    case 0:
                        doWritesForAdd(event, campusId, campusName);
                        break;
                    case 2: /* DELETE/REMOVE */
                        doWritesForDelete(event, campusId);
                        break;

                    default:
                        LOG.info("Storing events of topic '" + DBStoreType.campus.name() + "' with operation " + operation + " is not supported ");

                }

            } catch (Throwable ex) {
                LOG.error("Error while processing station msg ", ex);
            }
        }

    }

    /**
     * Dropping the campus's building-id set leaves the building hashes and the global buildings
     * set untouched, so getAllBuildings still lists those buildings.
     */
    protected void doWritesForDelete(CEEvent event, String campusId) {
        template.boundSetOps(KeyUtils.campuses()).remove(campusId);
        template.delete(KeyUtils.campusIdForHash(campusId));
        template.delete(KeyUtils.campusIdBldgHash(campusId));

    }

    protected void doWritesForAdd(CEEvent event, String campusId, String campusName) {
        // getAllCampuses only finds hashes whose id is in the campuses set.
        putAllForHash(KeyUtils.campusIdForHash(campusId), event.getMap(), false);
        template.boundSetOps(KeyUtils.campuses()).add(campusId);

    }

    @Override
    protected void doReads() {

    }

    @Override
    public String execute() {
        // Only SUCCESS and FAILED are counted, each by the full batch size. Other results return
        // "Unknown" uncounted.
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

    List<Map<String,String>> getAllCampuses()
    {

        // SORT campuses BY nosort with GET campus_id:*->field per CAMPUS_FIELDS entry. Campus
        // hashes are only found if keyed campus_id: followed by the id, and fields missing from a
        // hash come back as null.
        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.campuses()).noSort();
        for(String field : MsgUtil.CAMPUS_FIELDS) {
            s = s.get("campus_id:*->" + field);
        }
        // Walking CAMPUS_FIELDS in GET order pairs each value with its field. Example: two
        // campuses and five fields give ten values and two maps.
        BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {

            @Override
            public Map<String, String> mapBulk(List<String> bulk) {
                Map<String, String> map = new LinkedHashMap<>();
                Iterator<String> iterator = bulk.iterator();
                for (String field: MsgUtil.CAMPUS_FIELDS) {
                    map.put(field,iterator.next());
                }
                return map;
            }
        };
        return template.sort(s.build(), hm);


    }

    /**
     * Exact, case-sensitive match. A campus stored without a name never matches, and a null
     * argument throws NullPointerException.
     */
    public Map<String,String> getCampusByName(String cmpName) {
        // The first stored campus of that name; null when there is none.
        for (Map<String, String> campus : getAllCampuses()) {
            if (cmpName.equals(campus.get("campus_name"))) {
                return campus;
            }
        }
        return null;
    }

}
