package com.cyletra.ale.nbapi.feed.redis;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * This class provides a singleton Query Service
 * It uses a queue of query criteria to be serviced
 * Each query is run against the matching topic templates
 * 
 * Results are stored in a cache keyed by the query uuid and expire 10 minutes after being written
 *
 */
public class QueryService  implements Serializable {
   /**
    * Together with readResolve, this keeps deserialisation from producing a second service.
    */
   private static final long serialVersionUID = -537123755858810848L;
   private static Logger LOG = LoggerFactory.getLogger(QueryService.class);
   /**
    * A full queue makes addQuery wait up to 1 second on each of 6 offers, so about 6 seconds in
    * all, before it returns null.
    */
   static final int maxQueueSize = 500;
   /**
    * At most 100 result sets are held. Evicted entries also leave localResultSet through
    * RemoveListener.
    */
   static final long maxCacheSize = 100;
   private BlockingQueue<QueryCriteria> qryQueue;
   private AleRedisManager redisMgr;
   /**
    * Mirrors the cache keys. RemoveListener keeps it in step on removal and expiry.
    */
   private Set<String> localResultSet =   Collections.synchronizedSet(new HashSet<String>()); // Local Keys for all results in the cache
   private RemovalListener<String,List<Map<String,String>>> removeListener;
   private Cache<String,List<Map<String,String>>> resultCache;
   
   
   private enum State {
      RUNNING,
      COMPLETED};
   private State currState;
   	
   /**
    * The holder class creates the instance on the first getInstance call, under the JVM's
    * class-initialisation lock.
    */
   private static class QrySvcLoader {
      private static final QueryService _instance = new QueryService();
   }
   
   private QueryService() {
      this.qryQueue = new LinkedBlockingQueue<QueryCriteria>(QueryService.maxQueueSize);
      this.currState = State.COMPLETED;
      this.removeListener = new RemoveListener();
      this.resultCache = CacheBuilder.newBuilder().maximumSize(QueryService.maxCacheSize).removalListener(removeListener).expireAfterWrite(10, TimeUnit.MINUTES).build();
      // During holder initialisation _instance is still null, so the first construction passes.
      // Any later construction, such as through reflection, throws.
      if (QrySvcLoader._instance != null) {
         LOG.error("IllegalStateException - QueryService already instantiated. Use getInstance");
      	 throw new IllegalStateException("QueryService already instantiated. Use getInstance");
      }
   }
 
   public static QueryService getInstance() {
      return QrySvcLoader._instance;
   }
 
   /**
    * Deserialisation hands back the singleton instead of a new copy.
    */
   private QueryService readResolve() {
      return QrySvcLoader._instance;
   }
 
   public void setRedisMgr(AleRedisManager redisMgr) {
      this.redisMgr = redisMgr;
   }
   
   /**
    * Queued queries are only taken off the queue once init has started the dispatcher thread.
    */
   @PostConstruct
   protected void init() {
      LOG.info("Starting Query Manager");
      startQryMgr();
  } 
   /**
    * Method to add a new query to the QueryService
    * @param method
    * @return
    */
   public String addQuery(String method) {
   	// A null return means nothing was queued.
   	if ((method == null) || (method.length() == 0)) {
   		LOG.error("Invalid query string. Query String null or empty");
   		return null;
   	}
   	String uuid = UUID.randomUUID().toString();
   	QueryCriteria qry = new QueryCriteria();
   	qry.setMethod(method);
   	qry.setUUID(uuid);
   	boolean added = false;
   	try {
   		// The first offer waits up to 1 second, then up to 5 retries follow. An interrupt is
   		// logged and counts as a failed attempt.
   		added = qryQueue.offer(qry,1,TimeUnit.SECONDS);
   	} catch (InterruptedException e) {
   		LOG.error("Interrupted Exception adding query to queue. Message:"+e.getMessage(), e);
   	}
   	if (!added) {
         for (long retry=0; retry<5; retry++) {
            try {
               added = qryQueue.offer(qry,1,TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            	LOG.error("Interrupted Exception adding query to queue. Retry:"+retry+". Message:"+e.getMessage(), e);
            }
            if (added) {
               break;
            }
         }
   	}
		return (added) ? uuid : null;  // Null indicates failure to queue up 
   }   

   /**
    * Method to add a new query to the QueryService
    * @param method
    * @param params
    * @return
    */
   public String addQuery(String method, Object ... params) {
   	if ((method == null) || (method.length() == 0)) {
   		LOG.error("Invalid query string. Query String null or empty with object... args");
   		return null;
   	}
   	String uuid = UUID.randomUUID().toString();
   	QueryCriteria qry = new QueryCriteria();
   	qry.setMethod(method);
   	// Parameters keep their call order. With no parameters the list stays empty, and service then
   	// routes the query as a multi-argument one.
   	qry.setArgs(params);
   	qry.setUUID(uuid);
   	boolean added = false;
   	try {
   		added = qryQueue.offer(qry,1,TimeUnit.SECONDS);
   	} catch (InterruptedException e) {
   		LOG.error("Interrupted Exception adding query to queue with object... args. Message:"+e.getMessage(), e);
   	}
   	if (!added) {
   		for (long retry=0; retry<5; retry++) {
   			try {
   				added = qryQueue.offer(qry,1,TimeUnit.SECONDS);
   			} catch (InterruptedException e) {
   				LOG.error("Interrupted Exception adding query to queue with object... args. Retry:"+retry+". Message:"+e.getMessage(), e);
   			}
   			if (added) {
   				break;
   			}
   		}
   	}
		return (added) ? uuid : null;  // Null indicates failure to queue up 
   }   

   
   /**
    * A daemon thread, so the dispatcher does not keep the JVM alive.
    */
   private void startQryMgr() {
   	Thread t = new Thread(new Runnable() {
			public void run() { handleQueries(); }
		});
		t.setDaemon(true);
		t.setName("QueryManager");
		t.start();
   }
   

  
   private void handleQueries() {
   	while (true) {
   		// While a service run has marked the state RUNNING, the loop re-checks every second
   		// instead of taking the next query.
   		if (currState == State.RUNNING) {
   			try { 
   				Thread.sleep(1000); 
   				continue; 
   			} catch (InterruptedException e) {   
   				LOG.error("Interrupted Exception - Sleeping on already running thread in handleQueries. Message:"+e.getMessage(), e);
   				continue;
   			}
   		}
   		QueryCriteria query = null;
   		try {
   			query = qryQueue.take();
   		} catch (InterruptedException e) {
   			LOG.error("Interrupted Exception - Extracting from queue in handleQueries. Message:"+e.getMessage(), e);
   		}
   		// query stays null after an interrupted take, so the loop tries again.
   		if (query == null) {
   			continue;
   		}
   		serviceQuery(query);
   	}
   }
   
   
   /**
    * Runs the query on its own daemon thread
    * @param query
    */
   private void serviceQuery(QueryCriteria query) {
   	// Each query runs on its own thread, so the dispatcher goes straight back to the queue.
   	Thread t = new Thread(new Runnable() {
			public void run() { service(query); }
		});
		t.setDaemon(true);
		t.setName("QueryServicer");
		t.start();
   }
   
   
   /**
    * This runs the determined Query criteria 
    * It spawns one thread per template in a fixed Thread Executor Pool
    * and waits for all of the threads to finish
    */
   public void service(QueryCriteria query) {
   	try {
   		String method = query.getMethod();
   		List<Object> args = query.getArgs();
   		List<StringRedisTemplate> dbConn = new ArrayList<StringRedisTemplate>();
   		// A method in currentDbSet with exactly one argument queries only its own topic template.
   		// Every other case picks the location, rssi or boot templates by set membership, with boot
   		// as the default.
   		if (Queries.currentDbSet.containsKey(method)) {  
   			String topic = Queries.currentDbSet.get(method);
   			if (args.size() == 1) { // Single Object Argument, only execute on current Topic
   				dbConn.add(this.redisMgr.getTemplate(topic));
   			} else { // Only Certain Multi-Argument Methods can be from multiple dbs
   				if (Queries.locationSet.contains(method)) {
   					dbConn = this.redisMgr.getLocationTemplates();
   				} else if (Queries.rssiSet.contains(method)) {
   					dbConn = this.redisMgr.getRssiTemplates();
   				} else {
   					dbConn = this.redisMgr.getBootTemplates();
   				}
   			}	
   		} else { // Not a Current DB Topic
   			if (Queries.locationSet.contains(method)) {
   				dbConn = this.redisMgr.getLocationTemplates();
   			} else if (Queries.rssiSet.contains(method)) {
   				dbConn = this.redisMgr.getRssiTemplates();
   			} else {
   				dbConn = this.redisMgr.getBootTemplates();
   			}
   		}
   		// No result is cached here, so hasResults never turns true for this uuid.
   		if ((dbConn == null) || (dbConn.isEmpty())) {
   			LOG.error("DB Templates empty. Cannot query with empty templates");
   			return;
   		}
   		// RUNNING is set only after the templates are resolved. The finally block resets it to
   		// COMPLETED on every exit, including an early return.
   		currState = State.RUNNING;
   		// One thread per template, so all templates are queried at once. Each run has its own pool,
   		// as runs may overlap.
   		ExecutorService executor = Executors.newFixedThreadPool(dbConn.size());
   		List<Future<List<Map<String,String>>>> futures = new ArrayList<Future<List<Map<String,String>>>>();
   		Map<String,List<Future<List<Map<String,String>>>>> futuresMap = new HashMap<String,List<Future<List<Map<String,String>>>>>();
   		for (StringRedisTemplate template : dbConn) {
   			Query qry = new Query();  // One query per template
   			qry.setQuery(query);
   			qry.setTemplate(template);
   			qry.setRedisMgr(this.redisMgr);
   			Callable<List<Map<String,String>>> task = qry;
   			Future<List<Map<String,String>>> submit = executor.submit(task);
   			futures.add(submit);
   		} 
   		LOG.info("Queries submitted. Total Futures Queued for run = "+futures.size());
   		futuresMap.put(query.getUUID().toString(), futures);
   		// Tasks already submitted still run to the end. The wait below blocks until all have
   		// finished, leaving the CPU to them.
   		executor.shutdown(); // Don't allow anymore threads/futures to be added
   		try {
   			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS); // Wait for the threads to finish
   		} catch (InterruptedException e) {
   			LOG.error("Interrupted Exception - Waiting for query threads in service. Message:"+e.getMessage(), e);
   		}
   		
   		// Results from all templates are joined in template order. A failed future is logged and
   		// adds nothing, so a partial result is still cached.
   		List<Map<String,String>> resultList = new ArrayList<Map<String,String>>();
   		for (String uuid : futuresMap.keySet()) {
   			List<Future<List<Map<String, String>>>> fList = futuresMap.get(uuid);
   			if (fList != null) {
   				for (Future<List<Map<String, String>>> future : fList) {
   					try {
   						resultList.addAll(future.get());
   					} catch (InterruptedException | ExecutionException e) {
   						if (e instanceof InterruptedException) {
   							LOG.error("InterruptedException getting results from future. Message:"+e.getMessage(),e);
   						} else {
   							LOG.error("ExecutionException getting results from future. Message:"+e.getMessage(),e);
   						}
   					}
   				}
   			}
   			// Stored under the uuid that addQuery returned to the caller.
   			this.resultCache.asMap().put(uuid, resultList);  // Place Results into Cache for Extraction
   			this.localResultSet.add(uuid);  // Add this uuid to the local result set
   		}
   	} finally {
   		currState = State.COMPLETED;
   	}
   }
   
   /**
    * Service calling class should confirm 
    * this before calling get results
    * @param key
    * @return
    */
   public boolean hasResults(String key) {
   	// Entries expire 10 minutes after writing, so a true here can become false before getResults
   	// is called.
   	return this.resultCache.asMap().containsKey(key);
   }
   
   /**
    * Get Results based on UUID
    * @param key
    * @return
    */
   public List<Map<String,String>> getResults(String key) {
   	// This is a one-shot read: a second call for the same key returns null. The remove also fires
   	// RemoveListener.
   	List<Map<String,String>> results = this.resultCache.asMap().get(key);
   	this.resultCache.asMap().remove(key);	// Remove Results after they are returned
   	return results;
   }
   
   
   

	/**
	 * Listener Class to actually remove the key from the localResultSet once it
	 * has been removed or expired from the cache
	 *
	 */
	class RemoveListener implements RemovalListener<String, List<Map<String,String>>> {
		/**
		 * Called for explicit removal, size eviction and expiry alike.
		 */
		public void onRemoval(RemovalNotification<String, List<Map<String, String>>> notification) {
			String key = notification.getKey();
			if (key != null) {
				localResultSet.remove(key);
			}
		}
	}
   
  
   
   class QueryCriteria {
   	private String method;
   	private List<Object> args = new ArrayList<Object>();
   	private String uuid;
   	   	   	
   	public QueryCriteria() { }
  	
   	public void setMethod(String method) { this.method = method; }
   	
   	public void setArgs (Object ... params) {
   		// Called with no parameters, the list is left empty.
   		if (params.length == 0) { return; }
   		for (Object arg : params) {
   			this.args.add(arg);
   		}
   	}
   	
   	public void setArgs (List<Object> args) { this.args = args; }
   	
   	public String getMethod() { return this.method; }
   	
   	/**
   	 * Never returns null, because setArgs(List) may store null.
   	 */
   	public List<Object> getArgs() { return (this.args == null) ? new ArrayList<Object>() : this.args; }
   	
   	public void setUUID(String uuid) { this.uuid = uuid; }
   	
   	public String getUUID() { return this.uuid; }
   }
}
