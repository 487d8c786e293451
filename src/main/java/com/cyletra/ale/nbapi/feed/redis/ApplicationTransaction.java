/*
 * Stores application events in Redis and serves them back by id or a page at a time. doWrites
 * handles only add events. Each one puts the app id in the applications set, copies the event
 * fields into that id's appId hash, and records id to name in the manager's shared
 * applicationCache. execute runs the base-class transaction and adds the batch size to shared pass
 * or fail counters. getAllApplications rebuilds one page from the set and hashes with a single
 * Redis SORT.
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

import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.query.SortCriterion;
import org.springframework.data.redis.core.query.SortQueryBuilder;

public class ApplicationTransaction extends RedisTransaction {

    /**
     * Static counter shared by every instance; execute adds whole batch sizes to it.
     */
    static Counter DBOpsPassedCount = CENbMessageService.
        metricsRegistry.counter(MetricRegistry.name(ApplicationTransaction.class, "App-DB-ops-passed"));

    static Counter DBOpsFailedCount = CENbMessageService.
    metricsRegistry.counter(MetricRegistry.name(ApplicationTransaction.class, "App-DB-ops-failed"));

    private ImmutableList<CEEvent> eventList;

    private StringRedisTemplate template;

    /**
     * Creates an instance without an event list, e.g. to use the read APIs
     * @param mgrRef manager providing the Redis template
     */
    protected ApplicationTransaction(AleRedisManager mgrRef)
    {
        super(mgrRef,"application");
        this.template = mgrRef.getTemplate("application");
    }

    public ApplicationTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection)
    {
        super(mgrRef,"application");
        eventList = evtCollection;
        this.template = mgrRef.getTemplate("application");
    }

    /**
     * This constructor leaves eventList null, so execute skips its counters, the only use of
     * mgrRef here, until setEventList is called.
     */
    public ApplicationTransaction(StringRedisTemplate template)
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

        // Only SUCCESS and FAILED are counted, each by the full batch size, even when doWrites
        // skipped some events. Any other result returns "Unknown".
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

                String applicationName = event.getMap().get("app_name");
                String applicationID = event.getMap().get("app_id");

                // checkNotNull throws NullPointerException, which the catch below logs before
                // moving to the next event.
                Preconditions.checkNotNull(applicationName,"Application Name cannot be null");
                Preconditions.checkNotNull(applicationID,"Application ID cannot be null");

                int operation = event.getOperation();
                switch (operation) {
                    // Only operation 0 is stored. Updates and deletes are logged as unsupported,
                    // so nothing here ever removes an application.
                    case 0: /** CE Operation ADD/PUT **/
                        doWritesForAdd(event, applicationName, applicationID);
                        break;

                    default:
                        LOG.info("Storing events of topic '" + DBStoreType.application.name() + "' with operation " + operation + " is not supported ");

                }
            } catch (Throwable ex) {
                LOG.error("Error while processing application msg ", ex);
            }
        }



    }

    @Override
    protected void doReads() {

    }

    protected void doWritesForAdd(CEEvent event, String applicationName, String applicationID) {
        template.boundSetOps(KeyUtils.applications()).add(applicationID);
        // The hash key is built inline as appId: plus the id, the same prefix the SORT GET pattern
        // and getApplicationById read.
        putAllForHash("appId:" + applicationID, event.getMap(), false);
        // Filled only after both Redis writes have been issued for the event.
        AleRedisManager.applicationCache.put(applicationID,applicationName);

    }

    /**
     * Read all applications and give them to user
     * @param offset used for paginating this
     * @return one page of application field maps
     */
    List<Map<String,String>> getAllApplications(long offset) {
        // Fetches one page with LIMIT offset, RESULT_SIZE in descending order. No ALPHA flag is
        // set, so Redis compares the ids as numbers. Example: with RESULT_SIZE 50, offset 0
        // returns the 50 highest ids and offset 50 the next 50.
        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.applications()).limit(offset,CENbMessageService.RESULT_SIZE).order(SortParameters.Order.DESC);
        for(String field : MsgUtil.APPLICATION_FIELDS) {
            s = s.get("appId:*->" + field);
        }
        // Each id's GET values arrive in APPLICATION_FIELDS order, so the mapper pairs them one by
        // one.
        BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {

            @Override
            public Map<String, String> mapBulk(List<String> bulk) {
                Map<String, String> map = new LinkedHashMap<>();
                Iterator<String> iterator = bulk.iterator();
                for (String field: MsgUtil.APPLICATION_FIELDS) {
                    map.put(field,iterator.next());
                }
                return map;
            }
        };
        return template.sort(s.build(), hm);
    }

    public List<Map<String, String>> getApplicationById(String appId) {

        List<Map<String, String>> resultsList = Lists.newArrayList();
        Map<String, String> m = Maps.newConcurrentMap();
        // Reads the hash directly without checking the applications set. The list always holds
        // exactly one map, an empty one when entries returns null.
        BoundHashOperations<String, String, String> hashOps = template.boundHashOps("appId:" + appId);
        resultsList.add(hashOps.entries() == null ? m : hashOps.entries());
        return resultsList;

    }

}
