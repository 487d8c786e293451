/*
 * Keeps controller records in Redis and assembles a nested topology view from them. Write batches
 * arrive through setEventList or the two-argument constructor. doWrites replaces each controller's
 * hash and keeps its IP in the shared controller set. execute adds the batch size to this class's
 * counters and the manager's totals when the base class reports SUCCESS or FAILED. getTopology
 * reads the other way: it joins each controller in that set to its access points, each access
 * point to the radios whose ap_eth_mac.addr matches, and each radio to its virtual access points,
 * then serialises the tree as JSON.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

public class ControllerTransaction extends RedisTransaction {

	static final Logger LOG = LoggerFactory.getLogger(ControllerTransaction.class);
	/**
	 * These counters cover this class only; execute also bumps the manager's totals, which are
	 * shared with the other transaction types.
	 */
	static Counter DBOpsPassedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ControllerTransaction.class, "Controller-DB-ops-passed"));
	static Counter DBOpsFailedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(ControllerTransaction.class, "Controller-DB-ops-failed"));

	private ImmutableList<CEEvent> eventList;
	private StringRedisTemplate template;

	/**
	 * Read-side constructor: eventList stays null, so execute leaves every counter alone.
	 */
	protected ControllerTransaction(AleRedisManager mgrRef) {
		super(mgrRef, "controller");
		this.template = mgrRef.getTemplate("controller");
	}

	public ControllerTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection) {
		super(mgrRef, "controller");
		this.eventList = evtCollection;
		template = mgrRef.getTemplate("controller");
	}

	public ControllerTransaction(StringRedisTemplate template) {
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
		// Each counter grows by the whole batch size, e.g. a batch of 5 events adds 5, not 1; any
		// result other than SUCCESS or FAILED is reported as "Unknown" and counts nothing.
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
	protected void doWrites() {
		// Each event has its own try block, so a failing event is logged and the rest of the batch
		// is still written.
		for(CEEvent event:eventList) {
			try {
				String controller_ip = event.getMap().get("controller_ip_address.addr");
				String ap_eth_mac = event.getMap().get(KeyUtils.access_points());

				doWritesForAdd(event,controller_ip, ap_eth_mac);
			}catch (Throwable ex) {
				LOG.error("Error while processing controller_info msg ", ex);
			}

		}

	}


	/**
	 * Deleting the old hash before writing the new one keeps fields that are missing from the
	 * latest event from lingering from an earlier one; the set ends up holding controller_ip
	 * either way.
	 */
	private void doWritesForAdd(CEEvent event, String controller_ip, String ap_eth_mac) {
		//Remove controller from the set of known controller_ips
		template.boundSetOps(KeyUtils.controllers()).remove(controller_ip);

		//Remove controller specific hash
		template.delete(KeyUtils.cntIdForHash(controller_ip));	

		//Add to the set of active/known controller_ips
		template.boundSetOps(KeyUtils.controllers()).add(controller_ip);

		//Save entire hash to cntId
		putAllForHash(KeyUtils.cntIdForHash(controller_ip), event.getMap(), false);

	}

	/**
	 * Redis substitutes each member of the controller set for * in the GET patterns and returns
	 * one value per pattern, in pattern order, so the mapper pairs them with CONTROLLER_FIELDS by
	 * position; a field absent from the hash maps to null. Members come back unsorted, and only
	 * hashes keyed as cntrlrId::<ip> are found.
	 */
	List<Map<String,String>> getAllControllers() {
	    
		SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.controllers()).noSort();
		for(String field: MsgUtil.CONTROLLER_FIELDS) {
			s = s.get("cntrlrId::*->" + field);
		}
		BulkMapper<Map<String,String>, String> hm = new BulkMapper<Map<String,String>, String>() {
			public Map<String, String> mapBulk(List<String> bulk) { 
				Map<String,String> map = new LinkedHashMap<String,String>();
				Iterator<String> iterator  = bulk.iterator();
				for (String field : MsgUtil.CONTROLLER_FIELDS) {
					map.put(field, iterator.next());
				}
				return map;
			}
		};

		return template.sort(s.build(), hm);
	}

	/**
	 * This is the same lookup as getAllControllers but with CONTROLLER_AP_FIELDS, whose entries
	 * getTopology walks to find access_points.
	 */
	private List<Map<String,String>> getControllers() {
		SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.controllers()).noSort();
		for(String field: MsgUtil.CONTROLLER_AP_FIELDS) {
			s = s.get("cntrlrId::*->" + field);
		}
		BulkMapper<Map<String,String>, String> hm = new BulkMapper<Map<String,String>, String>() {
			public Map<String, String> mapBulk(List<String> bulk) { 
				Map<String,String> map = new LinkedHashMap<String,String>();
				Iterator<String> iterator  = bulk.iterator();
				for (String field : MsgUtil.CONTROLLER_AP_FIELDS) {
					map.put(field, iterator.next());
				}
				return map;
			}
		};
		return template.sort(s.build(), hm);
	}

	/**
	 * Null values, which is how missing hash fields arrive from the sort lookups, are left out
	 * rather than written as JSON null; key order follows the map's iteration order.
	 */
	private JsonObject getJsonObject(Map<String,String> m) {
		JsonObject obj = new JsonObject();
		for(String key:m.keySet()) {
			String val = m.get(key);
			if(val!=null) {
				obj.addProperty(key, val);
			}
		}
		return obj;
	}

	public String getTopology() {
		
		// Reads go through a fresh read-side instance, so no event list is involved.
		List<Map<String,String>> cntrls = (new ControllerTransaction(mgrRef)).getControllers();

		JsonArray topoArr = new JsonArray();
		for(Map<String,String> cntlrMap:cntrls) {
			JsonObject cobj = getJsonObject(cntlrMap);
			for(Map.Entry<String, String>entry:cntlrMap.entrySet()) {
				// A new array is made for each map entry; only the access_points entry fills it.
				JsonArray apListForCntrlr = new JsonArray();
				if(entry.getKey() == KeyUtils.access_points() && !entry.getKey().isEmpty()) {
					String ap_eth_macs = entry.getValue();
					if(ap_eth_macs!=null) {
						// The controller keeps its APs as one comma-joined list. Each MAC is normalised
						// before lookup and comparison, e.g. "aa:bb:cc:dd:ee:ff" becomes
						// "AA.BB.CC.DD.EE.FF". Radios match only if their ap_eth_mac.addr is stored in
						// that same form.
						for(String ap_eth_mac : ap_eth_macs.split(",")) {
							ap_eth_mac = ap_eth_mac.replace(':', '.').toUpperCase();
							List<Map<String,String>> aps = (new AccessPointTransaction(mgrRef)).getAccessPointByMac(ap_eth_mac);
							for(Map<String,String> apMap:aps) {
								// The full radio list is fetched again for every access point and
								// filtered here by ap_eth_mac.addr, which must equal the
								// normalised MAC.
								List<Map<String,String>> allRadio = (new RadioTransaction(mgrRef)).getAllRadios();
								JsonArray radioListForAp = new JsonArray();
								List<Map<String,String>> radios=null;
								for(Map<String,String> allRadioMap:allRadio) {
									String apMac = null;
									apMac = allRadioMap.get("ap_eth_mac.addr");
									if(apMac!=null && apMac.equals(ap_eth_mac)) {
										// This re-reads the matching radio's own hash by AP MAC
										// and BSSID; those maps, not the list entries, become the
										// radio objects.
										radios = (new RadioTransaction(mgrRef)).getRadiosForApIdHash(ap_eth_mac, allRadioMap.get("radio_bssid.addr"));
										if(!radios.isEmpty()) {
											for(Map<String,String> radioMap:radios) {
												String radioMac = radioMap.get("radio_bssid.addr");
												if(radioMac!=null) {
													List<Map<String,String>> vaps = (new VirtualAccessPointTransaction(mgrRef)).getVAPsForRadioIDHash(radioMac);
													JsonArray vapList = new JsonArray();

													for(Map<String,String> vap:vaps) {
														if(vaps.size()>0) {
															JsonObject vobj = getJsonObject(vap);
															vapList.add(vobj);
														}
													}
													JsonObject robj = getJsonObject(radioMap);

													// Empty child arrays are never emitted: the
													// virtual_access_points, radios and access_points
													// keys appear only when they hold at least one
													// element.
													if(vapList.size()>0) {
														robj.add("virtual_access_points", vapList);
													}
													radioListForAp.add(robj);
												}
											}
										}
									}
								}
								JsonObject apobj = getJsonObject(apMap);

								if(radioListForAp.size()>0)
									apobj.add("radios", radioListForAp);

								apListForCntrlr.add(apobj);
							}
						}

						if(apListForCntrlr.size()>0)
							cobj.add("access_points", apListForCntrlr);
					}
				}
			}
			JsonObject topo = new JsonObject();
			topo.add("controller", cobj);

			topoArr.add(topo);
		}

		JsonArray arr = new JsonArray();
		
		// Each controller tree is wrapped as {"msg": {"controller": ...}, "ts": seconds}, with ts
		// taken per element in whole seconds, e.g. 12345678 ms gives 12345. With no controllers
		// the result is {"Topology_result":[]}.
		for(JsonElement m : topoArr) {
			JsonObject obj = new JsonObject();
			obj.add("msg", m);
			obj.addProperty("ts", System.currentTimeMillis()/1000);
			arr.add(obj);
		}
		
		JsonObject result = new JsonObject();
		result.add("Topology_result", arr);
		
		return new Gson().toJson(result);
	}

}
