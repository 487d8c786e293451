/*
 * Records per-client application traffic in Redis for a batch of visibility events, and answers
 * paged, sorted queries over the stored station and per-application data. During a transaction,
 * doReads maps each event's client IP to a MAC through "StIP:" keys. It then loads that station's
 * app list and counters into ClientInfo snapshots held in ipToClientInfoMap. doWrites relies on
 * that map, so the reads have to happen first on the same instance; doWritesForUpdate adds each
 * event's deltas to the snapshots, writes the station hash and increments a daily hash per
 * application. execute turns the batch outcome into pass and fail metrics, and the two getAll
 * methods build Redis SORT queries whose results a BulkMapper turns into rows.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.query.SortCriterion;
import org.springframework.data.redis.core.query.SortQueryBuilder;

public class VisibilityRecTransaction extends RedisTransaction {
    
    final static String APP_SEPARATOR = ",";
    final static Logger LOG = LoggerFactory.getLogger(VisibilityRecTransaction.class);
    /**
     * Shared day formatter for per-application traffic keys, used both by the writes and by the
     * sort patterns, so both name the same day's hash.
     */
    static DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");

    /**
     * Batch handled by this transaction; it is null when built by a constructor that takes no
     * events, until setEventList supplies one.
     */
    private ImmutableList<CEEvent> eventList ;
    /**
     * Client IP to station snapshot, filled by getClientMac and populateAppsForClient and then
     * updated in place by doWritesForUpdate as events are applied.
     */
    private Map<String, ClientInfo> ipToClientInfoMap = Maps.newHashMap();
    private StringRedisTemplate template;

    /**
     * Raised by the number of events in each batch the transaction reports as successful; the
     * failed counter below does the same for failures.
     */
    static Counter vrDBOpsPassedCount = CENbMessageService.metricsRegistry.counter(
    		MetricRegistry.name(VisibilityRecTransaction.class, "VR-DB-ops-passed"));
    
    static Counter vrDBOpsFailedCount = CENbMessageService.metricsRegistry.counter(
    		MetricRegistry.name(VisibilityRecTransaction.class, "VR-DB-ops-failed"));
    
    
    public VisibilityRecTransaction(AleRedisManager mgrRef, ImmutableList<CEEvent> evtCollection) {
        super(mgrRef, "visibility_rec");
        this.eventList = evtCollection;
        this.template = mgrRef.getTemplate("visibility_rec");
    }
    
    /**
     * Builds a transaction with no events; eventList stays null until setEventList is called,
     * which execute's null checks tolerate.
     */
    VisibilityRecTransaction(AleRedisManager mgrRef) {
        super(mgrRef, "visibility_rec");
        this.template = mgrRef.getTemplate("visibility_rec");
    }

    /**
     * Binds only a Redis template, with no manager or store name, as the query methods below need
     * nothing but the template.
     */
    public VisibilityRecTransaction(StringRedisTemplate rt) {
		super(null, null);
		this.template = rt;
	}

	@Override
	protected void setEventList(ImmutableList<CEEvent> eventList) {
		this.eventList = eventList;
	}

    @Override
    public String execute(){

        // The outcome comes from the base class, and the counters add the batch size rather than
        // one, so a failed batch of 20 events adds 20 to both failure counters. Any other result
        // string is mapped to Unknown and counts nothing.
        String result = super.execute();
        
        switch (result) {
            case SUCCESS:
        		if(this.eventList != null){
        			mgrRef.totalDBOpsPassedCount.inc(eventList.size());
        			vrDBOpsPassedCount.inc(eventList.size());
        		}
        		return SUCCESS;
            case FAILED:
        		if(eventList != null){
        			mgrRef.totalDBOpsFailedCount.inc(eventList.size());
        			vrDBOpsFailedCount.inc(eventList.size());
        		}
        		return FAILED;
            default:
                return "Unknown";
        }
    }

    @Override
    protected void doReads() {
        ImmutableList<CEEvent> buffer = eventList;
        List<String> clientIpList = Lists.newArrayList();

        // An event missing its client IP or app id fails the precondition and is logged by the
        // catch, leaving no IP in the list, and the loop goes on with the rest of the batch.
        for (CEEvent event : buffer) {
            try {
                String clientIp = event.getMap().get("client_ip.addr");
                String appId = event.getMap().get("app_id");

                Preconditions.checkArgument(clientIp != null,
                    " VisibilityRec Client IP cannnot be null");
                Preconditions.checkArgument(appId != null,
                    " VisibilityRec app ID cannnot be null" );
                
                // Repeated IPs stay in the list; each position gets its own lookup, and the map
                // ends with one entry per IP.
                clientIpList.add(clientIp);
            }
            catch(Throwable ex) {
                LOG.error("Error while processing visibilityRec msg ", ex);
            }
        }
        
        // (1) Get the Client MAC for client IP from "StIP:clientIP" 
        getClientMac(clientIpList);
        
       // (2) Get the apps used and traffic counters from the station "stId:mac"
        populateAppsForClient();
    }

	/**
	 * Reads five fields of each client's "stId:" hash inside one MULTI/EXEC and copies them into
	 * the ClientInfo. The queued gets yield five results per client in the order the loop below
	 * consumes them, so both loops must walk the same values collection in the same order, and a
	 * field added to one must be added to the other; two clients use results 0-4 and 5-9.
	 */
	private void populateAppsForClient() {
        
        final Collection<ClientInfo> clientInfos = ipToClientInfoMap.values();

        List<Object> resultSet = template.execute(new SessionCallback<List<Object>>() {
            public <K,V> List<Object> execute(RedisOperations<K,V> operations) throws DataAccessException {
                template.multi();
                for (ClientInfo info : clientInfos){
                    template.boundHashOps("stId:" + info.mac).get("app_name");
                    template.boundHashOps("stId:" + info.mac).get("tx_bytes");
                    template.boundHashOps("stId:" + info.mac).get("tx_pkts");
                    template.boundHashOps("stId:" + info.mac).get("rx_bytes");
                    template.boundHashOps("stId:" + info.mac).get("rx_pkts");
                }
                return template.exec();
            }
        });

		// A missing field keeps the default and an empty string reads as 0. A non-numeric counter
		// throws NumberFormatException out of doReads.
		int count = 0;
        for (ClientInfo info : clientInfos){
            Object value = resultSet.get(count++);
            if(value!= null)
                info.appsUsed = parseResponse(value, "appUsed");

            value = resultSet.get(count++);
            if(value!= null){
                String sValue = parseResponse(value, "txBytes");
                if(Strings.isNullOrEmpty(sValue))
                    info.txBytes = 0;
                else
                    info.txBytes = Long.parseLong(sValue); 
                
            }

            value = resultSet.get(count++);
            if(value!= null){
                String sValue = parseResponse(value, "txPkts");
                if(Strings.isNullOrEmpty(sValue))
                    info.txPkts = 0;
                else
                    info.txPkts = Long.parseLong(sValue); 
            } 

            value = resultSet.get(count++);
            if(value!= null){
                String sValue = parseResponse(value, "rxBytes");
                if(Strings.isNullOrEmpty(sValue))
                    info.rxBytes = 0;
                else
                    info.rxBytes = Long.parseLong(sValue); 
                
            }
            
            value = resultSet.get(count++);
            if(value!= null){
                String sValue = parseResponse(value, "rxPkts");
                if(Strings.isNullOrEmpty(sValue))
                    info.rxPkts = 0;
                else
                    info.rxPkts = Long.parseLong(sValue); 
            }
        }
	}
  
    /**
     * Turns one EXEC result into text: null gives an empty string, byte arrays are decoded with
     * the platform default charset, strings pass through, and any other type is logged and read as
     * empty.
     */
    private String parseResponse(Object input, String fieldName) {
        if(input == null)
            return "";
            
        if(input instanceof byte[])
            return new String((byte[]) input);
        else if (input instanceof String)
            return (String) input;
        else{
            LOG.info( fieldName + " response is not known " + input.getClass());
            return "";
        }
    }
    
    /**
     * Looks up the MAC stored under "StIP:<ip>" for every IP with one MGET queued in a
     * transaction. EXEC returns a single entry, the MGET's list, whose values keep the request
     * order. Missing keys come back null and become empty MACs, which doWrites later skips.
     */
    private void getClientMac(List<String> clientIpList) {
        
        List<Object> resultSet = template.execute(new SessionCallback<List<Object>>() {
            public <K,V> List<Object> execute(RedisOperations<K,V> operations) throws DataAccessException {
                template.multi();
                List<String> valueKeys = Lists.newArrayList();
                for(String clientIP : clientIpList) {
                    valueKeys.add("StIP:" + clientIP);
                }
                
                template.opsForValue().multiGet(valueKeys);
                
                return template.exec();
            }
        });

        List<String> cMacList = Lists.newArrayList();
        if(resultSet != null){
            for(Object res : resultSet) {
                if(res == null) {
                    cMacList.add("");
                }
                else if(res instanceof List) {
                    for(Object val : (List)res) {
                        cMacList.add(parseResponse(val, "mac"));
                    }
                }
            }
            
            // map each client IP to its MAC, in request order
            for(int i = 0; i < cMacList.size() ; i ++){
                ClientInfo c = new ClientInfo();
                c.mac = cMacList.get(i);
                // A repeated IP overwrites its earlier entry with the same lookup's MAC, so the
                // map holds one ClientInfo per IP.
                ipToClientInfoMap.put(clientIpList.get(i),c);
            }
        }
    }
    
    
    @Override
    protected void doWrites() {
        ImmutableList<CEEvent> buffer = eventList;

        for (CEEvent event : buffer) {
            try {
                String clientIp = event.getMap().get("client_ip.addr");
                String hashedClientIp = event.getMap().get("hashed_client_ip");
                String appId = event.getMap().get("app_id");
                String txBytes = event.getMap().get("tx_bytes");
                String txpkts = event.getMap().get("tx_pkts");
                String rxBytes = event.getMap().get("rx_bytes");
                String rxpkts = event.getMap().get("rx_pkts");
                
                // An event lacking the client IP, its hash or the app id throws here; the catch
                // logs it and moves on, so one bad event does not stop the batch.
                Preconditions.checkArgument(clientIp != null,
                    " VisibilityRec Client IP cannnot be null");
                Preconditions.checkArgument(hashedClientIp != null,
                        " VisibilityRec Client IP Hash cannnot be null");
                Preconditions.checkArgument(appId != null, 
                    " VisibilityRec app ID cannnot be null");
                
                int operation = event.getOperation();

                // Only operation 1 is stored. The MAC comes from the read pass and the app name
                // from the shared application cache, and an event is dropped without a log when
                // either is empty, as for an IP with no "StIP:" entry.
                switch (operation) {
                    case 1:
                        ClientInfo ci = ipToClientInfoMap.get(clientIp);
                        String clientMac = ci.mac;
                        
                        String appName = AleRedisManager.applicationCache.get(appId);
                        if(!Strings.isNullOrEmpty(clientMac) && !Strings.isNullOrEmpty(appName))
                        {
                            doWritesForUpdate(event, clientIp, clientMac,  appName, txBytes, txpkts, rxBytes, rxpkts);
                        }
                        
                        break;
                        
                    default:
                        LOG.info("Storing events of topic 'visibilityRec' with operation " + operation + " is not supported ");
                }
            }
            catch(Throwable ex) {
                LOG.error("Error while processing visibilityRec msg ", ex);
            }
        }
    }

    /**
     * Station counters are written as the value read before this batch plus the deltas of this
     * client's events so far, e.g. stored tx_bytes 1000 and event tx_bytes "250" write "1250". The
     * day's hash of the app, keyed by app id, adds each delta. A non-numeric delta throws
     * NumberFormatException, leaving any earlier puts for this event in place.
     */
    protected void doWritesForUpdate(CEEvent event, String clientIP, String clientMac, String appName, String txBytes, String txpkts, String rxBytes, String rxpkts) { 
      final String stKey = KeyUtils.stationIdForHash(clientMac);
      
      // ClientInfo will have information related to the client before we processed this event
      ClientInfo ci = ipToClientInfoMap.get(clientIP);
      
      BoundHashOperations<String, Object, Object> stOps = template.boundHashOps(stKey);
      if (ci != null && stOps != null){ 
          if (txBytes != null)
          {
              // The += updates the snapshot before it is written, so a later event for the same
              // client in this batch builds on this one, e.g. 1000 stored, then deltas 100 and 50
              // write 1100 and 1150.
              stOps.put("tx_bytes", (ci.txBytes += Long.parseLong(txBytes)) + "");
          }
          
          if (txpkts != null)
          {
              stOps.put("tx_pkts", (ci.txPkts += Long.parseLong(txpkts)) + "");
          }
          
          if (rxBytes != null)
          {
              stOps.put("rx_bytes", (ci.rxBytes += Long.parseLong(rxBytes)) + "");
          }
          
          if (rxpkts != null)
          {
              stOps.put("rx_pkts", (ci.rxPkts += Long.parseLong(rxpkts)) + "");
          }
          
          if (appName != null)
          {
              if(ci.appsUsed != null)
              {
                  // app_name is a comma-separated set: splitting, adding and re-joining drops
                  // duplicates, so "a,b" plus "b" still holds two names, but the order is not
                  // kept. The joined list is kept for the client's next event in this batch.
                  Iterable<String> it = Splitter.on(",").omitEmptyStrings().split( ci.appsUsed );
                  HashSet<String> appSet = Sets.newHashSet(it);
                  
                  appSet.add(appName);
                  String newApps = Joiner.on(",").skipNulls().join(appSet);
                  
                  stOps.put("app_name", ci.appsUsed = newApps );
              }
              else 
              {
                  stOps.put("app_name", ci.appsUsed = appName );
              }
          }
      }
      
      // One traffic hash per application per day, keyed by the "yyyy_MM_dd" date and the app id as
      // the applications set holds it, so counts start fresh each day.
      String appTrafficKey = KeyUtils.appTrafficByDay(dateFormat.format(Calendar.getInstance().getTime()) + ":" + event.getMap().get("app_id"));
      
      BoundHashOperations<String, String, String> appOps = template.boundHashOps(appTrafficKey);
      // Unlike the station counters, these use HINCRBY, so the day's totals add up across batches
      // instead of being rebuilt from a read value. The expiry is set again on each event, moving
      // the hash's lifetime to HASH_EXPIRY_TIME hours after the latest one.
      if(appOps != null && ci != null) {
          // This is daily application data
          appOps.expire(HASH_EXPIRY_TIME, TimeUnit.HOURS);
          if(appName != null)
          {
              appOps.put("app_name", appName);
          }
          
          if (txBytes != null)
          {
              appOps.increment("tx_bytes", Long.parseLong(txBytes));
          }
          
          if (txpkts != null)
          {
              appOps.increment("tx_pkts", Long.parseLong(txpkts));
          }
          
          if (rxBytes != null)
          {
              appOps.increment("rx_bytes", Long.parseLong(rxBytes));
          }
          
          if (rxpkts != null)
          {
              appOps.increment("rx_pkts", Long.parseLong(rxpkts));
          }
          
      }
        else
        {
            // Reached when there is no snapshot for the IP or no hash operations were returned.
            LOG.debug("No app found for : " + appName);
        }
        
    }
	    
    
    /**
     * Pages through the stations set with Redis SORT, ordering members descending by the chosen
     * field of each "stId:" hash and returning RESULT_SIZE rows from offset. One GET pattern per
     * display field makes SORT return a flat list of values, which the mapper cuts back into one
     * map per station. The anonymization flag picks which field list is read and shown.
     */
    List<Map<String,String>> getAllVisibilityRecInfo(final String sortByKey, long offset) {
        
        List<String> displayFields = 
            (CENbMessageService.anonymization ? MsgUtil.STATION_FIELDS_FOR_VR_WITH_ANONYMIZATION : MsgUtil.STATION_FIELDS_FOR_VR);

        SortCriterion<String> s;
        if (sortByKey != null) {
          s = SortQueryBuilder.sort(KeyUtils.stations()).
              by("stId:*->" + sortByKey).
              limit(offset, CENbMessageService.RESULT_SIZE).order(SortParameters.Order.DESC);
        }
        else {
          s = SortQueryBuilder.sort(KeyUtils.stations()).
              by("stId:*->").
              limit(offset, CENbMessageService.RESULT_SIZE).order(SortParameters.Order.DESC);
        }
        for (final String field : displayFields) {
            s = s.get("stId:*->" +  field);
        }

        // Values arrive grouped per station in GET order, so fields [a, b] over two stations give
        // a1, b1, a2, b2. The LinkedHashMap keeps the display order, and fields absent from the
        // hash map to null.
        BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {
            @Override
            public Map<String, String> mapBulk(List<String> bulk) {
                Map<String,String> map = new LinkedHashMap<>();
                Iterator<String> iterator = bulk.iterator();
                for(final String field : displayFields)
                    map.put(field, iterator.next());
                
                return map;
            }
        };

        return template.sort(s.build(), hm);
    }
    
    
    /**
     * Same paging over the applications set, reading today's "appTrafficForDay:<date>:<member>"
     * hashes, so earlier days' totals are not seen. Without a sort field the members themselves
     * are sorted descending.
     */
    List<Map<String,String>> getAllVisibilityRecInfoByApplication(final String sortByKey, long offset) {
        SortCriterion<String> s;
        if (sortByKey != null) {
          s = SortQueryBuilder.sort(KeyUtils.applications()).
              by("appTrafficForDay:" + dateFormat.format(Calendar.getInstance().getTime()) + ":*->" + sortByKey).
              limit(offset, CENbMessageService.RESULT_SIZE).order(SortParameters.Order.DESC);
        }
        else {
          s = SortQueryBuilder.sort(KeyUtils.applications()).
              limit(offset, CENbMessageService.RESULT_SIZE).order(SortParameters.Order.DESC);
        }
        
        for (final String field : MsgUtil.VR_FIELDS) {
            s = s.get("appTrafficForDay:" + dateFormat.format(Calendar.getInstance().getTime()) + ":*->" +  field);
        }

        BulkMapper<Map<String, String>, String> hm = new BulkMapper<Map<String, String>, String>() {
            @Override
            public Map<String, String> mapBulk(List<String> bulk) {
                Map<String,String> map = new LinkedHashMap<>();
                Iterator<String> iterator = bulk.iterator();
                for(final String field : MsgUtil.VR_FIELDS){
                	// Null values, from fields absent in today's hash, are left out, so a row can
                	// have fewer keys than VR_FIELDS. The iterator still advances once per field,
                	// which keeps it aligned with the next row.
                	String val = iterator.next();
                	if(val != null)
                		map.put(field, val);
                }
                return map;
            }
        };

        return template.sort(s.build(), hm);
    }
	    
    /**
     * Snapshot of one client's station hash taken in doReads, then updated as this batch's events
     * are applied; empty strings and zeros stand for fields absent from Redis.
     */
    private class ClientInfo {
        String mac = "";
        String appsUsed = "";
        String currentApp = "";
        
        long txBytes = 0;
        long txPkts = 0;
        long rxBytes = 0;
        long rxPkts = 0;
    }
}
