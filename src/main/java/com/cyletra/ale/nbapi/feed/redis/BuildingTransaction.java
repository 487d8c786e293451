/*
 * Stores building events in Redis and links each building to its campus. doWrites skips events
 * without building_id. Add events need campus_id and write the building hash, the buildings set
 * and that campus's set of building ids. Delete events remove all of these plus the building's
 * floor key. doReads fills a missing campus_id on delete events from the stored hash, so the
 * delete can also clear the campus link. execute adds batch sizes to pass or fail counters, and
 * getAllBuildings rebuilds buildings from the set and hashes with one Redis SORT.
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

public class BuildingTransaction extends RedisTransaction {
    static final Logger LOG = LoggerFactory.getLogger(BuildingTransaction.class);
    /**
     * Static counter shared by every instance; execute adds whole batch sizes to it.
     */
    static Counter DBOpsPassedCount = CENbMessageService.
        metricsRegistry.counter(MetricRegistry.name(BuildingTransaction.class, "Bldg-DB-ops-passed"));

    static Counter DBOpsFailedCount = CENbMessageService.
        metricsRegistry.counter(MetricRegistry.name(BuildingTransaction.class, "Bldg-DB-ops-failed"));

    private ImmutableList<CEEvent> eventList;

    private StringRedisTemplate template;

    /**
     * Creates an instance without an event list, e.g. to use the read APIs
     * @param mgrRef manager providing the Redis template
     */
    protected BuildingTransaction(AleRedisManager mgrRef)
    {
        super(mgrRef,"building");
        this.template = mgrRef.getTemplate("building");
    }

    public BuildingTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection)
    {
        super(mgrRef,"building");
        eventList = evtCollection;
        this.template = mgrRef.getTemplate("building");
    }

    /**
     * Leaves eventList null, so setEventList must be called before doReads or doWrites iterate the
     * events. Until then execute skips its counters.
     */
    public BuildingTransaction(StringRedisTemplate template)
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
        // Only SUCCESS and FAILED are counted, each by the full batch size. Any other result
        // returns "Unknown" uncounted.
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



    @Override
    protected void doWrites() {
        for (CEEvent event : eventList) {
            try {
                String buildingId = event.getMap().get("building_id");

                // Without building_id there is no key, so the event is skipped before any write.
                if (buildingId == null) {
                    LOG.error("building_id is null. Ignored.");
                    continue;
                }

                if (event.getMap().get("building_name") == null) {
                    LOG.error("Building Name is null. Using Building Id instead");
                }

                // Beyond this fallback, the name only appears in the add branch's log text.
                String buildingName = event.getMap().get("building_name") == null ? buildingId :
                    event.getMap().get("building_name");

                String myCampusId =  event.getMap().get("campus_id");


                int operation = event.getOperation();
                switch (operation) {
                    // Inside the switch, continue moves to the next event. Operation 1 (update)
                    // has no case and falls to the default log.
                    case 0:
                        if (myCampusId == null) {
                            LOG.error("campus_id for building " + buildingName + " is null. Ignored.");
                            continue;
                        }

                        doWritesForAdd(event, buildingId, buildingName, myCampusId);
                        break;
                    case 2: /* DELETE/REMOVE */
                        // campus_id is still null here if neither the event nor the stored hash
                        // had one. doWritesForDelete then leaves the campus's set alone.
                        doWritesForDelete(event, buildingId, myCampusId);
                        break;

                    default:
                        LOG.info("Storing events of topic '" + DBStoreType.building.name() + "' with operation " + operation + " is not supported ");
                }
            } catch (Throwable ex) {
                LOG.error("Error while processing station msg ", ex);
            }
        }


    }

    private void doWritesForDelete(CEEvent event, String buildingId, String myCampusId) {

        // Removes the id from the set, its campus's set, its hash, and its floor key. Deleting
        // keys that do not exist has no effect.
        template.boundSetOps(KeyUtils.buildings()).remove(buildingId);
        if (myCampusId != null) {
            template.boundSetOps(KeyUtils.campusIdBldgHash(myCampusId)).remove(buildingId);
        }
        template.delete(KeyUtils.buildingIdForHash(buildingId));
        template.delete(KeyUtils.buildingIdFloorHash(buildingId));
    }

    protected void doWritesForAdd(CEEvent event, String buildingId, String buildingName, String myCampusId) {
        putAllForHash(KeyUtils.buildingIdForHash(buildingId), event.getMap(), false);
        template.boundSetOps(KeyUtils.buildings()).add(buildingId);
        // Per-campus set of building ids. CampusTransaction deletes this whole key when that
        // campus is deleted.
        template.boundSetOps(KeyUtils.campusIdBldgHash(myCampusId)).add(buildingId);
        LOG.debug("*** Updated Campus to Building mapping for building " + buildingId + " campus " + myCampusId);
    }

    /**
     * A deleted building takes the campus id stored with it, as a delete may carry the id alone.
     */
    @Override
    protected void doReads() {
        for (CEEvent event : eventList) {
            String buildingId = event.getMap().get("building_id");
            // Only delete events lacking campus_id are changed. The event map is updated in place,
            // so any later pass over the same events, such as doWrites, sees the stored campus_id.
            if (buildingId != null && event.getOperation() == 2 && event.getMap().get("campus_id") == null) {
                event.getMap().put("campus_id", getFieldValFromHash(KeyUtils.buildingIdForHash(buildingId), "campus_id"));
            }
        }
    }

    /**
     * Exact, case-sensitive match on building_name over every stored building. A null argument
     * throws NullPointerException.
     */
    Map<String, String> getBuildingByName(String bldgName) {
        // The first stored building of that name; null when there is none.
        for (Map<String, String> building : getAllBuildings()) {
            if (bldgName.equals(building.get("building_name"))) {
                return building;
            }
        }
        return null;
    }


    List<Map<String,String>> getAllBuildings() {
        // SORT buildings BY nosort with GET building_id:*->field per BUILDING_FIELDS entry.
        // Building hashes are only found if keyed building_id: followed by the id, and results
        // follow the set's own order.
        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.buildings()).noSort();
        for(String field : MsgUtil.BUILDING_FIELDS) {
            s = s.get("building_id:*->" + field);
        }
        // Values arrive per building in GET order. Example: three fields and four buildings give
        // twelve values and four maps.
        BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {

            @Override
            public Map<String, String> mapBulk(List<String> bulk) {
                Map<String, String> map = new LinkedHashMap<>();
                Iterator<String> iterator = bulk.iterator();
                for (String field: MsgUtil.BUILDING_FIELDS) {
                    map.put(field,iterator.next());
                }
                return map;
            }
        };
        return template.sort(s.build(), hm);
    }
}
