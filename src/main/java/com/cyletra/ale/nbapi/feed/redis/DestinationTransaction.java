/*
 * Stores destination records in Redis and reads them back. doWrites takes each event's
 * dest_ip.addr, writes the event's fields to the hash destId:<ip> and adds the IP to the
 * destination set. execute then adds the batch size to this class's counters and the manager's
 * totals. getAllDestinations pages through that set with the hash fields attached, and
 * getDestinationByIp returns one destination's hash.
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

public class DestinationTransaction extends RedisTransaction {

	static Counter DBOpsPassedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(DestinationTransaction.class, "Dest-DB-ops-passed"));
	static Counter DBOpsFailedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(DestinationTransaction.class, "Dest-DB-ops-failed"));

	private ImmutableList<CEEvent> eventList;
	private StringRedisTemplate template;

	
	/**
	 * Read-side constructor: eventList stays null, so execute counts nothing.
	 */
	protected DestinationTransaction(AleRedisManager mgrRef) {
		super(mgrRef, "destination");
		this.template = mgrRef.getTemplate("destination");
	}
	
	public DestinationTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection) {
		super(mgrRef, "destination");
		this.eventList = evtCollection;
		template = mgrRef.getTemplate("destination");
	}
	
	public DestinationTransaction(StringRedisTemplate template) {
		super(null, null);
		this.template = template;
	}
	
	
	
	@Override
	protected void setEventList(ImmutableList<CEEvent> eventList) {
		this.eventList=eventList;
	}

	@Override
	public String execute() {
		String result = super.execute();
		// Counters grow by the whole batch size on SUCCESS or FAILED; any other result becomes
		// "Unknown" and counts nothing.
		switch(result) {
		case SUCCESS:
			if(eventList!=null) {
				mgrRef.totalDBOpsPassedCount.inc(eventList.size());
				DBOpsPassedCount.inc(eventList.size());
			}
			return SUCCESS;
		case FAILED:
			if(eventList!=null) {
				mgrRef.totalDBOpsFailedCount.inc(eventList.size());
				DBOpsFailedCount.inc(eventList.size());
			}
			return FAILED;
		default:
			return "Unknown";
		}

	}
	
	@Override
	protected void doReads() {
	}
	
	@Override
	protected void doWrites(){

		for(CEEvent event:eventList) {
			try {

				String destinationIP = event.getMap().get("dest_ip.addr");
				// A missing IP throws here, and the catch below logs it so the loop moves on to
				// the next event.
				Preconditions.checkNotNull(destinationIP, "Destination IP cannot be null");
				int operation = event.getOperation();
				switch (operation) {
				// Operations 0 and 1 both store the full record; any other operation is logged and
				// skipped.
				case 0:
				case 1:
					doWritesForAdd(event, destinationIP);
					break;
				default:
					LOG.info("Storing events of topic 'station' with operation " + operation + " is not supported ");
				}
			}catch(Throwable ex) {
				LOG.error("Error while processing destination msg ",ex);
			}
		}
		

	}

	
	/**
	 * The key destId:<ip> is the form that the GET patterns in getAllDestinations expand to;
	 * adding to the set is idempotent, so a repeated IP stays a single member.
	 */
	protected void doWritesForAdd(CEEvent evt, String destinationIP) {
			//Create hashmap with all relevant information
			putAllForHash("destId:"+destinationIP, evt.getMap(), false);
			
			//Add to destination specific keyset
			template.boundSetOps(KeyUtils.destinations()).add(destinationIP);
	}
	
	
	
	
	List<Map<String,String>> getAllDestinations(long offset) {
		
		SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.destinations()).alphabetical(true).limit(offset,CENbMessageService.RESULT_SIZE).order(SortParameters.Order.DESC);
		for(String field: MsgUtil.DESTINATION_FIELDS) {
			s = s.get("destId:*->" + field);
		}
		
		BulkMapper<Map<String,String>, String> hm = new BulkMapper<Map<String,String>, String>() {
			public Map<String, String> mapBulk(List<String> bulk) { 
				Map<String,String> map = new LinkedHashMap<String,String>();
				Iterator<String> iterator = bulk.iterator();

				for (String field: MsgUtil.DESTINATION_FIELDS) {
					map.put(field, iterator.next());
				}
				return map;
			}
		};
		
		return template.sort(s.build(), hm);

	}
	
	public List<Map<String,String>> getDestinationByIp(String destIp) {
		List<Map<String,String>> resultsList = Lists.newArrayList();
		Map<String,String> m = Maps.newConcurrentMap();
		BoundHashOperations<String, String, String> hashOps = template.boundHashOps("destId:" + destIp);
		// The list always holds exactly one map; a null from entries() is replaced by an empty
		// map.
		resultsList.add(hashOps.entries() == null ?m : hashOps.entries()); 
        return resultsList;
	}

}
