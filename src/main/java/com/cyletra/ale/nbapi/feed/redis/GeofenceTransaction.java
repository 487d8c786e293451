/*
 * Stores geofence events in Redis and reads them back as field maps. execute runs the superclass's
 * execute and then adds the batch's event count to the manager-wide and the class-wide passed or
 * failed counters. doWrites takes the geofence id from each event's map and chooses by operation
 * code: 0 and 1 write the event map into the hash gfId:<id> and add the id to the geofences set,
 * while 2 removes the id from that set and deletes its hash. getAllGeofences runs one Redis SORT
 * over the geofences set and uses GET patterns to pull every listed field out of each id's hash.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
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

public class GeofenceTransaction extends RedisTransaction {

    static final Logger LOG = LoggerFactory.getLogger(GeofenceTransaction.class);
    /**
     * Static, so every instance adds to the same two counters, registered under this class's name.
     */
    static Counter DBOpsPassedCount = CENbMessageService.metricsRegistry
            .counter(MetricRegistry.name(GeofenceTransaction.class, "Geofence-DB-ops-passed"));
    static Counter DBOpsFailedCount = CENbMessageService.metricsRegistry
            .counter(MetricRegistry.name(GeofenceTransaction.class, "Geofence-DB-ops-failed"));
    /**
     * Set by the list constructor or by setEventList and null otherwise; execute only counts when
     * it is set.
     */
    private ImmutableList<CEEvent> eventList;
    private StringRedisTemplate template;

    protected GeofenceTransaction(AleRedisManager mgrRef) {
        super(mgrRef, "geofence");
        template = mgrRef.getTemplate("geofence");
    }

    protected GeofenceTransaction(AleRedisManager mgrRef, String objectName) {
        super(mgrRef, objectName);
        template = mgrRef.getTemplate("geofence");
    }

    public GeofenceTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection) {
        super(mgrRef, "geofence");
        eventList = evtCollection;
        template = mgrRef.getTemplate("geofence");
    }

    /**
     * Only the template is set here; the manager reference and object name passed up are null.
     */
    public GeofenceTransaction(StringRedisTemplate template) {
        super(null, null);
        this.template = template;
    }

    @Override
    public String execute() {
        String result = super.execute();
        // The count added is the batch size, so a batch of 5 events adds 5 to both counters of the
        // matching outcome; any other result string changes no counter and returns "Unknown".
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
            default:
                return "Unknown";
        }
    }

    @Override
    protected void setEventList(ImmutableList<CEEvent> eventList) {
        this.eventList = eventList;
    }

    @Override
    protected void doWrites() {
        for (CEEvent event : eventList) {
            try {
                String gfId = event.getMap().get(KeyUtils.GEOFENCE_MSG_ID);
                // The IllegalArgumentException thrown for a missing id is caught below, so that
                // event is skipped and the loop goes on.
                Preconditions.checkArgument(gfId != null, "Geo fence Id cannot be null");
                int operation = event.getOperation();
                switch (operation) {
                    // Operations 0 and 1 both take the same write path.
                    case 0:
                    case 1:
                        doWritesForAdd(event, gfId);
                        break;
                    case 2:
                        doWritesForDelete(event, gfId);
                        break;
                    default:
                       LOG.info("Storing events of topic 'geofence' with operation " + operation + " is not supported ");
                }
            } catch (Throwable ex) {
                LOG.error("Error while processing geofence msg ", ex);
            }
        }
    }

    private void doWritesForDelete(CEEvent event, String gfId) {
        // Both the set entry and the hash go, so getAllGeofences no longer returns this id.
        template.boundSetOps(KeyUtils.geofences()).remove(gfId);
        template.delete(KeyUtils.geoFenceIdForHash(gfId));
    }

    protected void doWritesForAdd(CEEvent event, String gfId) {
        // The hash is written before the id is added to the set.
        putAllForHash(KeyUtils.geoFenceIdForHash(gfId), event.getMap(), false);
        template.boundSetOps(KeyUtils.geofences()).add(gfId);
    }

    @Override
    protected void doReads() {
    }

    /**
     * 
     * @return List<Map<String, String>> with the stored fields of every geofence
     */
    List<Map<String, String>> getAllGeofences() {
        // The set is not reordered; each GET pattern has its * replaced by a set member, so id 7
        // and field name read field name of hash gfId:7.
        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.geofences()).noSort();

        for (String field : MsgUtil.GEOFENCE_FIELDS) {
            // The hard-coded gfId prefix must match the keys that geoFenceIdForHash builds.
            s = s.get("gfId:*->" + field);
        }

        BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {

            @Override
            public Map<String, String> mapBulk(List<String> bulk) {
                Map<String, String> map = new LinkedHashMap<>();
                Iterator<String> iterator = bulk.iterator();
                // SORT returns one value per GET pattern in pattern order, so the values line up
                // with GEOFENCE_FIELDS; the LinkedHashMap keeps that field order, and a field
                // missing from the hash comes back as null.
                for (String field : MsgUtil.GEOFENCE_FIELDS) {
                    map.put(field, iterator.next());
                }
                return map;
            }
        };

        // Yields one map per member of the geofences set.
        return template.sort(s.build(), hm);
    }

}
