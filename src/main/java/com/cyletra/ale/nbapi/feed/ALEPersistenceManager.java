/*
 * Persists incoming events to Redis through the message service's Redis manager. Producers call
 * addMessage to fill a bounded queue, and a daemon thread started by the constructor loops in
 * handleMessages: it takes a batch, groups it by each event's topic and sends each group to the
 * matching store method. For the location and rssi topics, writes alternate between two databases.
 * A running message count is compared with thresholds derived from configured memory. Crossing the
 * lower one hands a FULL other database to the DBPruner thread, and crossing the higher one
 * switches the active template to an IDLE other database. Both threads share the per-database
 * states held in AtomicReferences.
 */
package com.cyletra.ale.nbapi.feed;

import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

public class ALEPersistenceManager implements INbMsgHandler,MsgUtil{
	private CENbMessageService msgSrvcRef;
	/**
	 * Each database cycles IDLE, ACTIVE (taking writes), FULL (switched away from), IN_PRUNE
	 * (queued for pruning), then back to IDLE. Every transition uses compareAndSet, so an
	 * unexpected state makes the surrounding Preconditions check throw.
	 */
	private enum DB_STATE{IDLE, ACTIVE, FULL, IN_PRUNE};
	/**
	 * Capacity 200000; addMessage blocks the producer while the queue is full.
	 */
	final BlockingQueue<CEEvent> queue = new ArrayBlockingQueue<CEEvent>(200000);
	private String name;
	private int batchSize = CENbMessageService.BATCH_SIZE;
	List<CEEvent> batch = new ArrayList<CEEvent>(batchSize);
	/**
	 * Divisor that turns configured memory into a message capacity in checkForDBChange.
	 */
	private long recordSize = 600;
	static final Logger LOG = LoggerFactory.getLogger(ALEPersistenceManager.class);
	final Meter storeMsgsMeter = CENbMessageService.metricsRegistry.meter(MetricRegistry.name(ALEPersistenceManager.class, "storeMsgsMeter-rate"));
	/**
	 * Start of the rate window logged at a database switch; it is reset together with count and
	 * batchCount.
	 */
	private long now = System.currentTimeMillis();
	private long count = 0L;
	private long batchCount = 0L;
	private long incomingCount = 0;
	private long configMemory = 0;
	String msgTopic;
	public static double DB_FULL_THRESHOLD = 0.80;
	/**
	 * Evaluated once when the class loads, giving 0.40 with the default, so later assignments to
	 * DB_FULL_THRESHOLD do not move it.
	 */
	public static double DUMP_OTHERDB_THRESHOLD = DB_FULL_THRESHOLD/2;
	
	//TODO - set of vars for two DB's 
	String dbKey;
	INbMsgHandler pruneThread;
	/**
	 * Read and changed by both the persistence thread and the pruner thread, hence atomic
	 * references.
	 */
	AtomicReference<DB_STATE> firstDBState = new AtomicReference<ALEPersistenceManager.DB_STATE>(DB_STATE.IDLE);
	AtomicReference<DB_STATE> secondDBState = new AtomicReference<ALEPersistenceManager.DB_STATE>(DB_STATE.IDLE);
	
	public ALEPersistenceManager(String name, CENbMessageService ceNbMessageService, String msgTopic) {
		msgSrvcRef = ceNbMessageService;
		this.name = name;
		this.msgTopic = msgTopic;
		// The first database starts ACTIVE and the second IDLE, so the first switch always targets
		// the second.
		firstDBState.compareAndSet(DB_STATE.IDLE, DB_STATE.ACTIVE);
		secondDBState.compareAndSet(DB_STATE.IDLE, DB_STATE.IDLE);
		startPersistenceMgr();
		pruneThread = new DBPruner("PruneThread");
		// Other topics leave dbKey null; isMultipleDb keeps them out of the switching logic.
		if (msgTopic.equalsIgnoreCase("location")) {
			dbKey = LOC_DB1;
		}else if (msgTopic.equalsIgnoreCase("rssi")) {
			dbKey = RSSI_DB1;
		}
		//for now use only first location DB for loca and RSSI
	}

	private List<CEEvent> takeBatch() throws InterruptedException {
		// Blocks until at least one event arrives, then drains up to batchSize more, so a batch
		// can hold batchSize + 1 events. The previous batch is cleared here, even if it failed,
		// and batchSize is read now, after init has set ale.batchSize.
		batch.clear();
		batchSize = CENbMessageService.BATCH_SIZE;
		batch.add(queue.take());
		LOG.debug("ALEPersistenceManager: takeBatch():"+" Batch size = "+batchSize);
		queue.drainTo(batch, batchSize);
		return batch;
	}
	
	// Batch it ; shuffle it
	private ImmutableListMultimap<String, CEEvent> groupMessagesByTopic(List<CEEvent> eventsList) {
		// Groups keep the batch's event order within each topic. Guava's index throws if a topic
		// is null, and the outer catch in handleMessages then drops the whole batch.
		ImmutableListMultimap<String, CEEvent> grouped = Multimaps.index(eventsList, new Function<CEEvent, String>() {
		@Override
		public String apply(CEEvent evt) {
				return evt.topic;
			}
		});
		return grouped;
	}
	
	private void dispatchMessages(String topic, ImmutableList<CEEvent> evtCollection) {
		// Matching is exact and case-sensitive. Unknown topics are logged and dropped, and
		// visibility_rec events are dropped without a log.
		switch (topic) {
		case "station":
			msgSrvcRef.getRedisMgr().storeStationEvents(evtCollection);
			break;
		case "location":
			msgSrvcRef.getRedisMgr().storeLocationEvent(evtCollection);
			break;
		case	"presence":
			msgSrvcRef.getRedisMgr().storePresenceEvent(evtCollection);
			break;
		case "campus":
			msgSrvcRef.getRedisMgr().storeCampusEvent(evtCollection);
			break;
		case "building":
			msgSrvcRef.getRedisMgr().storeBuildingEvent(evtCollection);
			break;
		case "floor":
			msgSrvcRef.getRedisMgr().storeFloorEvent(evtCollection);
			break;
		case "radio":
			msgSrvcRef.getRedisMgr().storeRadioEvent(evtCollection);
			break;
		case	"access_point":
			msgSrvcRef.getRedisMgr().storeAccessPointEvent(evtCollection);
			break;
		case "virtual_access_point":
			msgSrvcRef.getRedisMgr().storeVirtAccessPointEvent(evtCollection);
			break;
		case "application":
			msgSrvcRef.getRedisMgr().storeApplicationEvent(evtCollection);
			break;
		case "destination":
			msgSrvcRef.getRedisMgr().storeDestinationEvent(evtCollection);
			break;
		case "visibility_rec":
			// Visibility records are not routed to persist.
			break;
		case "rssi":
			msgSrvcRef.getRedisMgr().storeRSSIEvent(evtCollection);
			break;
		case "geofence":
			msgSrvcRef.getRedisMgr().storeGeoFenceEvent(evtCollection);
			break;
		case "controller":
			msgSrvcRef.getRedisMgr().storeControllerEvent(evtCollection);
			break;
		default:
			LOG.error(topic+" message are not handled and hence not stored.");
			break;
		}
	}

	
	/**
	 * Clears both databases of this topic before use. Any failure is only logged, so startup goes
	 * on.
	 */
	void init() {
		
		try {
			if (msgTopic.equals("location")) {
				RedisDBUtil.doPrune(LOC_DB1, "location", msgSrvcRef.getRedisMgr());
				RedisDBUtil.doPrune(LOC_DB2, "location", msgSrvcRef.getRedisMgr());
			}else if (msgTopic.equals("rssi")) {
				RedisDBUtil.doPrune(RSSI_DB1, "rssi", msgSrvcRef.getRedisMgr());
				RedisDBUtil.doPrune(RSSI_DB2, "rssi", msgSrvcRef.getRedisMgr());
			}
		} catch (Throwable e) {
			LOG.error("DB clean during init failed "+e);
		}
	}
	
	/**
	 * An id containing the First ordinal's name maps to firstDBState; every other id maps to
	 * secondDBState.
	 */
	private AtomicReference<DB_STATE> getDBCurrentState(String dbId) {
		if (dbId.indexOf(DB_ORDINALS.First.toString()) > -1) {
			return firstDBState;
		}else {
			return secondDBState;
		}
	}
	
	/**
	 * Switches only when the other database is IDLE. The other database becomes ACTIVE, the
	 * current one must go from ACTIVE to FULL or Preconditions throws, dbKey swaps, and then the
	 * topic's template map supplies the new active template. Returns true only when that template
	 * is found and installed.
	 */
	private boolean changeDB() {
		//1) Compare and set other DB base on which current DB mapping getOtherDB
		//2) Set current DB
		String otherDb = getOtherDBId(msgTopic, dbKey);
		AtomicReference<DB_STATE> otherDbCurrentState = getDBCurrentState(otherDb);
		AtomicReference<DB_STATE> currentDbCurrentState = getDBCurrentState(dbKey);
		
		if (otherDbCurrentState.get().equals(DB_STATE.IDLE)){
			otherDbCurrentState.compareAndSet(DB_STATE.IDLE, DB_STATE.ACTIVE);
			Preconditions.checkState(currentDbCurrentState.compareAndSet(DB_STATE.ACTIVE, DB_STATE.FULL), "Set for DB "+dbKey+ " failed ");
			LOG.info("DB change in process oldDB: " +dbKey);
			dbKey = otherDb;
			if (msgTopic.equals("location")) {
				StringRedisTemplate dbRef = getOtherDBRef(otherDb,msgSrvcRef.getRedisMgr().getLocTemplateMap());
				if (null!=dbRef) {
					msgSrvcRef.getRedisMgr().setActiveLocationtemplate(dbRef);
					return true;
				}
			}else if (msgTopic.equals("rssi")) {
				StringRedisTemplate dbRef = getOtherDBRef(otherDb,msgSrvcRef.getRedisMgr().getRssiTemplateMap());
				if (null!=dbRef) {
					msgSrvcRef.getRedisMgr().setActiveRssitemplate(dbRef);
					return true;
				}
			}
		}else{
			LOG.error("DB state not IDLE for topic "+msgTopic+" - "+otherDbCurrentState.get());
		}
		LOG.error("change DB failed for topic "+msgTopic);
		return false;
	}
	
	/**
	 * Returns null, after logging, when the map has no template for dbId.
	 */
	private StringRedisTemplate getOtherDBRef(String dbId, Map<String,StringRedisTemplate> dbRefRepo) {
		StringRedisTemplate dbRef = dbRefRepo.get(dbId);
		if (dbRef == null) {
			LOG.error("DB Reference null for "+dbId);
			return null;
		}
		LOG.info("DB change in process NewDB: " +dbId);
		return dbRef;
	}
	
	
	/**
	 * Throws for topics other than location and rssi, or for an id naming neither ordinal. For
	 * location, LOC_DB1 returns LOC_DB2 and any other valid id returns LOC_DB1; rssi works the
	 * same way.
	 */
	private static String getOtherDBId(String topic, String currentDB) {
		if ((!topic.equals("location")) && (!topic.equals("rssi"))) {
			throw new IllegalArgumentException("Not exepcted topic "+topic);
		}
		

		
		if (currentDB.indexOf(DB_ORDINALS.First.toString()) > -1
				|| currentDB.indexOf(DB_ORDINALS.Second.toString()) > -1) {
			//valid DB
		}else{
			throw new IllegalArgumentException("Not exepcted currentDB "+currentDB);
		}

		String otherDbId="";
		if (topic.equals("location")) {
			otherDbId = currentDB.equals(LOC_DB1)? LOC_DB2:LOC_DB1;
		}else if (topic.equals("rssi")) {
			otherDbId = currentDB.equals(RSSI_DB1)? RSSI_DB2:RSSI_DB1;
		}	
		return otherDbId;
	}

	
	private boolean isMultipleDb() {
		//Only location and rssi has 2 DB Strategy
		if (    (!msgTopic.equalsIgnoreCase("location")) &&
				(!msgTopic.equalsIgnoreCase("rssi"))
		) {
			return false;
		}else {
			return true;
		}
	}

	
	/**
	 * Configured memory is read once and cached, with a fallback of 3 GiB when it reads 0. Example
	 * with the fallback: 3221225472/600 = 5368709 by long division, times 0.80 gives an allowed
	 * count of 4294967, and times 0.40 gives a prune threshold of 2147483. A FULL other database
	 * is queued for pruning before any switch is tried, so no switch happens in a call that queues
	 * a prune.
	 */
	private boolean checkForDBChange(long msgCount) throws Exception {
		if (configMemory==0) {
			configMemory = RedisDBUtil.getConfigMem(msgTopic, msgSrvcRef.getRedisMgr());
			if (configMemory==0){
				configMemory = 3*1024*1024*1024L;
			}
		}
		long allowedMsgCount = (long)((configMemory/recordSize)*DB_FULL_THRESHOLD);
		long pruneThreshold = (long)((configMemory/recordSize)*DUMP_OTHERDB_THRESHOLD);
				
		if (msgCount > pruneThreshold) {
			String otherDb = getOtherDBId(msgTopic, dbKey);
			AtomicReference<DB_STATE> otherDbCurrentState = getDBCurrentState(otherDb);
			
			// The CAS to IN_PRUNE makes each FULL period queue exactly one prune. Later batches
			// fall through to changeDB, which fails and logs until the pruner sets the database
			// back to IDLE.
			if (otherDbCurrentState.get().equals(DB_STATE.FULL)){
				Preconditions.checkState(otherDbCurrentState.compareAndSet(DB_STATE.FULL, DB_STATE.IN_PRUNE), "DB enqueue for prune failed "+otherDbCurrentState.get()+ " - "+otherDb);
				PruneMsg m = new PruneMsg();
				m.dbId = otherDb;
				m.cmdSubmitted = System.currentTimeMillis();
				// Throws IllegalStateException when the pruner's queue of 5 is full;
				// handleMessages catches it.
				pruneThread.addMessage(m);
				
				LOG.info("DB enqueued for Pruning "+otherDb);
				
			}else if (msgCount > allowedMsgCount && changeDB()){
				//Changed current DB; a failed change keeps the count, so the next batch tries again
				// Forces getConfigMem to be read again for the new DB.
				configMemory=0;
				return true;
			}
			
		}
		
		return false;
	}


	
	
	@Override
	public void handleMessages() {
		// Runs forever on the daemon thread, and the outer catch keeps the loop alive after any
		// error.
		while(true) {
			try {
				List<CEEvent> eventsList = takeBatch();
				
				//TODO - Count based DB change control
				if (eventsList != null) {
					count += eventsList.size();
					try {
						// count is cumulative since the last DB switch, so the thresholds
						// compare against messages written to the current DB.
						if ((isMultipleDb()) && 
								(checkForDBChange(count ))
						) {
							long time = System.currentTimeMillis()-now ;// In milliseconds
							// Logs the throughput since the last switch and the average batch
							// size.
							LOG.debug("Stored "+1000*count/(time)+" msgs/sec in "+" "+(count/batchCount)+" queuesize "+queue.size());
							LOG.debug("HandleMessages(): BatchSize = "+batchSize);
							// Only a successful switch resets these counters, so they measure
							// activity per database.
							incomingCount=0L;
							count = 0L;
							now = System.currentTimeMillis();
							batchCount =0L;
						}
					} catch (Throwable ex) {
						// After a failure here, continue skips grouping and dispatch for this
						// batch, though count already includes it.
						LOG.error("Unexpected error  ", ex);
						LOG.error(ex.getMessage(), ex);
						//TODO: Should this go in retry queue?
						continue;
					}
					ImmutableListMultimap<String, CEEvent> groupedEvts = groupMessagesByTopic(eventsList);
					// Topics are visited in the order of their first event in the batch.
					for (String topic : groupedEvts.asMap().keySet()) {
						ImmutableList<CEEvent> evtCollection = groupedEvts.get(topic); //<-- this returns ImmutableList
						dispatchMessages(topic, evtCollection);
					}
					/// Mark Meters so as to get instantaneous statistics
					storeMsgsMeter.mark(eventsList.size());
					msgSrvcRef.getRedisMgr().getPruneSvc().getWriteHistogram().update(eventsList.size());
					batchCount ++;
				}
			} catch (Throwable e) {
				LOG.error(e.getMessage(),e);
			}
		}		
	}

	// Accept event from any of the queues
	@Override
	public void addMessage(Object obj) throws InterruptedException {
		// A non-CEEvent argument throws ClassCastException. put blocks while 200000 events are
		// waiting.
		CEEvent evt = (CEEvent)obj;
		queue.put(evt);
		incomingCount++;

	}
	
	private void startPersistenceMgr() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				handleMessages();
			}
		});
		// As a daemon thread it does not keep the JVM alive.
		t.setDaemon(true);
		t.setName(name);
		t.start();
	}
	
	/**
	 * Inner class that uses the outer instance's msgTopic, msgSrvcRef and database states. Its own
	 * queue, which hides the outer one, holds at most 5 prune requests.
	 */
	class DBPruner implements INbMsgHandler,MsgUtil {
		private BlockingQueue<PruneMsg> queue = new ArrayBlockingQueue<PruneMsg>(5);
		private String name;
		
		DBPruner(String name) {
			this.name = name;
			startDBPruner();
		}
		
		private void startDBPruner() {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
				handleMessages();
				}
			});
			t.setDaemon(true);
			t.setName(name+" - "+msgTopic);
			t.start();
		}

		@Override
		public void handleMessages() {
			while (true) {
				try {
					// Requests are handled one at a time. Only after doPrune returns does the
					// database go from IN_PRUNE to IDLE, which makes it eligible for the next
					// changeDB.
					PruneMsg msg = queue.take();
					List<PruneMsg> batch = new ArrayList<ALEPersistenceManager.PruneMsg>(1);
					batch.add(msg);
					processBatch(batch);
					//Mark done
					AtomicReference<DB_STATE> dbCurrentState = getDBCurrentState(msg.dbId);
					Preconditions.checkState(dbCurrentState.compareAndSet(DB_STATE.IN_PRUNE, DB_STATE.IDLE), "Change of state failed for db "+msg+" - "+dbCurrentState.get());
					long done = System.currentTimeMillis();
					LOG.error("DB Prune done for "+msg.dbId+ " in "+(done-msg.cmdSubmitted)+" prune delay "+(msg.cmdPickedUp-msg.cmdSubmitted));
				} catch (Throwable t) {
					LOG.error("Exception in DBPruning thread " + t );
				}
			}
		}

		private void processBatch(List<PruneMsg> batch) throws Throwable {
			PruneMsg pruneMsg = batch.get(0);
			// Stamped before pruning, so the logged prune delay is the time spent waiting in the
			// queue and done minus cmdSubmitted is the total time.
			pruneMsg.cmdPickedUp = System.currentTimeMillis();
			
			RedisDBUtil.doPrune(pruneMsg.dbId, msgTopic, msgSrvcRef.getRedisMgr());
			
			LOG.info("DB Pruning done "+pruneMsg);
			
		}

		@Override
		public void addMessage(Object msg) throws InterruptedException {
			PruneMsg pruneMsg = (PruneMsg)msg;
			// offer does not block, so the persistence thread fails at once instead of waiting on
			// the pruner.
			boolean bAccepted = queue.offer(pruneMsg);
			if (!bAccepted) {
				LOG.error("Add to DBPrune failed. Queue size "+queue.size());
				throw new IllegalStateException("Running out of space in DBPrune Queue");
			}
		}
		
	}
	
	
	/**
	 * Carries the database id and two timestamps in milliseconds: when the request was queued and
	 * when the pruner picked it up.
	 */
	final class PruneMsg{
		String dbId;
		long cmdSubmitted;
		long cmdPickedUp;
	}
}
