/*
 * Base for per-topic Redis batch writers. execute runs a subclass's doReads against the topic's
 * template, then runs doWrites inside a pipelined session so its commands go to Redis as one
 * batch. It then gives the prune service a turn and turns the pipeline results into SUCCESS or
 * FAILED. Subclasses supply the event batch through setEventList before execute runs. The
 * protected helpers read and write hashes, plain values and the sharded MAC-id hashes through the
 * template named by the topic given to the constructor.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.BoundZSetOperations;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.support.atomic.RedisAtomicLong;

public abstract class RedisTransaction {

	/**
	 * Source of the per-topic templates, of the prune service and of the record counters that
	 * doPrune compares.
	 */
	protected final AleRedisManager mgrRef;
	
	/**
	 * Result strings of execute; subclasses switch on these exact values.
	 */
	protected static final  String SUCCESS = "Success";
	protected static final String FAILED = "Failed";
	
	static final Logger LOG =  LoggerFactory.getLogger(RedisTransaction.class);
	/**
	 * Shard width for numeric MAC ids: each bucket hash holds up to 500 fields.
	 */
	protected final static long SHARDING_KEY = 500l;
	
	private String topic;
	public long HASH_EXPIRY_TIME = CENbMessageService.DATA_RETENTION_PERIOD;
	
	protected RedisTransaction(AleRedisManager mgrRef,String topic) {
		this.mgrRef =mgrRef;
		this.topic = topic;
	}
	
	protected abstract void setEventList(ImmutableList<CEEvent> eventList);
	
	/**
	 * Reads run first and outside the pipeline, because commands issued inside a pipeline return
	 * no value until it is flushed; doWrites can therefore only queue commands and cannot act on
	 * what they return.
	 */
	public String execute() {
		
		doReads();
		
		List<Object> resultList = mgrRef.getTemplate(topic).executePipelined(
		  new SessionCallback<Void>() {
		    
			@Override
			public <K, V> Void execute(RedisOperations<K, V> operations) throws DataAccessException {
				doWrites();
				return null;
			}
		 });
		// Each stored batch gives the prune service a turn; it trims only under memory pressure.
		doPrune();
		
		// A null list means the pipeline call produced no results at all.
		if(resultList ==  null ){
			return FAILED;
		}
		
		// Per-command errors come back as Exception elements of the list, and they are only looked
		// for when DEBUG is on; otherwise any non-null list reports SUCCESS.
		if(CENbMessageService.DEBUG){
			boolean failed = false;
			for(Object o : resultList){
				if(o instanceof Exception){
					failed =true;
					LOG.error("Transaction failed ", o);
				}
			}
			if(failed){
				return FAILED;
			}
		}
		
		return SUCCESS;
	}
	
	protected abstract void doReads();
	
	protected abstract void doWrites();
	
	/**
	 * Returns the stored hash field when present; otherwise it draws a fresh id from the counter,
	 * when one is given, without storing it, or returns null.
	 */
	protected String getFieldValFromHash(String hashKey , String key, Optional<RedisAtomicLong> counter){
		BoundHashOperations<String, String, String> ops = mgrRef.getTemplate(topic).boundHashOps(hashKey);
		
		String globalId = null;
		
		if(ops.hasKey(key)){
			globalId = ops.get(key);
			
		}else{
			if(counter.isPresent()){
				globalId =  String.valueOf(counter.get().incrementAndGet());
			}
		}
		return globalId;
		
	}
	
	/**
	 * Unlike the hash variant, a fresh counter id is written back to the key, so the next call for
	 * the same key returns the same id.
	 */
	protected String getFieldValue(String key, Optional<RedisAtomicLong> counter){
		BoundValueOperations<String, String> ops = mgrRef.getTemplate(topic).boundValueOps(key);
		
		String globalId = ops.get();
		if(globalId ==  null ){
			if(counter.isPresent()){
				globalId =  String.valueOf(counter.get().incrementAndGet());
				ops.set(globalId);
			}else{
				return null;
			}
		}
		return globalId;
	}
	
	protected void putAllForHash(String hashKey,
			Map<String, String> map,boolean persist) {

		BoundHashOperations<String, String, String> stOps = mgrRef.getTemplate(topic).boundHashOps(hashKey);
		// persist drops any expiry already set on the hash before the fields are written, so the
		// hash then stays until deleted.
		if(persist){
			stOps.persist();
		}
		stOps.putAll(map);
	}
	
	protected void updateGlobalMacIdHash(String globalMacId, String mac, boolean delete) {

		// globalMacId must parse as a long or NumberFormatException is thrown. Example: id 1234
		// gives bucket 2 (1234 / 500) and field "234" (1234 % 500), so the MAC goes into the
		// bucket-2 hash.
		long bucket =  Long.parseLong(globalMacId)/ SHARDING_KEY;
		long mod =  Long.parseLong(globalMacId) % SHARDING_KEY;
		
		Map<String, String> m =new HashMap<String, String>();
		m.put(mod+"", mac);
		if(delete){
			BoundHashOperations<String, String, String> stOps = mgrRef.getTemplate(topic).boundHashOps(KeyUtils.globalMacIdToMACHash(bucket+""));
			stOps.delete(mod+"");
		}else{
			putAllForHash(KeyUtils.globalMacIdToMACHash(bucket+""), m , false);
		}
	}
	

	protected void setKV(String key,  String value){
		BoundValueOperations<String, String> stOps = mgrRef.getTemplate(topic).boundValueOps(key);
		stOps.set(value);
	}
	
	protected String getMACHashForMAC(String mac){
		// The MAC's score in the MAC-id sorted set is its numeric id; the same bucket and field
		// split as updateGlobalMacIdHash then locates the stored value.
		BoundZSetOperations<String,String> boundZSetOps = mgrRef.getTemplate(topic).boundZSetOps(KeyUtils.MacIdByMACZSet());
		Double score = boundZSetOps.score(mac);
		
		if(score !=  null){
			long macId =  score.longValue();
			long bucket =  macId / SHARDING_KEY;
			long mod =  macId % SHARDING_KEY;
			BoundHashOperations<String, String, String> machashOps = mgrRef.getTemplate(topic).boundHashOps(KeyUtils.globalMacIdToMACHash(String.valueOf(bucket)));
			return machashOps.get(String.valueOf(mod));
		}else{
			LOG.info("macId not found for MAC : "+mac);
		}
		return null;
	}
	
	protected String getFieldValFromHash(String hashKey, String fieldName){
		BoundHashOperations<String, String, String> hashOps = mgrRef.getTemplate(topic).boundHashOps(hashKey);
		return hashOps.get(fieldName);
	}
	
	protected Map<String, String> getAllFromHash(String hashKey){
		BoundHashOperations<String, String, String> hashOps = mgrRef.getTemplate(topic).boundHashOps(hashKey);
		return hashOps.entries();
	}
	
	/*Prune mechanism*/
	public void doPrune() {

		// Prune runs on every call when the configured frequency is -1, otherwise only once the
		// record count has reached it; for example, frequency 1000 with 999 records returns here.
		if (!(mgrRef.getPruneFreqRecCount() ==  -1)
				&& !(mgrRef.getRecordCount() >= mgrRef
						.getPruneFreqRecCount())) {
			return;
		}
		
		
		// The prune service is handed this manager the first time it is found without one.
		if(mgrRef.getPruneSvc().getRedisMgr() == null){
			mgrRef.getPruneSvc().setRedisMgr(mgrRef);
		}
		
		mgrRef.getPruneSvc().execute();
		
	}
	
}
