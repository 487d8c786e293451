/*
 * Builds the server's object graph as Spring beans. The constructor first merges two optional
 * classpath property files into the JVM system properties, and the @Value fields then read those
 * system properties to configure Redis connections, subscriber endpoints and pruning thresholds.
 * The Redis manager wraps one template for general messages plus a template map for the location
 * topic and one for the RSSI topic, and the query service, query engine and message service all
 * share that one manager. The message service bean takes the three subscribers, the publisher, the
 * license client and the manager with its query engine set, and Spring then calls its init method.
 */
package com.cyletra.ale.nbapi.bootstrap;

import com.cyletra.ale.nbapi.feed.ALENbAPIPublisher;
import com.cyletra.ale.nbapi.feed.ALENbApiSubscriber;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.redis.AleRedisManager;
import com.cyletra.ale.nbapi.feed.redis.PruneService;
import com.cyletra.ale.nbapi.feed.redis.QueryDelegate;
import com.cyletra.ale.nbapi.feed.redis.QueryDirect;
import com.cyletra.ale.nbapi.feed.redis.QueryEngine;
import com.cyletra.ale.nbapi.feed.redis.QueryService;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.cyletra.ale.nbapi.license_client.LicenseClient;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.JedisPoolConfig;

/**
 * 
 * This is where everything comes together in the ALE Server. 
 * <p>
 * Objects created and wired together via Spring.  The configuration
 * feeds certain values into the raw jedis JedisConnectionFactory 
 * as well as the ALENbAPIPublisher.
 * </p><p>
 * This class also loads the classpath resources /aleServer.properties
 * and /redis.properties (if they exist) into the system properties.
 * Values already set via <code>System.getProperty</code> take
 * preference, so the values of the <code>String</code>s and
 * <code>int</code>s can be overridden by the Java server invocation.
 * </p>
 *
 */

@Configuration
public class Bootstrap {
	
	/**
	 * Connection settings for the Redis instance used for general messages; they feed a single
	 * connection factory and template, with no second database.
	 */
	@Value("#{systemProperties['redis.other.host']}")
	private String otherRedisHost;
	@Value("#{systemProperties['redis.other.port']}")
	private int otherRedisPort;
	@Value("#{systemProperties['redis.other.pass']}")
	private String otherRedisPasswd;
	@Value("#{systemProperties['redis.other.timeout']}")
	private int otherRedisTimeout;
	
	/**
	 * Settings for the RSSI Redis pair: the port names the first instance and port+1 the second,
	 * and a port of -1 leaves the RSSI template map empty.
	 */
	@Value("#{systemProperties['redis.rssi.host']}")
	private String rssiRedisHost;
	@Value("#{systemProperties['redis.rssi.port']}")
	private int rssiRedisPort;
	@Value("#{systemProperties['redis.rssi.pass']}")
	private String rssiRedisPasswd;
	@Value("#{systemProperties['redis.rssi.timeout']}")
	private int rssiRedisTimeout;
	
	/**
	 * Settings for the location Redis pair, used the same way as the RSSI group: the port and
	 * port+1 each get their own template.
	 */
	@Value("#{systemProperties['redis.location.host']}")
	private String locationRedisHost;
	@Value("#{systemProperties['redis.location.port']}")
	private int locationRedisPort;
	@Value("#{systemProperties['redis.location.pass']}")
	private String locationRedisPasswd;
	@Value("#{systemProperties['redis.location.timeout']}")
	private int locationRedisTimeout;
	
	@Value("#{systemProperties['ale.otherEndpoint']}")
	private String otherEndpoint;
	@Value("#{systemProperties['ale.locationEndpoint']}")
	private String locationEndpoint;
	@Value("#{systemProperties['ale.rssiEndpoint']}")
	private String rssiEndpoint;
		
	/**
	 * Selects the query engine: true builds a QueryDelegate, false a QueryDirect.
	 */
	@Value("#{systemProperties['redis.multidb']}")
	private boolean multiDb;
	
	/**
	 * Thresholds and record counts handed unchanged to the PruneService bean.
	 */
	@Value("#{systemProperties['redis.lowThres']}")
	private int redisLowThres;
	@Value("#{systemProperties['redis.medThres']}")
	private int redisMedThres;
	@Value("#{systemProperties['redis.highThres']}")
	private int redisHighThres;
	@Value("#{systemProperties['redis.aggressive']}")
	private int redisAggressive;
	@Value("#{systemProperties['redis.moderate']}")
	private int redisModerate;
	@Value("#{systemProperties['redis.safe']}")
	private int redisSafe;
	
	final static Logger LOG = LoggerFactory.getLogger(Bootstrap.class);
	
	public Bootstrap(){
		
		// Both files load into one Properties object in this order, so a key present in both takes
		// its value from /redis.properties; a missing file is skipped.
		String [] propFileList={"/aleServer.properties","/redis.properties"};
		Properties props=new Properties();
		
		for(String propFile:propFileList){
			InputStream is = this.getClass().getResourceAsStream(propFile);
			
			if(is != null) {
				try {
					props.load(is);
					is.close();
				} catch (IOException e) {
					// A read failure is logged and the loop continues with the next file, keeping
					// any keys already loaded.
					LOG.error("Unexpected error  ",e);
				}
			}
		}
		
		Set<String> propSet=props.stringPropertyNames();
		
		// A key is copied only when the JVM does not already define it, so a command-line -D value
		// wins over both files; e.g. with -Dredis.multidb=true and redis.multidb=false in a file,
		// the value stays true.
		for(String propKey : propSet){
			if(System.getProperty(propKey)==null)
				System.setProperty(propKey, props.getProperty(propKey));
		}
		
		props.clear();
	}
	
	/**
	 * Return a Jedis connection factory (needed for the stringTemplate) 
	 * @param host IPV4 address of the instance
	 * @param port port number
	 * @param passwd password string
	 * @param timeout timeout to use 
	 * @return a configured JedisConnectionFactory
	 */
    public JedisConnectionFactory getJedisConnectionFactory(String host, int port, String passwd, int timeout) {   
    	// Each call builds a new pool and factory, so every template returned by the helpers below
    	// has its own connection pool.
    	JedisConnectionFactory jcf= new JedisConnectionFactory(new JedisPoolConfig())  ;
    	jcf.setHostName(host);
    	jcf.setPort(port);
    	jcf.setPassword(passwd);
    	jcf.setTimeout(timeout);
    	// The factory is created outside the container, so its initialization callback is invoked
    	// by hand before any template uses it.
    	jcf.afterPropertiesSet();
    	
    	return jcf;
    }
    
    /**
     * Return a Spring template given the jedis factory
     * @param factory the jedis connection factory to use
     * @return a StringRedisTemplate backed by the factory
     */
    public StringRedisTemplate getRedisTemplate(JedisConnectionFactory factory) {
        return new StringRedisTemplate(factory);
    }
    
    /**
     * Builds a map from database key to template for one topic. For "location" or "rssi", in any
     * letter case, it connects to port and port+1 on the same host with the same password and
     * timeout; e.g. port 6380 puts the first database on 6380 and the second on 6381. A port of
     * -1, or any other topic, yields an empty map.
     */
    protected Map<String,StringRedisTemplate> getRedisTemplateMap(String topic, String host, int port, String passwd, int timeout){
    	Map<String,StringRedisTemplate> m=Maps.newHashMap();
    	
    	if(port != -1){
    		if(topic.equalsIgnoreCase("location")){
    			m.put(MsgUtil.LOC_DB1,getRedisTemplate(getJedisConnectionFactory(host, port, passwd, timeout)));
    			m.put(MsgUtil.LOC_DB2,getRedisTemplate(getJedisConnectionFactory(host, port+1, passwd, timeout)));
    		}
    		else if(topic.equalsIgnoreCase("rssi")){
    			m.put(MsgUtil.RSSI_DB1,getRedisTemplate(getJedisConnectionFactory(host, port, passwd, timeout)));
    			m.put(MsgUtil.RSSI_DB2,getRedisTemplate(getJedisConnectionFactory(host, port+1, passwd, timeout)));
    		}
    		LOG.error(topic + " DB initialized for "+host+":"+port+" with timeout "+timeout);
    	}
    	
    	return m;
    	
    }
    
	@Bean(name = "pruneService")
	public PruneService getPruneService(){
		PruneService tmp = new PruneService();
		
		tmp.setLowThres(redisLowThres);
		tmp.setMedThres(redisMedThres);
		tmp.setHighThres(redisHighThres);
		tmp.setAggrRecCount(redisAggressive);
		tmp.setModRecCount(redisModerate);
		tmp.setSafeRecCount(redisSafe);
		
		return tmp;
	}
	
    @Bean(name="aleRedisMgr")
    @Singleton
    public AleRedisManager getAleRedisManager() {
    	
    	AleRedisManager rm= null;
        
    	// The general-messages instance always gets a template; only the topic maps treat a port
    	// of -1 as absent.
    	StringRedisTemplate otherRedisTemplate = getRedisTemplate(getJedisConnectionFactory(otherRedisHost, otherRedisPort, otherRedisPasswd, otherRedisTimeout));
    	
    	Map<String,StringRedisTemplate> locRedisTemplateMap = getRedisTemplateMap("location", locationRedisHost, locationRedisPort, locationRedisPasswd, locationRedisTimeout);
    	Map<String,StringRedisTemplate> rssiRedisTemplateMap = getRedisTemplateMap("rssi", rssiRedisHost, rssiRedisPort, rssiRedisPasswd, rssiRedisTimeout);

    	rm=new AleRedisManager(otherRedisTemplate, locRedisTemplateMap, rssiRedisTemplateMap);
    	
       	return rm;
    }
        
    @Bean(name="otherMsgsSubscriber")
    public ALENbApiSubscriber getOtherMsgsSubscriber(){   	
    	ALENbApiSubscriber sub=new ALENbApiSubscriber("OtherMsgsSubscriber", otherEndpoint);
       	return sub;
    }
 

    @Bean(name="locationSubscriber")
    public ALENbApiSubscriber getLocationSubscriber(){
    	ALENbApiSubscriber sub=new ALENbApiSubscriber("LocationSubscriber", locationEndpoint);
		
       	return sub;
    }
 
    @Bean(name="rssiSubscriber")
    public ALENbApiSubscriber getRssiSubscriber(){
    	ALENbApiSubscriber sub=new ALENbApiSubscriber("RssiSubscriber", rssiEndpoint);
		
    	return sub;
    }
 
    @Bean(name="nbapiPublisher")
    @Singleton
    public ALENbAPIPublisher getALENbAPIPublisher(){
    	ALENbAPIPublisher nbApiPub = new ALENbAPIPublisher();
		
		// Binds a ZMQ_PUB socket on port 7779 on all interfaces instead of connecting out, so
		// subscribers connect to this server.
		nbApiPub.setEndpoint("tcp://*:7779");
		nbApiPub.setZmqSocketType("ZMQ_PUB");
		nbApiPub.setUseBind(true);
		
    	return nbApiPub;
    }
    
    @Bean(name="licenseClient")
    @Singleton
    public LicenseClient getLicenseClient(){
    	return new LicenseClient();
    }
    
    @Bean(name="msgService", initMethod="init")
    @Singleton
    public CENbMessageService getCENbMessageService(){
    	
    	// The query engine is attached before the message service is built; because the manager is
    	// a singleton, this setter changes the instance every other bean holds.
    	AleRedisManager redisMgr = getAleRedisManager();
    	redisMgr.setQueryEngine(getQueryEngine());
    	
    	return new CENbMessageService(getOtherMsgsSubscriber(), getRssiSubscriber(), getLocationSubscriber(), getALENbAPIPublisher(), redisMgr,getLicenseClient());
    }
  
    @Bean(name="queryService")
    @DependsOn("aleRedisMgr")
    @Singleton
    public QueryService getQueryService(){
    	// getInstance returns one shared QueryService, so the manager is set on that shared
    	// object; @DependsOn ensures the manager bean exists first.
    	QueryService qrySvc = QueryService.getInstance();
    	qrySvc.setRedisMgr(getAleRedisManager());
    	return qrySvc;
    }
        
    /**
     * Depends on both the manager and the query service so each is created before the engine
     * receives them.
     */
    @Bean(name="queryEngine")
    @DependsOn({"aleRedisMgr","queryService"})
    @Singleton
    public QueryEngine getQueryEngine(){
    	QueryEngine qe=null;
 		
    	if(multiDb){
    		qe=new QueryDelegate();
    	}
    	else{
    		qe=new QueryDirect();
    	}
    	
    	qe.setQueryService(getQueryService());
    	qe.setRedisManager(getAleRedisManager());
    	
    	return qe;
    	
    }
    
    /**
     * Standalone entry point that starts the Spring context from the
     * classpath XML configuration.
     * @param args unused
     */
    public static void main(String[] args) {
	   // Starts a context from the classpath XML file; the reference is not kept, so the context
	   // is not closed here.
	   new ClassPathXmlApplicationContext("/spring/application-context.xml");
   }


}
