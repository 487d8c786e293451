/*
 * Stores each station RSSI event from the "rssi" topic as a Redis hash, cycling through a bounded
 * set of keys per station so that newer readings overwrite older ones. doWrites keeps a per-MAC
 * counter in the shared AleRedisManager.rssiCache, uses it as the key suffix and writes the event
 * map there. execute runs the base transaction and then adds the event count to the passed or
 * failed counters.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.springframework.data.redis.core.StringRedisTemplate;

public class RSSITransaction extends RedisTransaction {
  private ImmutableList<CEEvent> eventList;
  private StringRedisTemplate template;
  static Counter rssiDBOpsPassedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(RSSITransaction.class,"RSSI-DB-ops-passed"));
  static Counter rssiDBOpsFailedCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(RSSITransaction.class,"RSSI-DB-ops-failed"));
    
  /**
   * Takes the "rssi" template from the manager; the list given here is the one doWrites walks.
   */
  public RSSITransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection) {
    super(mgrRef, "rssi");
    this.eventList = evtCollection;
    this.template = mgrRef.getTemplate("rssi");
  }
  
  public RSSITransaction(StringRedisTemplate template) {
    super(null, null);
    this.template = template;
  } 
  
  @Override 
  protected void setEventList(ImmutableList<CEEvent> eventList) {
    this.eventList = eventList;
  } 
  
  protected void doWrites() {
    for(CEEvent event : this.eventList) {
      try {
        String mac = event.getMap().get("sta_eth_mac.addr");
        Preconditions.checkArgument(mac != null, "RSSI MAC cannot be null");
        int rssiCount=0;

        // Rolling index per station, bounded by the RSSI history size
        Integer value = AleRedisManager.rssiCache.get(mac);
        if(value!=null){
          rssiCount = value.intValue();
        }
        // A MAC with no cache entry starts at 0, so its first index is 1; an index of
        // RSSIHISTORY_MAX_SIZE - 1 wraps to 0, so each MAC uses at most that many keys.
        rssiCount = rssiCount+1;
        rssiCount %= AleRedisManager.RSSIHISTORY_MAX_SIZE;
        AleRedisManager.rssiCache.put(mac, rssiCount);

        int operation = event.getOperation();
        switch (operation) {
				case 0:
				case 1:
					doWritesForAdd(event, mac, rssiCount);
					break;
				default:
					LOG.info("Storing events of topic 'rssi' with operation " + operation + " is not supported ");
				}
      
       
      } catch (Throwable ex) {
        // Each event is caught on its own, so a missing MAC (checkArgument throws
        // IllegalArgumentException) or a failed write is logged and the loop goes on.
        LOG.error("Error while processing rssi msg ", ex);
      }
    }
  }
  
  protected void doWritesForAdd(CEEvent event, String mac, int rssiCount) {
    // Hashes
    putAllForHash(KeyUtils.rssiIdForHash(mac+":"+rssiCount), event.getMap(), true);
  }
  
  protected void doReads() {

  }
  
  /**
   * Counters move by the number of events, not writes; a base result other than SUCCESS or FAILED
   * is returned as "Unknown" with nothing counted.
   */
  public String execute() {
    String result = super.execute();
    switch (result) {
    case SUCCESS:
      if (this.eventList != null) {
        mgrRef.totalDBOpsPassedCount.inc(this.eventList.size());
        rssiDBOpsPassedCount.inc(this.eventList.size());
      }
      return SUCCESS;
    case FAILED:
      if (this.eventList != null) {
        mgrRef.totalDBOpsFailedCount.inc(this.eventList.size());
        rssiDBOpsFailedCount.inc(this.eventList.size());
      }
      return FAILED;
    default:
      return "Unknown";
    }
  }
}
