/*
 * Mirrors radio events in Redis: each radio, keyed by its BSSID, is kept as a hash, as a member of
 * one set of all radios, and as a second hash keyed by AP MAC plus BSSID. doWrites routes each
 * event by its operation to doWritesForAdd or doWritesForDelete, which touch those same three
 * keys, and the read helpers rebuild maps from them. execute wraps the base transaction and counts
 * the events as passed or failed.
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

public class RadioTransaction extends RedisTransaction {
  private ImmutableList<CEEvent> eventList;
  private StringRedisTemplate template;
  final static Logger LOG = LoggerFactory.getLogger(RadioTransaction.class);
  static Counter DBOpsPassedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(RadioTransaction.class,"Radio-DB-ops-passed"));
  static Counter DBOpsFailedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(RadioTransaction.class,"Radio-DB-ops-failed"));

  /**
   * Leaves the event list unset, so setEventList must be called before doWrites runs.
   */
  protected RadioTransaction(AleRedisManager mgrRef) {
    super(mgrRef, "radio");
    this.template = mgrRef.getTemplate("radio");
  }

  public RadioTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection) {
    super(mgrRef, "radio");
    this.eventList = evtCollection;
    this.template = mgrRef.getTemplate("radio");
  }

  public RadioTransaction(StringRedisTemplate template) {	  
	  super(null, null);
	  this.template = template;
  }

  protected void setEventList(ImmutableList<CEEvent> eventList) {
    this.eventList = eventList;    
  }

  /**
   * Adds the event count to the shared and the radio counters; any other base result is reported
   * as "Unknown" without counting.
   */
  public String execute() {
		String result = super.execute();
		switch (result) {
		case SUCCESS:
			if (this.eventList != null) {
				mgrRef.totalDBOpsPassedCount.inc(this.eventList.size());
				DBOpsPassedCount.inc(this.eventList.size());
			}
			return SUCCESS;
		case FAILED:
			if (this.eventList != null) {
				mgrRef.totalDBOpsFailedCount.inc(this.eventList.size());
				DBOpsFailedCount.inc(this.eventList.size());
			}
			return FAILED;
		default:
			return "Unknown";
		}
	}


  protected void doWrites() {
    for(CEEvent event : this.eventList) {
      try {
        String radioBssid = event.getMap().get("radio_bssid.addr");
        String ap_eth_mac = event.getMap().get("ap_eth_mac.addr");
        // An event without radio_bssid makes checkArgument throw IllegalArgumentException, which
        // the catch below logs, so such an event writes nothing; the AP MAC only goes into the
        // message.
        if(radioBssid!=null){
          Preconditions.checkArgument(radioBssid != null, "radio_bssid cannot be null for radio with AP mac "+ap_eth_mac+". Please investigate further.");
        }else{
          Preconditions.checkArgument(radioBssid != null, "radio_bssid cannot be null");
          if(ap_eth_mac!=null)          
            Preconditions.checkArgument(radioBssid != null, "radio_bssid cannot be null for radio with AP mac "+ap_eth_mac);
        }
        int operation = event.getOperation();
        // Operations 0 and 1 are both handled as an add and 2 as a delete; any other value is
        // logged and the event skipped.
        switch (operation) {
          case 0:
          case 1:
            doWritesForAdd(event, radioBssid, ap_eth_mac);
            break;
          case 2:
            doWritesForDelete(event, radioBssid, ap_eth_mac);
            break;
          default:
            LOG.info("Storing events of topic 'radio' with operation " + operation + " is not supported ");
          }
      } catch (Throwable ex) {
        LOG.error("Error while processing radio msg ", ex);
      }
    }
  }

  /**
   * Writes the same event map under two hash keys and adds the BSSID to the radio set, which is
   * what getAllRadios walks to find radios.
   */
  protected void doWritesForAdd(CEEvent event, String radioBssid, String ap_eth_mac) {
    // Hashes
    putAllForHash(KeyUtils.radioIdForHash(radioBssid), event.getMap(), false);

    // Sets
    this.template.boundSetOps(KeyUtils.radios()).add(radioBssid);

    // Hash for Radio-ap-mac
    putAllForHash(KeyUtils.radioIdApMacForHash(ap_eth_mac, radioBssid), event.getMap(), false);
  }
  protected void doReads() {

  }
  
  /**
   * Removes the three keys that an add writes; only the BSSID and AP MAC are used, not the rest of
   * the event map.
   */
  protected void doWritesForDelete(CEEvent event, String radioBssid, String ap_eth_mac) {
    // Delete the radio
    this.template.delete(KeyUtils.radioIdForHash(radioBssid));
    // Delete Sets
    this.template.boundSetOps(KeyUtils.radios()).remove(radioBssid);
    // Delete Hashes for Radio-ap-mac
    this.template.delete(KeyUtils.radioIdApMacForHash(ap_eth_mac, radioBssid));
  }


  /**
   * Uppercases and turns colons and hyphens into dots first, so "00:0b:86:11:22:40" and
   * "00-0B-86-11-22-40" reach the same key.
   */
  Map<String, String> getRadioByBssid(String radioBssid) {
    // The BSSID is stored upper case with dots, e.g. "00.0B.86.11.22.40"; an unknown one gives an
    // empty map.
    return this.template.<String, String>boundHashOps(KeyUtils.radioIdForHash(radioBssid.toUpperCase().replaceAll("[:-]", "."))).entries();
  }

  /**
   * Runs a Redis SORT over the radio set with sorting turned off, adding one GET pattern per radio
   * field, where * is replaced by each BSSID in the set.
   */
  List<Map<String, String>> getAllRadios() {
    // All radios
    SortCriterion<String> s = SortQueryBuilder.sort(KeyUtils.radios()).noSort();
    for (String field : MsgUtil.RADIO_FIELDS) {
      s = s.get("radioId:*->" + field);
    }
    BulkMapper<Map<String,String>, String> hm = new BulkMapper<Map<String,String>, String>() {
      // The bulk holds one value per GET pattern in the order the patterns were added, so walking
      // RADIO_FIELDS again in the same order pairs each value with its field, and the
      // LinkedHashMap keeps that order.
      public Map<String, String> mapBulk(List<String> bulk) {
        Map<String, String> map = new LinkedHashMap<>();
        Iterator<String> iterator = bulk.iterator();
        for (String field : MsgUtil.RADIO_FIELDS) {
          map.put(field, iterator.next());
        }
        return map;
      }
    };
    return template.sort(s.build(), hm);
  }

  /**
   * Returns a one-element list holding the entries of the radio/AP hash for this AP MAC and BSSID;
   * a pair with no hash gives an empty map. keyString only feeds the null test.
   */
  List<Map<String,String>> getRadiosForApIdHash(String key, String RadioBssid) {
  	String keyString = "radios4ap::" + ((key!=null) ? key : "");
    List<Map<String,String>> resultsList = Lists.newArrayList();
    Map<String,String> m = Maps.newHashMap();
    if(keyString !=null) {
      BoundHashOperations<String, String, String> stOps = this.template.boundHashOps(KeyUtils.radioIdApMacForHash(key, RadioBssid));
      resultsList.add(stOps.entries());

      return resultsList;
    } else {
      LOG.info("No AP found. MAC is null");
      resultsList.add(m);
      return resultsList;
    }
  }
    
}
