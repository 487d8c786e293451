/*
 * Stores events of the "virtual_access_point" topic in Redis and reads them back. No stored state
 * is needed before writing, so execute goes straight to doWrites. doWrites validates each event
 * and then either adds the VAP to the BSSID index set, its own hash and its radio's set, or
 * deletes those entries. The query methods use Redis SORT with GET patterns over the index set or
 * one radio's set, returning each VAP's fields as an ordered map.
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
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.query.SortCriterion;
import org.springframework.data.redis.core.query.SortQueryBuilder;

public class VirtualAccessPointTransaction extends RedisTransaction  {
	
	private ImmutableList<CEEvent> eventList;
	private StringRedisTemplate template;
	final static Logger LOG = LoggerFactory.getLogger(VirtualAccessPointTransaction.class);

	/* Metrics */
	static Counter DBOpsPassedCount =
	        CENbMessageService.metricsRegistry.counter(MetricRegistry.name(VirtualAccessPointTransaction.class, "VAP-DB-ops-passed"));

	/**
	 * Counted per batch in execute, alongside the manager's totals.
	 */
	static Counter DBOpsFailedCount =
	        CENbMessageService.metricsRegistry.counter(MetricRegistry.name(VirtualAccessPointTransaction.class, "VAP-DB-ops-failed"));

	
	protected VirtualAccessPointTransaction(AleRedisManager mgrRef) {
		super(mgrRef,"virtual_access_point");
		this.template = mgrRef.getTemplate("virtual_access_point");
	}
	
	public VirtualAccessPointTransaction(AleRedisManager mgrRef,
			ImmutableList<CEEvent> evtCollection) {
		super(mgrRef,"virtual_access_point");
		this.eventList = evtCollection;
		this.template = mgrRef.getTemplate("virtual_access_point");
	}
	
	/**
	 * Topic and manager are null here, so only the query methods can run, because they use
	 * template alone.
	 */
	public VirtualAccessPointTransaction(StringRedisTemplate template) {
		super(null, null);
		this.template = template;
	}
	
	@Override
	protected void setEventList(ImmutableList<CEEvent> eventList) {
		this.eventList = eventList;

	}
	
	@Override
	public String execute() {
		// The counters grow by the batch size, however many events doWrites skipped.
		String result = super.execute();
		switch(result){
			case SUCCESS:
				if(eventList !=  null  ){
					mgrRef.totalDBOpsPassedCount.inc(eventList.size());
					DBOpsPassedCount.inc(eventList.size());
				}
				return SUCCESS;
			case FAILED:
				if(eventList !=  null ){
					mgrRef.totalDBOpsFailedCount.inc(eventList.size());
					DBOpsFailedCount.inc(eventList.size());
				}
				return FAILED;
		}
		return "Unknown";
	}

	/**
	 * The writes depend on no stored values, so nothing is read first.
	 */
	@Override
	protected void doReads() {
	
	}

	@Override
	protected void doWrites() {
		
		// A failure in one event, including a failed check below, is logged and the next event is
		// still processed.
		for (CEEvent event : eventList) {
			try{
				String vapBssid = event.getMap().get("bssid.addr");
				String vapSSID = event.getMap().get("ssid");
				String RadioBssid = event.getMap().get("radio_bssid.addr");
				
				// Validation reads the map's "op" field, while dispatch below uses
				// event.getOperation(). With a BSSID present, the only case that throws is op 0
				// with no SSID; an unparsable op becomes -1 and passes, and a null BSSID skips the
				// checks.
				if (vapBssid != null) {
					if (getOperation(event.getMap()) == 0) {
						Preconditions.checkArgument(vapSSID != null,
								"ssid cannot be null + for "
										+ "virtual_access_point" + " with bssid " + vapBssid);
					} else if (vapSSID != null) {
						Preconditions.checkArgument(vapBssid != null,
								"bssid cannot be null for "
										+ "virtual_access_point" + " with ssid " + vapSSID);
					} else if (getOperation(event.getMap()) == 0) 
							Preconditions.checkArgument(vapSSID != null,
								"ssid cannot be null for "
										+ "virtual_access_point");
				}
			
				
				int operation = event.getOperation();
				// Operations 0 and 1 are both stored as an add, 2 as a delete, and any other value
				// is only logged.
				switch (operation) {
					case 0:
					case 1:
						doWritesForAdd(event, vapBssid, vapSSID , RadioBssid);
						break;
					case 2:
						doWritesForDelete(event, vapBssid, vapSSID,RadioBssid);
						break;
					default:
						LOG.info("Storing events of topic 'virtual_access_point' with operation "+operation+" is not supported ");
				}
			
			}catch(Throwable ex){
				LOG.error("Error while processing virtual_access_point msg ",ex);
			}
		}
	}
	
	protected void doWritesForAdd(CEEvent event, String vapBssid,
			String vapSSID,String RadioBssid) {

		template.boundSetOps(KeyUtils.vaps()).add(vapBssid);

		// An empty or absent SSID is removed from the event's own map, so putAll leaves any ssid
		// field already stored in the hash in place.
		if (Strings.isNullOrEmpty(vapSSID)){
			 event.getMap().remove("ssid");
		}

		// persist is false, so any expiry already set on the VAP hash is kept.
		putAllForHash(KeyUtils.vapBssidForHash(vapBssid), event.getMap(), false);
		// A null radio BSSID gives the key "vaps4radio:", which getVAPsForRadioIDHash reads for it.
		template.opsForSet().add("vaps4radio:"+(RadioBssid != null ? RadioBssid : ""), vapBssid);

	}

	protected void doWritesForDelete(CEEvent event, String vapBssid,
			String vapSSID,String RadioBssid) {
		// Delete uses this event's radio BSSID, so only that radio's set loses the VAP.
		template.boundSetOps(KeyUtils.vaps()).remove(vapBssid);
		template.delete(KeyUtils.vapBssidForHash(vapBssid));
		template.opsForSet().remove("vaps4radio:"+(RadioBssid != null ? RadioBssid : ""), vapBssid);

	}
	
	/**
	 * Called with the SSID the REST filter gives: the first stored VAP of that SSID, or an empty
	 * map.
	 */
	Map<String, String> getVAPBySsid(String ssid){
		
		Map<String, String> m =Maps.newConcurrentMap();
		// Scans every stored VAP, so the cost grows with the number of VAPs.
		for (Map<String, String> vap : getAllVirtAccessPoints()) {
			if (ssid.equals(vap.get("ssid"))) {
				return vap;
			}
		}
		return m;
		
	}
	
	List<Map<String, String>> getAllVirtAccessPoints() {
        // noSort keeps the order in which Redis returns the set; each GET reads one field from the
        // hash named by substituting the BSSID for *.
        SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.vaps()).noSort();

        for (String field : MsgUtil.VIRT_ACCESS_POINT_FIELDS) {
            s = s.get("vapId:*->" + field);
        }
        // transform the bulk result returned as list of objects into a map
        BulkMapper<Map<String, String>, String> hm = (List<String> bulk) -> {
            Map<String, String> map = new LinkedHashMap<>();
            Iterator<String> iterator = bulk.iterator();
            for (String field : MsgUtil.VIRT_ACCESS_POINT_FIELDS) {
                map.put(field, iterator.next());
            }
            return map;
        };

        return template.sort(s.build(), hm);
    }
	
	List<Map<String, String>> getVAPsForRadioIDHash(String key) {
        String keyString = "vaps4radio:"+(key != null ? key : "");
        // Unlike getAllVirtAccessPoints, the BSSIDs are sorted alphabetically in descending order,
        // with no limit on the count.
        SortCriterion<String> s = SortQueryBuilder.sort(keyString).alphabetical(true).order(SortParameters.Order.DESC);
        
        for (String field : MsgUtil.VIRT_ACCESS_POINT_FIELDS) {
            s = s.get("vapId:*->" + field);
        }
        // transform the bulk result returned as list of objects into a map
        BulkMapper<Map<String, String>, String> hm = (List<String> bulk) -> {
            Map<String, String> map = new LinkedHashMap<>();
            Iterator<String> iterator = bulk.iterator();
            for (String field : MsgUtil.VIRT_ACCESS_POINT_FIELDS) {
                map.put(field, iterator.next());
            }
            return map;
        };

        return template.sort(s.build(), hm);
    }

    /**
     * Parses the map's "op" field; a missing or non-numeric value is logged and gives -1, which
     * fails no check in doWrites.
     */
    private int getOperation(Map<String, String> map) {
        String operation = map.get("op");
        int val = -1;
        try{
             val = Integer.parseInt(operation);
        }catch(Exception e){
        	LOG.error("Unsupported operation {}",operation);
        	e.printStackTrace();
        }
        return val;
    }

}
