/*
 * Stores floor records in Redis and lists them. For an add (operation 0), doReads stamps the event
 * with a numeric global:floorId and caches it in the manager. doWrites then stores the event's
 * fields in the floor hash and adds the floor id to the set of all floors and to its building's
 * set. A delete (operation 2) takes its building id from the stored hash when the event lacks one,
 * then removes the id from those sets and deletes the hash. execute adds the batch size to this
 * class's counters and the manager's totals, while getAllFloors, getFloorByName and getFloorById
 * read stored floors back.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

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
import org.springframework.data.redis.support.atomic.RedisAtomicLong;

public class FloorTransaction extends RedisTransaction {

	static final Logger LOG = LoggerFactory.getLogger(FloorTransaction.class);
	static Counter DBOpsPassedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(FloorTransaction.class, "Floor-DB-ops-passed"));
	static Counter DBOpsFailedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(FloorTransaction.class, "Floor-DB-ops-failed"));

	/**
	 * This string is both the counter's Redis key and the field name under which each floor hash
	 * keeps its global id.
	 */
	private static final String GLOBAL_FLOOR_ID = "global:floorId";

	private ImmutableList<CEEvent> eventList;
	private StringRedisTemplate template;

	protected FloorTransaction(AleRedisManager mgrRef) {
		super(mgrRef, "floor");
		this.template = mgrRef.getTemplate("floor");
	}

	public FloorTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection) {
		super(mgrRef, "floor");
		this.eventList = evtCollection;
		template = mgrRef.getTemplate("floor");
	}
	
	
	
	public FloorTransaction(StringRedisTemplate template) {
		super(null, null);
		this.template = template;
	}
	
	
	
	@Override
	protected void setEventList(ImmutableList<CEEvent> eventList) {
		this.eventList=eventList;
	}
	
	@Override
	protected void doWrites(){


		for(CEEvent event:eventList) {


			try {
				String floorId = event.getMap().get("floor_id");
				// An event without floor_id cannot be keyed, so it is skipped.
				if(floorId == null) {
					LOG.error("floor_id is null. Ignored.");
					continue;
				}
				if(event.getMap().get("floor_name") == null) {
					LOG.error("Floor Name is null. Using Floor Id");
				}
				// The name falls back to floorId and is used only in log messages here.
				String flrName =  event.getMap().get("floor_name") == null ? floorId : event.getMap().get("floor_name");
				String myBuildingId = event.getMap().get("building_id");

				// Only 0 (add) and 2 (delete) are stored; a continue inside this switch goes on to
				// the next event.
				switch (event.getOperation()) {
				case 0:
					// Adds need building_id because the floor is also filed under its building's
					// set; deletes go ahead without it.
					if(myBuildingId == null) {
						LOG.error("building_id for floor " + flrName  + " is null. Ignored.");
						continue;
					}
					doWritesForAdd(event,floorId, flrName, myBuildingId);
					break;
				case 2:
					doWritesForDelete(event,floorId, myBuildingId);
					break;
				default:
					LOG.info("Storing events of topic 'floor' with operation " + event.getOperation() + " is not supported ");
				}

			}catch (Throwable ex) {
				LOG.error("Error while processing floor msg ", ex);
			}


		}

	}

	/**
	 * With myBuildingId null, the floor leaves the set of all floors and its hash is deleted, but
	 * no building set is touched.
	 */
	private void doWritesForDelete(CEEvent event, String floorId, String myBuildingId) {
		//Remove from the keyset of all known floors
		template.boundSetOps(KeyUtils.floors()).remove(floorId);

		//Remove from its building's floors
		if(myBuildingId != null) {
			template.boundSetOps(KeyUtils.buildingIdFloorHash(myBuildingId)).remove(floorId);
		}

		//delete existing floorId Hash
		template.delete(KeyUtils.floorIdForHash(floorId));

	}

	/**
	 * Whatever doReads put into the event map, such as global:floorId, is stored in the hash with
	 * the other fields.
	 */
	private void doWritesForAdd(CEEvent event, String floorId, String flrName, String myBuildingId) {
		//Create Hash with floorId
		putAllForHash(KeyUtils.floorIdForHash(floorId), event.getMap(), false);

		//Store keyset to show all known floors
		template.boundSetOps(KeyUtils.floors()).add(floorId);

		//Store keyset for relations between buildings and floors for all known floors
		template.boundSetOps(KeyUtils.buildingIdFloorHash(myBuildingId)).add(floorId);

	}


	/**
	 * Gives each added floor its numeric global id (kept in the floor hash as "global:floorId",
	 * drawn from the counter of that name when new) and records it in the manager's floorIdCache.
	 * A deleted floor takes the building id stored with it, as a delete may carry the id alone.
	 */
	@Override
	protected void doReads() {
		// The counter uses the same connection factory as the floor hashes and is kept under the
		// key global:floorId.
		RedisAtomicLong counter = new RedisAtomicLong(GLOBAL_FLOOR_ID, template.getConnectionFactory());
		for (CEEvent event : eventList) {
			String floorId = event.getMap().get("floor_id");
			if (floorId != null && event.getOperation() == 0) {
				String globalFlrId = getFieldValFromHash(KeyUtils.floorIdForHash(floorId), GLOBAL_FLOOR_ID, Optional.of(counter));
				// Writing the id into the event map is what lets doWrites store it, so it reaches
				// the hash only if doReads runs first.
				event.getMap().put(GLOBAL_FLOOR_ID, globalFlrId);
				mgrRef.floorIdCache.put(floorId, globalFlrId);
			} else if (floorId != null && event.getOperation() == 2 && event.getMap().get("building_id") == null) {
				event.getMap().put("building_id", getFieldValFromHash(KeyUtils.floorIdForHash(floorId), "building_id"));
			}
		}
	}

	@Override
	public String execute() {
		String result = super.execute();
		// Counting works as in the other transaction types: the whole batch size on SUCCESS or
		// FAILED, and nothing on any other result.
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

	Map<String,String> getFloorByName(String flrName){
		// The first stored floor of that name; null when there is none.
		for (Map<String, String> floor : getAllFloors()) {
			// This is an exact, case-sensitive match over a full scan of getAllFloors; flrName
			// must not be null, or equals throws.
			if (flrName.equals(floor.get("floor_name"))) {
				return floor;
			}
		}
		return null;
	}

	List<Map<String,String>> getFloorById(String floorId) {

		List<Map<String,String>> resultsList = Lists.newArrayList();

		BoundHashOperations<String, String, String> hashOps = template.boundHashOps(KeyUtils.floorKeyForId(floorId));
		// The result is always a one-element list holding the hash entries for
		// floorKeyForId(floorId).
		resultsList.add(hashOps.entries()); 

		return resultsList;
	}

	List<Map<String,String>> getAllFloors() {
		// This walks the floor set unsorted, with each member replacing * in floor_id:*->field;
		// results pair with FLOOR_FIELDS by position, with null where a field is absent.
		SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.floors()).noSort();
		for(String field: MsgUtil.FLOOR_FIELDS) {
			s = s.get("floor_id:*->" + field);
		}

		BulkMapper<Map<String,String>, String> hm = new BulkMapper<Map<String,String>, String>() {
			public Map<String, String> mapBulk(List<String> bulk) { 
				Map<String,String> map = new LinkedHashMap<String,String>();
				Iterator<String> iterator = bulk.iterator();

				for (String field : MsgUtil.FLOOR_FIELDS) {
					map.put(field, iterator.next());
				}
				return map;
			}
		};

		return template.sort(s.build(), hm);
	}

}
