/*
 * Frees Redis memory in the station store in two alternating phases, driven by repeated calls to
 * execute. Once the reported memory figure reaches lowThres, a read run (prePrune) takes a page of
 * hashed macs, oldest modTime first, snapshots each mac's location history into locHistMap and the
 * rows into sortList, and switches to WRITE. The next run (prune) fully deletes records older than
 * the retention period, then trims each history list to locHistory entries, inside Redis
 * MULTI/EXEC transactions. The batch limit maxSize adapts to how long the previous write took.
 * Histograms record memory, key and timing deltas for each run.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.RedisDBUtil;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingWindowReservoir;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.SortParameters;
import org.springframework.data.redis.core.BulkMapper;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.query.SortCriterion;
import org.springframework.data.redis.core.query.SortQueryBuilder;

public class PruneService {
    
    private static Logger LOG = LoggerFactory.getLogger(PruneService.class);
    /**
     * Each histogram keeps only the latest 1800 updates in a sliding window.
     */
    public static int HISTOGRAMSIZE = 1800; // To prevent over growth

    private static double LOW_THRESHOLD = 40;   // No pruning below this
    private static double MED_THRESHOLD = 45; // Start deleting 3 hr old stuff
    private static double HIGH_THRESHOLD = 50;  // Start deleting 1 hr old stuff

    /**
     * Candidate batch sizes for the number of hashed macs read per prePrune; execute passes
     * safeRecCount.
     */
    private static int AGGR_REC_COUNT = 10000;
    private static int MOD_REC_COUNT = 5000;
    private static int SAFE_REC_COUNT = 2500;

    static long MAX_CAP = 50000;    // Cap on maxSize while below the medium threshold
    static long SUPER_MAX_CAP = 150000; // Cap on maxSize after several successive runs at medium or high

    // Some runtime properties
    private double lowThres = LOW_THRESHOLD;
    private double medThres = MED_THRESHOLD;
    private double highThres = HIGH_THRESHOLD;

    /**
     * Template for the "station" store, assigned only by setRedisMgr, so that setter must run
     * before execute.
     */
    private StringRedisTemplate redisTemplate;
    private AleRedisManager redisMgr;
    
    private int aggrRecCount = AGGR_REC_COUNT;
    private int modRecCount = MOD_REC_COUNT;
    private int safeRecCount = SAFE_REC_COUNT;
    private long maxSize = 4000;                    // Max records to be expired in each run
    private enum State {READ, WRITE};
    /**
     * READ means the next execute reads a snapshot via prePrune; WRITE means it prunes from that
     * snapshot. prePrune switches to WRITE only when it keeps a non-empty snapshot, and every path
     * through prune leaves the state at READ.
     */
    private State currState = State.READ;
    /**
     * Sort rows with keys h_mac, mac and modTime in that order, built by prePrune and consumed by
     * prune; rows not reached before maxSize stay for the next write run.
     */
    private List<Map<String, String>> sortList;
    /**
     * Per-mac history snapshot; while it still holds entries, prePrune skips a new Redis read and
     * goes straight back to WRITE so prune resumes the leftover rows.
     */
    private Map<String, LocationLenIndex> locHistMap;
    private Map<String, String> macStnMap;      // Station IP per stale mac
    /**
     * Static, so it is shared by all instances; it wraps to 0 once it passes the size of the
     * hashed mac set.
     */
    public static long prevQueryOffset = 0;    // Sort offset, advanced on each read
    /**
     * Long.MAX_VALUE means no write run has been timed yet, so execute skips the maxSize
     * adjustment.
     */
    private long prevExecTime = Long.MAX_VALUE; // Exec time of previous run
    private int maxRetention = 6;  // Retention in hrs of history to hold in warm zone
    private int retainPeriod = maxRetention;    // Period of retention, under threshold loads, needs to be retainPeriod
    private int maxLocHistory  = 10;    // Per mac, location history to hold in warm zone
    private int locHistory = maxLocHistory;      // Location history,  under threshold loads, needs to be locHistory

    static int successiveRuns = 0;        // Counts successive pruning runs above the low threshold
    
    private Histogram usedHistogram = null; 
    private Histogram currHistogram=null; 
    private Histogram keysHistogram=null; 
    private Histogram writHistogram=null; 
    private Histogram readHistogram=null; 
    private Histogram delHistogram=null; 
    private Histogram delKeysHistogram=null; 
    private Histogram prevExecHistogram = null;
    
    /**
     * Counts macs whose history head id differs from the tail id plus length minus one, as checked
     * in prePrune.
     */
    private Counter locationMismatchCounter = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(PruneService.class, "locationMismatchCounter"));

    private long maxCap = MAX_CAP;
    private long superMaxCap = SUPER_MAX_CAP;
    
    /**
     * Set by prePrune when a row is older than the retention cutoff; it makes prune run the
     * full-record deletion pass first, and prune's finally block clears it.
     */
    static boolean pruneHashedMac = false;
    /**
     * Carries the first pass's count into the trimming pass and into the timing decision in
     * prune's finally block; zeroed after each prune.
     */
    static long totRec = 0;
    
    
    // Set lowest entry at front, thus 0 becomes largest entry
    // Get largest entry from the 0th index, last value to be deleted from the end
    
    public PruneService() {
        // Sliding windows hold only the last HISTOGRAMSIZE values, so snapshots reflect recent
        // runs rather than all time.
        usedHistogram = new Histogram(new SlidingWindowReservoir(HISTOGRAMSIZE));
        currHistogram = new Histogram(new SlidingWindowReservoir(HISTOGRAMSIZE));
        keysHistogram = new Histogram(new SlidingWindowReservoir(HISTOGRAMSIZE));
        writHistogram = new Histogram(new SlidingWindowReservoir(HISTOGRAMSIZE));
        readHistogram = new Histogram(new SlidingWindowReservoir(HISTOGRAMSIZE));
        delHistogram = new Histogram(new SlidingWindowReservoir(HISTOGRAMSIZE));
        delKeysHistogram = new Histogram(new SlidingWindowReservoir(HISTOGRAMSIZE));
        prevExecHistogram = new Histogram(new SlidingWindowReservoir(HISTOGRAMSIZE));

        // MetricRegistry.register rejects a name that is already present, so a second instance
        // sharing this registry fails here.
        CENbMessageService.metricsRegistry.register("usedMemory", usedHistogram);
        CENbMessageService.metricsRegistry.register("currMemory", currHistogram);
        CENbMessageService.metricsRegistry.register("numberKeys", keysHistogram);
        CENbMessageService.metricsRegistry.register("writeSpeed", writHistogram);
        CENbMessageService.metricsRegistry.register("readTime", readHistogram);
        CENbMessageService.metricsRegistry.register("delTime", delHistogram);
        CENbMessageService.metricsRegistry.register("delKeys", delKeysHistogram);
        CENbMessageService.metricsRegistry.register("execTime", prevExecHistogram);

    }
    
    public AleRedisManager getRedisMgr() {
        return redisMgr;
    }

    public void setRedisMgr(AleRedisManager redisMgr) {
        this.redisMgr = redisMgr;
        redisTemplate = redisMgr.getTemplate("station");
    }

    public void setLowThres(double lowThres) { this.lowThres = lowThres;}
    public void setMedThres(double medThres) {this.medThres = medThres;}
    public void setHighThres(double highThres) { this.highThres = highThres;}

    public void setAggrRecCount(int count) {aggrRecCount = count;}
    public void setModRecCount(int count) {modRecCount = count;}
    public void setSafeRecCount(int count) {safeRecCount = count;}

    public void setMaxSize(long maxSize) {this.maxSize = maxSize;}

    public Histogram getWriteHistogram() { return writHistogram; }

    public Map<String, LocationLenIndex> getLocHistMap() {
       // When there is no snapshot, a new empty map is returned, so writes into it change nothing
       // held here.
       return locHistMap == null ? new HashMap<>() : locHistMap;
    }

    /**
     * A mac dropped here loses its history entry, so prune neither deletes nor trims its location
     * history in the current batch.
     */
    public void removeLocHistMap(String mac) {
       if (locHistMap != null && locHistMap.containsKey(mac))
           locHistMap.remove(mac);
    }

    /**
     * Also resets the period in effect now; execute overrides it while memory is at or above
     * medThres.
     */
    public void setMaxRetention(int maxRetention) {
        this.maxRetention = maxRetention;
        retainPeriod = maxRetention;
    }

    public void setMaxLocHistory(int maxLocHistory) {
        this.maxLocHistory = maxLocHistory;
        locHistory = maxLocHistory;
    }

    public void setMaxCap(long maxCap) {this.maxCap = maxCap;}
    public void setSuperMaxCap(long superMaxCap) {this.superMaxCap = superMaxCap;}

    /**
     * Synchronized so overlapping calls cannot interleave the READ and WRITE steps on shared
     * fields. A call below lowThres only resets the counters and retention; any other call either
     * reads a snapshot or prunes, never both.
     */
    public synchronized void execute() {
        long rset = 0;
        long startTime = System.currentTimeMillis();
        double currUse=0, usedMem=0, dbKeys=0;
         
        try {
            // Memory is read before pruning so the before-minus-after deltas can be recorded
            // below; a missing key throws on unboxing and lands in the catch.
            Map<String, Double> memMap = RedisDBUtil.getMemUsage("station", redisMgr);
            currUse = memMap.get("currMem");
            usedMem = memMap.get("usedMem");
            dbKeys = memMap.get("dbKeys");
        
            // Check for deletion to begin 
            if (currUse < lowThres) {
                successiveRuns = 0;    // Can use to reset the successive runs count
                retainPeriod = maxRetention;
                locHistory = maxLocHistory;
                return;
            }
                        
            // A read run only times prePrune; the matching write happens on the next call.
            if (currState == State.READ) {
                prePrune(safeRecCount);
                readHistogram.update(System.currentTimeMillis() - startTime);
            } else {

                // Example: maxSize 4000 after a 300 ms write becomes 5500, and after a 1600 ms
                // write becomes 3250. Each band starts where the previous one ends, so every
                // non-negative time falls in exactly one band; a negative time falls to the final
                // else.
                if (prevExecTime != Long.MAX_VALUE) {
                    // Prev exec was before. Was it within limits?
                    prevExecHistogram.update(prevExecTime);
                    if (prevExecTime >= 0 && prevExecTime < 250) {
                        maxSize += 2000; // increase maxSize significantly
                    } else if (prevExecTime >= 250 && prevExecTime < 500) {
                        maxSize += 1500; // increase maxSize significantly
                    } else if (prevExecTime >= 500 && prevExecTime < 750) {
                        maxSize += 1000; // increase maxSize significantly
                    } else if (prevExecTime >= 750 && prevExecTime < 1000) {
                        maxSize += 500; // increase maxSize moderately
                    } else if (prevExecTime >= 1000 && prevExecTime < 1250) {
                        maxSize -= 250;  // decr maxSize
                    } else if (prevExecTime >= 1250 && prevExecTime < 1500) {
                        maxSize -= 500;  // decr maxSize
                    } else if (prevExecTime >= 1500 && prevExecTime < 2000) {
                        maxSize -= 750;  // decr maxSize
                    } else {  // prevExecTime >= 2000 ms
                        maxSize -= 1000;  // decr maxSize
                    }

                    // Example: with maxCap 50000, a maxSize of 51500 is cut back to 50000 while
                    // memory is below medThres.
                    if (currUse < medThres && maxSize > maxCap) {
                        maxSize = maxCap;   // Reset so that has a shot when medThres reacht
                    }
                }  // prevExecTime != MAX

                // High is checked before medium, so a value above both gets the stricter 1-hour,
                // 1-entry retention.
                if (currUse >= highThres) {
                    // Delete anything 1hr and above, retain 1 loc
                    retainPeriod = 1;  // prune 1hr old data
                    locHistory = 1;     // 1 locHist recs per mac
                } else if (currUse >= medThres){
                    retainPeriod = 3; // Delete anything abv 3 hr, keep 5
                    locHistory = 5;
                } else {
                    retainPeriod = maxRetention;
                    locHistory = maxLocHistory;
                }
                
                
                // successiveRuns counts write runs since memory last fell below lowThres, so the
                // boost starts on the fifth such run. Example: maxSize 140000 at high memory
                // becomes 155000 and is cut to the superMaxCap of 150000.
                if (successiveRuns > 3 && currUse >= highThres) {
                    maxSize += 15000;
                    if (maxSize > superMaxCap)
                        maxSize = superMaxCap;
                } else if (successiveRuns > 3 && currUse >= medThres) {
                    maxSize += 10000;
                    if (maxSize > superMaxCap)
                        maxSize = superMaxCap;
                }
                                
                // Gets the number of replies from the trimming transaction, 0 when prune had
                // nothing to do, or -1 when exec gave null.
                rset = prune(); 
                                
                successiveRuns++;
                
                // Memory is read again so each histogram gets before minus after; a positive value
                // means the figure dropped, and the cast to long truncates fractions.
                memMap = RedisDBUtil.getMemUsage("station", redisMgr);
                currHistogram.update(new Double(currUse - memMap.get("currMem")).longValue());
                usedHistogram.update(new Double(usedMem - memMap.get("usedMem")).longValue());
                keysHistogram.update(new Double(dbKeys - memMap.get("dbKeys")).longValue());
                delHistogram.update(System.currentTimeMillis() - startTime);
                delKeysHistogram.update(rset);                            
            }
                                                        
        } catch (Throwable t) {
            LOG.error("Error with pruning service "+t.getMessage(), t);    
        }
    }
    
    
    /**
     * Reads one page of up to recCount hashed macs, oldest modTime first, and snapshots each mac's
     * location history list. Rows whose mac is null or has an empty list are dropped from
     * sortList. Rows older than retainPeriod also get their station IP looked up and set
     * pruneHashedMac. The offset advances by recCount on each read, so later reads walk further
     * into the sorted set.
     */
    public void prePrune(int recCount) {

        if (currState == State.WRITE) {
            // prePrune tried earlier, but needs to succeed before next READ
            return;
        }

        // Create locHist Map after previous locHist Map is exhausted completely.
        if (locHistMap != null && !locHistMap.isEmpty()) {
            currState = State.WRITE;
            return;
        }

        try {
           List<String> hashFlds = Arrays.asList("h_mac", "mac", "modTime");
           List<String> dispFlds = Arrays.asList("mac", "modTime");

           long size = redisTemplate.boundSetOps(KeyUtils.hashedMacSet()).size();
           // Example: with a set size of 6000 and an offset of 7500, the read restarts at the
           // first page.
           if (prevQueryOffset > size)
              prevQueryOffset = 0;

           // Sorting ascending by each hash's modTime puts the oldest macs first; the limit takes
           // recCount elements starting at the offset.
           SortCriterion<String> qry = SortQueryBuilder.sort(KeyUtils.hashedMacSet())
                                                       .by("h_mac:*->modTime")
                                                       .order(SortParameters.Order.ASC).limit(new SortParameters.Range(prevQueryOffset, recCount));

            prevQueryOffset += recCount;

            // Fetch the set element itself
            qry.get("#");

            // Together with "#", this gives three values per element in the same order as
            // hashFlds, which bulkMapper relies on.
            for (String field : dispFlds) {
                qry = qry.get("h_mac:*->" + field);
            }

            BulkMapper<Map<String, String>, String> bulkMapper = new BulkMapper<Map<String, String>, String>() {

               @Override
               public Map<String, String> mapBulk(List<String> bulk) {
                  // LinkedHashMap keeps the h_mac, mac, modTime order, so later loops see mac
                  // before modTime.
                  Map<String, String> map = new LinkedHashMap<String, String>();
                  Iterator<String> iterator = bulk.iterator();
                  for (String field : hashFlds) {
                     map.put(field, iterator.next());
                  }

                  return map;

               }

            };

            // Maps are created before the sort, so if the sort fails they stay empty and the
            // finally block sets locHistMap back to null.
            locHistMap = new HashMap<>();
            macStnMap = new HashMap<>();
            sortList = redisTemplate.sort(qry.build(), bulkMapper);

            for (Iterator<Map<String, String>> it = sortList.iterator(); it.hasNext(); ) {
               Map<String, String> hmacs = it.next();
               long listLen=0, modTime=0;
               String mac = null;
               long lastVal=0;

               // Because mac comes before modTime, a continue on a null mac or an empty list skips
               // only that key; modTime is still parsed.
               for (String key : hmacs.keySet()) {

                  if (key.equals("mac")) {
                     mac = hmacs.get(key);
                     if (mac == null)
                        continue;

                     try {
                        listLen = redisTemplate.boundListOps(KeyUtils.locationHistoryForMacId(mac)).size();
                        if (listLen == 0)
                           continue;
                        lastVal = Long.parseLong(redisTemplate.boundListOps(KeyUtils.locationHistoryForMacId(mac)).index(listLen - 1));

                        long firstVal = Long.parseLong(redisTemplate.boundListOps(KeyUtils.locationHistoryForMacId(mac)).index(0));
                        // Example: a 5-entry list with tail id 100 should have head id 104; any
                        // other head is counted as a mismatch but still snapshotted.
                        if ((lastVal + (listLen-1)) != firstVal)   // Some integrity issue
                           locationMismatchCounter.inc();

                        LocationLenIndex idx = new LocationLenIndex(listLen, lastVal, firstVal,
                              redisTemplate.boundListOps(KeyUtils.locationHistoryForMacId(mac)).range(0, -1));
                        locHistMap.put(mac, idx);
                     } catch (Throwable x) {
                        // A failure on one mac is logged and skipped, so the rest of the page is
                        // still read.
                        LOG.error("Unexpected error  ", x);
                     }
                  } else if (key.equals("modTime")) {
                     modTime = Long.parseLong(hmacs.get(key));
                  }
               }

               // Example: with retainPeriod 6, the cutoff is now minus 21,600,000 ms; only rows
               // older than that get a station IP lookup and turn on the full deletion pass.
               if (modTime < (System.currentTimeMillis() - retainPeriod * 60 * 60 * 1000)) {
                  // Get the station IP address and incrementally build a set to be deleted
                  String stnIp = (String) redisTemplate.boundHashOps(KeyUtils.stationIdForHash(mac)).get("sta_ip_address.addr");
                  if (stnIp != null)
                     macStnMap.put(mac, stnIp);
                  pruneHashedMac = true;
               }

               // Rows whose mac was null or had no history leave sortList, so prune neither
               // deletes nor trims them.
               if (listLen == 0)
                  it.remove();
            }
        } finally {
           // Only a non-empty snapshot moves the state to WRITE; otherwise the next call reads
           // again.
           if (locHistMap.isEmpty())
              locHistMap = null;
           else
              currState = State.WRITE;
        }
    }
    
    /**
     * Runs only in WRITE with a non-empty snapshot, then always returns to READ.
     */
    public int prune() {
        
        if (currState == State.READ) {
            return 0;
        }
        
        if (locHistMap == null || locHistMap.isEmpty()) {
            currState = State.READ;
            return 0;
        }

        List<Object> rset = null;

        long startTime = System.currentTimeMillis();
        try {
            // First pass: for each row older than the retention cutoff, queues deletion of the
            // mac's whole record, namely its history entries and list, presence, floor and station
            // set memberships, station hash, IP key and hashed mac entry.
            if (pruneHashedMac) {
                rset = redisTemplate.execute(new SessionCallback<List<Object>>() {

                    @Override
                    public <K, V> List<Object> execute(RedisOperations<K, V> operations) throws DataAccessException {

                        // MULTI queues the commands that follow, and they apply together when exec
                        // runs.
                        redisTemplate.multi();
                        long counter = 0;

                        // Continue from previous incomplete state
                        for (Iterator<Map<String, String>> it = sortList.iterator(); it.hasNext(); ) {
                            Map<String, String> hmacMap = it.next();
                            String hashedMac = null;
                            long modTime=0;
                            String mac = null;

                            for (Iterator<String> it1 = hmacMap.keySet().iterator(); it1.hasNext(); ) {
                                String key = it1.next();

                                if (key.equals("h_mac")) {
                                    hashedMac = hmacMap.get(key);
                                } else if (key.equals("mac")) {
                                    mac = hmacMap.get(key);
                                } else if (key.equals("modTime")) {
                                    modTime = Long.parseLong(hmacMap.get(key));
                                }
                            }

                            // The cutoff is recomputed for each row, so it moves forward slightly
                            // as the loop runs.
                            long period = System.currentTimeMillis() - (retainPeriod * 60 * 60 * 1000);
                            if (modTime < period) {

                                if (locHistMap.containsKey(mac)) {
                                   LocationLenIndex idx = locHistMap.get(mac);
                                   long len = idx.len;
                                   if (len == 0) {   // Clearly some issue
                                      locHistMap.remove(mac);
                                      continue;
                                   }

                                   counter += (len - locHistory);

                                   for (int i=0; i <  len; i++) {
                                        redisTemplate.delete(KeyUtils.locationIdForHashHistory(mac, idx.hist.get(i)));
                                        redisTemplate.boundListOps(KeyUtils.locationHistoryForMacId(mac)).rightPop();
                                   }

                                    redisTemplate.delete(KeyUtils.locationHistoryForMacId(mac));
                                    locHistMap.remove(mac);
                                }
                                redisTemplate.delete(KeyUtils.presenceIdForHash(mac));

                                redisTemplate.boundZSetOps(KeyUtils.MacByFloorIdZSet()).remove(mac);
                                // The in-process floor cache entry is removed at once, while the
                                // queued Redis commands take effect only at exec.
                                String oldFlr = AleRedisManager.macToFloorCache.get(mac);
                                if (oldFlr != null)
                                    redisTemplate.boundSetOps(KeyUtils.floorIdForHash(oldFlr)).remove(mac);

                                AleRedisManager.macToFloorCache.remove(mac);

                                // station hash associated, unassociated etc
                                redisTemplate.boundSetOps(KeyUtils.associatedStations()).remove(mac);
                                redisTemplate.boundSetOps(KeyUtils.unAssociatedStations()).remove(mac);
                                redisTemplate.boundSetOps(KeyUtils.stations()).remove(mac);
                                redisTemplate.delete(KeyUtils.stationIdForHash(mac));

                                if (macStnMap.containsKey(mac))
                                    redisTemplate.delete("StIP:"+macStnMap.get(mac));

                                //hashed mac
                                redisTemplate.delete(KeyUtils.globalHashedMacHash(hashedMac));
                                redisTemplate.boundSetOps(KeyUtils.hashedMacSet()).remove(hashedMac);
                            }
                        }
                        // Hands this pass's count to the trimming pass through the static field.
                        totRec = counter;
                        return redisTemplate.exec();
                    }
                });
            }

            // Second pass: trims each remaining mac's history to locHistory entries and removes
            // each processed row, stopping once the running count reaches maxSize. Rows left in
            // sortList, with their locHistMap entries, let the next call resume.
            rset = redisTemplate.execute(new SessionCallback<List<Object>>() {

                @Override
                public <K,V> List<Object> execute(RedisOperations<K,V> operations) throws DataAccessException {
               
                    redisTemplate.multi();
                    // Starting from the first pass's count means full deletions also use up the
                    // maxSize budget.
                    long counter = totRec;
                    
                    for (Iterator<Map<String, String>> it = sortList.iterator(); it.hasNext();) {
                        Map<String, String> hmacMap = it.next();
                        
                        for (Iterator<String> it1 = hmacMap.keySet().iterator(); it1.hasNext();) {
                            String key = it1.next();
                            
                            if (key.equals("mac")) {
                                
                                String mac = hmacMap.get(key);
                                if (mac == null)
                                    continue;

                                if (locHistMap.containsKey(mac)) {
                                   LocationLenIndex idx = locHistMap.get(mac);
                                   long len = idx.len;
                                   if (len == 0) {   // Clearly some issue
                                      it1.remove();
                                      continue;
                                   }

                                   // This is negative when the list is shorter than locHistory,
                                   // and the loop below then pops nothing.
                                   counter += (len - locHistory);

                                   // Deletes the location hashes of the len minus locHistory oldest
                                   // timestamps, read from the tail of the history in prePrune, and
                                   // pops the same number off the right end of the list. For example,
                                   // len 10 and locHistory 5 keep the 5 newest timestamps.
                                   for (int i = (int) len - 1; i >= locHistory; i--) {
                                        redisTemplate.delete(KeyUtils.locationIdForHashHistory(mac, idx.hist.get(i)));
                                        redisTemplate.boundListOps(KeyUtils.locationHistoryForMacId(mac)).rightPop();
                                   }

                                    it1.remove();
                                    locHistMap.remove(mac);
                                } else {
                                    it1.remove();
                                }
                            }
                        }
                        it.remove();
                        // Example: with maxSize 4000 and 9 per mac, the loop stops after the 445th
                        // row (total 4005); that row is already removed and the rest remain.
                        if (counter >= maxSize) {
                           totRec += counter;
                           break;
                        }
                    }
                    return redisTemplate.exec();
                }                    
            }); // redisTemplate.execute
           }  finally {
                // The time is recorded only when the trimming pass hit maxSize or the first pass
                // counted at least half of it; otherwise the previous timing stays.
                if (totRec >= (maxSize/2))
                   prevExecTime = System.currentTimeMillis()- startTime;

                totRec = 0;
                pruneHashedMac = false;
                // A partly consumed snapshot is kept, so the next prePrune hands control straight
                // back to prune.
                if (locHistMap.isEmpty())
                   locHistMap = null;      // Can recreate afresh
                // Station IPs are used only by the first pass, which runs only right after a fresh
                // read.
                macStnMap = null;
                currState = State.READ;
        }
            
        return rset == null?-1:rset.size();        
    }

    /**
     * Snapshot of one mac's history list: its length, the id at the tail, the id at the head and
     * the timestamps it holds, newest first.
     */
    class LocationLenIndex {
        public final long len;
        public final long lastVal;
        public final long firstVal;
        public final List<String> hist;

        public LocationLenIndex(final long len, final long lastVal, final long firstVal, final List<String> hist) {
            this.len = len;
            this.lastVal = lastVal;
            this.firstVal = firstVal;
            this.hist = hist;
        }

    }
}
