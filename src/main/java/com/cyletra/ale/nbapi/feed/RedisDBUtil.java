/*
 * Static helpers that read Redis memory figures and flush a Redis database through an
 * AleRedisManager. getMemUsage combines CONFIG GET maxmemory from getConfigMem with INFO
 * properties into a map keyed by the public key constants, and getUsedMemInPercent reads the
 * percentage from that map. doPrune picks a template map by topic name and runs FLUSHALL through
 * the template for one DB name.
 */
package com.cyletra.ale.nbapi.feed;

import com.cyletra.ale.nbapi.feed.redis.AleRedisManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisDBUtil {
	
	private static Logger LOG = LoggerFactory.getLogger(RedisDBUtil.class);
	
	public static String CONF_MEM = "confMem";
	public static String USED_MEM = "usedMem";
	public static String DB_KEYS = "dbKeys";
	public static String CURR_MEM = "currMem";
	
	/**
	 * The unboxing here cannot hit null, because getMemUsage always puts CURR_MEM, at 0 when the
	 * figures cannot be read.
	 */
	public static double getUsedMemInPercent(String dbName, final AleRedisManager redisMgr) {
		
		Map<String, Double> memMap = getMemUsage(dbName, redisMgr);
		return memMap.get(CURR_MEM);
	}
	
	/**
	 * return configured mem, used mem, key count and current consumed mem in % of CONFIG @n
	 * all values stay 0 if they can not be fetched from REDIS @n
	 * @param dbName
	 * @param redisMgr
	 * @return map of the memory figures
	 */
	public static Map<String, Double> getMemUsage(String dbName, final AleRedisManager redisMgr) {
		
		double currUse = 0, confMem = 0, usedMem = 0, dbKeys = 0;
		Map<String, Double> memMap = new HashMap<String, Double>();
		// Zeros go in first, so every early return still carries all four keys.
		memMap.put(CONF_MEM,  confMem);
		memMap.put(USED_MEM, usedMem);
		memMap.put(DB_KEYS, dbKeys);
		memMap.put(CURR_MEM, currUse);
		
		try {
			confMem = getConfigMem(dbName, redisMgr);
			if (confMem == 0) {
				// maxmemory 0 means no limit, so there is no usage to report
				return memMap;
			}
		} catch (Throwable t) {
			LOG.error("Error fetching CONFIG parameters from REDIS", t);
			return memMap;
		}
		
		try {
			Properties props = redisMgr.getProps(dbName);
			// A missing used_memory makes parseDouble throw; the catch then returns the all-zero
			// map.
			usedMem = Double.parseDouble(props.getProperty("used_memory"));
			String db_Keys = props.getProperty("db0");
			if (db_Keys != null) {
				String firstEntry = db_Keys.split(",")[0]; //keys=1,expires=0,avg_ttl=0,i.e taking only the keys count
				if (firstEntry != null) {
					dbKeys = Double.parseDouble(firstEntry.split("=")[1]); 
				}
			}
		} catch (Throwable t) {
			LOG.error("Error fetching INFO parameters from REDIS", t);
			return memMap;
		}
		
		// confMem is nonzero here because of the early return above; 900 used of 1000 configured
		// gives 90.0.
		currUse = 100 * usedMem / confMem;

		// The zeros are overwritten only when both reads succeed.
		memMap.put(CONF_MEM,  confMem);
		memMap.put(USED_MEM, usedMem);
		memMap.put(DB_KEYS, dbKeys);
		memMap.put(CURR_MEM, currUse);
		return memMap;
	}
	
	/**
	 * Returns an empty string for a null key or null properties, but null when the key is absent.
	 */
	public String getProperty(String key, String dbName, final AleRedisManager redisMgr) throws Throwable {
		
		if (key == null)
			return "";
		
		Properties props = redisMgr.getProps(dbName);

		if (props == null)
			return "";

		return props.getProperty(key);
	}
	
	
	/**
	 * CONFIG GET replies with name and value pairs; the loop skips the name and parses the value,
	 * so [maxmemory, 1000] yields 1000 and an empty reply yields 0.
	 */
	public static long getConfigMem(String dbForTopic, final AleRedisManager redisMgr) throws Exception  {
		
		List<String> memList = null;
		try {
			memList = redisMgr.getTemplate(dbForTopic).execute(new RedisCallback<List<String>>() {

				@Override
				public List<String> doInRedis(RedisConnection 
					connection) throws DataAccessException {
					
					return connection.getConfig("maxmemory");
				}
			});
		} catch (Throwable t) {
			throw t;
		}
		long configMem = 0;
		for (String key : memList) {
			if (key.equals("maxmemory"))
				continue;
			configMem = Long.parseLong(key);
		}
		
		return configMem;
		
	}
	
	/**
	 * Topic "location" or "rssi", matched ignoring case, picks the template map and dbName picks
	 * the template; any other topic returns without flushing.
	 */
	public static void doPrune(String dbName, String dbForTopic, final AleRedisManager redisMgr) throws Throwable {
		
		try {
			Map<String, StringRedisTemplate> repo = null;
			if (dbForTopic.equalsIgnoreCase("location")) {
				repo = redisMgr.getLocTemplateMap();
			} else if (dbForTopic.equalsIgnoreCase("rssi")) {
				repo = redisMgr.getRssiTemplateMap();
			}
			
			if (repo == null) {
				return;
			}
			
			StringRedisTemplate template = repo.get(dbName);
			template.execute(new RedisCallback<Void>() {

				@Override
				public Void doInRedis(RedisConnection 
					connection) throws DataAccessException {
					
					// FLUSHALL clears every database on the server the template connects to.
					connection.flushAll();
					return null;
				}

			});
			LOG.info("DB prune done for " + dbName);
		} catch (Throwable t) {
			LOG.error("DB Pruning failed ", t);
			throw t;
		}
	}	
}
