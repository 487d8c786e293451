/*
 * Keeps one process-wide Jedis connection pool for a Redis server and offers one-call helpers for
 * string, hash, set, list and sorted-set commands. The private constructor is reached only through
 * getInstance. It reads the host, port, password and timeout, then builds the pool. The callback
 * helpers go through doJedisOperation, which hands a connection back as broken after a connection
 * error. The other helpers borrow a connection with getResource and return it in a finally block
 * through putResource. Callers who take a connection from getResource themselves must also give it
 * back through putResource.
 */
package com.cyletra.ale.nbapi.feed.util;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.PipelineBlock;
import redis.clients.jedis.TransactionBlock;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class JedisHelper {
	/**
	 * Classpath-relative resource that loadProps reads only in development mode.
	 */
	private static String RSRC_FILE = "etc/nbapi.properties";
	/**
	 * Each default applies to its own setting alone, whenever the matching property is absent.
	 */
	private static final String DEF_REDIS_HOST = "localhost";
	private static final int DEF_REDIS_PORT = 6389;
	private static final String DEF_REDIS_PASS = "";
	private static final int DEF_TIMEOUT = 2000;
	private String redisHost = DEF_REDIS_HOST;
	private int redisPort = DEF_REDIS_PORT;
	private String redisPass = DEF_REDIS_PASS;
	private int redisTmout = DEF_TIMEOUT;

	private static JedisHelper _instance = null;

	private JedisPool pool = null;

	private JedisHelper() {
		// Any non-empty DEVELOPMENT system property selects the classpath file; an unset or empty
		// one selects the redis.* system properties.
		String prop = System.getProperty("DEVELOPMENT");
		if (prop == null || prop.length() == 0) {
			loadSystemProps();
		} else {
			loadProps();
		}

		// The password defaults to empty, and an empty password selects the pool constructor that
		// takes no password.
		if (redisPass != null && redisPass.length() != 0) {
			pool = new JedisPool(new JedisPoolConfig(), redisHost, redisPort,
					redisTmout, redisPass);
		} else {
			pool = new JedisPool(new JedisPoolConfig(), redisHost, redisPort,
					redisTmout);
		}
	}

	/**
	 * Lazy singleton. The first call reads the configuration and builds the pool, and later calls
	 * reuse it, so configuration changes after that point are ignored. If the constructor throws,
	 * _instance stays null and the next call tries again.
	 */
	public static synchronized JedisHelper getInstance() {
		if (_instance == null) {
			_instance = new JedisHelper();
		}
		return _instance;
	}

	private void loadSystemProps() {
		String prop = System.getProperty("redis.host");
		redisHost = (prop == null) ? DEF_REDIS_HOST : prop;
		prop = System.getProperty("redis.port");
		// A non-numeric value makes parseInt throw NumberFormatException out of the constructor,
		// and so out of getInstance.
		redisPort = (prop == null) ? DEF_REDIS_PORT : Integer.parseInt(prop);
		prop = System.getProperty("redis.pass");
		redisPass = (prop == null) ? DEF_REDIS_PASS : prop;
		prop = System.getProperty("redis.timeout");
		redisTmout = (prop == null) ? DEF_TIMEOUT : Integer.parseInt(prop);
	}

	private void loadProps() {
		InputStream in = null;
		Properties apiProps = new Properties();

		try {
			in = getClass().getClassLoader().getResourceAsStream(RSRC_FILE);

			// If the resource is missing, every field keeps its initializer default.
			if (in != null) {
				apiProps.load(in);
				String prop = apiProps.getProperty("redis.host");
				redisHost = (prop == null) ? DEF_REDIS_HOST : prop;
				prop = apiProps.getProperty("redis.port");
				redisPort = (prop == null) ? DEF_REDIS_PORT : Integer
						.parseInt(prop);
				prop = apiProps.getProperty("redis.pass");
				redisPass = (prop == null) ? DEF_REDIS_PASS : prop;
				prop = apiProps.getProperty("redis.timeout");
				redisTmout = (prop == null) ? DEF_TIMEOUT : Integer
						.parseInt(prop);
			}
		} catch (Throwable t) {
			// The failure is printed and swallowed. Settings read before it keep their values and
			// the later ones keep defaults, so a bad redis.port keeps the host but leaves port,
			// password and timeout at their defaults.
			t.printStackTrace();
		}

	}

	public JedisPool getPool() {
		return pool;
	}

	/**
	 * Each borrowed connection must be given back through putResource so the pool can reuse it.
	 */
	public Jedis getResource() {
		return pool.getResource();
	}

	/**
	 * A connection broken by a connection error goes back as broken, so the pool discards it.
	 */
	public void putResource(Jedis jedis) {
		jedis.close();
	}

	/**
	 * Borrows one connection, runs the callback on it and returns it to the pool, rethrowing any
	 * runtime failure. JedisConnectionException is caught before RuntimeException because it is a
	 * subclass; in the other order its handler could never run.
	 */
	public <T> T doJedisOperation(JedisCallback<T> jedisCallback) {
		Jedis jedis = pool.getResource();
		T result = null;
		try {
			result = jedisCallback.doWithJedis(jedis);
		} catch (JedisConnectionException e) {
			// The connection is returned as broken so the pool does not hand that socket out
			// again.
			pool.returnBrokenResource(jedis);
			throw e;
		} catch (RuntimeException e) {
			pool.returnResource(jedis);
			throw e;
		}
		pool.returnResource(jedis);
		return result;
	}

	/**
	 * Runs the whole transaction block on one pooled connection and returns its list of replies.
	 */
	public List<Object> multi(final TransactionBlock transactionBlock) {
		return doJedisOperation(new JedisCallback<List<Object>>() {
			public List<Object> doWithJedis(Jedis jedis) {
				return jedis.multi(transactionBlock);
			}
		});
	}

	public List<Object> pipelined(final PipelineBlock pipelineBlock) {
		return doJedisOperation(new JedisCallback<List<Object>>() {

			@Override
			public List<Object> doWithJedis(Jedis jedis) {
				return jedis.pipelined(pipelineBlock);
			}
		});
	}

	public String get(final String key) {
		return doJedisOperation(new JedisCallback<String>() {

			public String doWithJedis(Jedis jedis) {
				return jedis.get(key);
			}
		});
	}

	public Map<String, String> hgetAll(final String key) {
		return doJedisOperation(new JedisCallback<Map<String, String>>() {

			@Override
			public Map<String, String> doWithJedis(Jedis jedis) {
				return jedis.hgetAll(key);
			}
		});
	}

	public Set<String> zrangeByScore(final String key, final double min,
			final double max) {
		return doJedisOperation(new JedisCallback<Set<String>>() {

			@Override
			public Set<String> doWithJedis(Jedis jedis) {
				return jedis.zrangeByScore(key, min, max);
			}
		});
	}
	
	public Set<String> zrangeByScore(final String key, final double min,
			final double max, final int offset, final int count) {
		return doJedisOperation(new JedisCallback<Set<String>>() {

			@Override
			public Set<String> doWithJedis(Jedis jedis) {
				return jedis.zrangeByScore(key, min, max, offset,count);
			}
		});
	}

	public Long zcard(final String key) {
		return doJedisOperation(new JedisCallback<Long>() {

			@Override
			public Long doWithJedis(Jedis jedis) {
				return jedis.zcard(key);
			}
		});
	}

	
	
	/**
	 * The finally block gives the connection back even when the command throws. The same pattern
	 * holds for every helper below.
	 */
	public String set(String key, String value) {
		Jedis jedis = getResource();
		try {
			return jedis.set(key, value);
		} finally {
			putResource(jedis);
		}
	}

	public Long incr(String key) {
		Jedis jedis = getResource();
		try {
			return jedis.incr(key);
		} finally {
			putResource(jedis);
		}
	}

	public Long del(String key) {
		Jedis jedis = getResource();
		try {
			return jedis.del(key);
		} finally {
			putResource(jedis);
		}
	}

	public Boolean exists(String key) {
		Jedis jedis = getResource();
		try {
			return jedis.exists(key);
		} finally {
			putResource(jedis);
		}
	}

	public String hmset(String key, Map<String, String> hash) {
		Jedis jedis = getResource();
		try {
			return jedis.hmset(key, hash);
		} finally {
			putResource(jedis);
		}
	}

	/**
	 * Sends the same command as hgetAll above, but releases the connection through putResource
	 * instead of doJedisOperation.
	 */
	public Map<String, String> hGetAll(String key) {
		Jedis jedis = getResource();
		try {
			return jedis.hgetAll(key);
		} finally {
			putResource(jedis);
		}
	}

	public String hget(String key, String field) {
		Jedis jedis = getResource();
		try {
			return jedis.hget(key, field);
		} finally {
			putResource(jedis);
		}
	}

	public Long hdel(String key, String field) {
		Jedis jedis = getResource();
		try {
			return jedis.hdel(key, field);
		} finally {
			putResource(jedis);
		}
	}

	public Long hlen(String key) {
		Jedis jedis = getResource();
		try {
			return jedis.hlen(key);
		} finally {
			putResource(jedis);
		}
	}

	public Set<String> hkeys(String key) {
		Jedis jedis = getResource();
		try {
			return jedis.hkeys(key);
		} finally {
			putResource(jedis);
		}
	}

	public Long sadd(String key, String member) {
		Jedis jedis = getResource();
		try {
			return jedis.sadd(key, member);
		} finally {
			putResource(jedis);
		}
	}

	public Long srem(String key, String member) {
		Jedis jedis = getResource();
		try {
			return jedis.srem(key, member);
		} finally {
			putResource(jedis);
		}
	}

	public Set<String> smembers(String key) {
		Jedis jedis = getResource();
		try {
			return jedis.smembers(key);
		} finally {
			putResource(jedis);
		}
	}

	public Long rpush(String key, String string) {
		Jedis jedis = getResource();
		try {
			return jedis.rpush(key, string);
		} finally {
			putResource(jedis);
		}
	}

	public String lset(String key, int index, String value) {
		Jedis jedis = getResource();
		try {
			return jedis.lset(key, index, value);
		} finally {
			putResource(jedis);
		}
	}

	public String lindex(String key, int index) {
		Jedis jedis = getResource();
		try {
			return jedis.lindex(key, index);
		} finally {
			putResource(jedis);
		}
	}

	public Long llen(String key) {
		Jedis jedis = getResource();
		try {
			return jedis.llen(key);
		} finally {
			putResource(jedis);
		}
	}

	public Long lrem(String key, int count, String value) {
		Jedis jedis = getResource();
		try {
			return jedis.lrem(key, count, value);
		} finally {
			putResource(jedis);
		}
	}

	public List<String> lrange(String key, int start, int end) {
		Jedis jedis = getResource();
		try {
			return jedis.lrange(key, start, end);
		} finally {
			putResource(jedis);
		}
	}

	public Set<String> zrange(String key, int start, int end) {
		Jedis jedis = getResource();
		try {
			return jedis.zrange(key, start, end);
		} finally {
			putResource(jedis);
		}
	}

	/**
	 * The float score is widened to double when it is passed to the command.
	 */
	public Long zadd(String key, float score, String member) {
		Jedis jedis = getResource();
		try {
			return jedis.zadd(key, score, member);
		} finally {
			putResource(jedis);
		}
	}

	/**
	 * Same command as zcard above, released through putResource.
	 */
	public Long zCard(String key) {
		Jedis jedis = getResource();
		try {
			return jedis.zcard(key);
		} finally {
			putResource(jedis);
		}
	}

	/**
	 * One unit of work on a borrowed connection; an implementation must not close or keep the
	 * connection, because doJedisOperation gives it back.
	 */
	public interface JedisCallback<T> {
		public T doWithJedis(Jedis jedis);
	}
}
