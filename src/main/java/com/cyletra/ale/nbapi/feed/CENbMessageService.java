/*
 * Wires the NBAPI feed together and keeps the process alive. The constructor attaches a
 * persistence manager to each of the three subscribers, builds an AMON receiver on the AMON_SOCK
 * socket, and subscribes one consumer built around an NbEventMessageReceiver to a fixed set of
 * AMON message ids. init reads system properties into the public static settings. It then starts
 * the subscribers, publisher, license client and receiver, and launches the two bootstrap tasks.
 * main loads the Spring context, takes the msgService bean and blocks in waitForShutDown, while
 * other classes read the static settings and reach shared components through the getters.
 */
package com.cyletra.ale.nbapi.feed;

import com.cyletra.ale.nbapi.amon.AmonDefs.AmonMessageIds;
import com.cyletra.ale.nbapi.amon.AmonMsgConsumer;
import com.cyletra.ale.nbapi.amon.AmonReceiver;
import com.cyletra.ale.nbapi.amon.AmonSocketUDS;
import com.cyletra.ale.nbapi.bootstrap.ALEBootstrap;
import com.cyletra.ale.nbapi.bootstrap.MonBootstrapTask;
import com.cyletra.ale.nbapi.feed.redis.AleRedisManager;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.cyletra.ale.nbapi.license_client.LicenseClient;
import com.cyletra.ale.proto.Schema;
import com.codahale.metrics.ConsoleReporter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 *
 * Main service class of this application, created from the spring context.
 * It subscribes to AMON messages and starts the subscribers, the publisher
 * and the bootstrap tasks.
 * 
 */

public class CENbMessageService  implements MsgUtil{

	
   
	        /**
	         * Each subscriber gets its own persistence manager in the constructor and a
	         * back-reference to this service in init, before it is started.
	         */
	        private ALENbApiSubscriber otherMsgsSubscriber;
	        private ALENbApiSubscriber locationSubscriber;
	        private ALENbApiSubscriber rssiSubscriber;
	        private ALENbAPIPublisher nbapiPublisher;        //publisher is used to forward NBAPI messages.
	        private LicenseClient  licenseClient     =  null;
	        private boolean isShutDownCalled =false;
	        private AleRedisManager redisMgr;
	        private INbMsgHandler stationMsgHandler;
	        private INbMsgHandler bootStrapMsgHandler;
	        private INbMsgHandler locationMsgHandler;
	        private INbMsgHandler rssiMsghandler;
	        /**
	         * Created in the constructor; otherMsgPersistenceMgr is also shared with the event
	         * receiver and with both bootstrap tasks started in init.
	         */
	        private INbMsgHandler otherMsgPersistenceMgr;
	        private INbMsgHandler locationMsgPersistenceMgr;
	        private INbMsgHandler rssiMsgPersistenceMgr;
	        
	        private NbEventMessageReceiver nbEvtMsgRecv;
	        
	        
	        /**
	         * Name of the system property that init parses into anonymization.
	         */
	        public static String ANONYMIZATION_KEY="ale.anonymization";
	        public static boolean anonymization = true;
	        /**
	         * Static, so every instance and every caller of getMetricsRegistry share one registry,
	         * and both reporters below read from it.
	         */
	        public final static MetricRegistry metricsRegistry = new MetricRegistry();


	        final static Logger  LOG = LoggerFactory.getLogger(CENbMessageService.class);
	        /**
	         * Defaults for the tunables below; init replaces each one only when its system
	         * property is set, and a value that does not parse throws NumberFormatException out of
	         * init before any subscriber is started.
	         */
	        public static long  RESULT_SIZE = 1000;
	        public static long  DATA_RETENTION_PERIOD = 24;
	        public static int   QUEUE_SIZE = 1000;
	        public static long MSG_RETRY = 3;
	        public static long MSG_TIMEOUT = 200;
	        public static int BATCH_SIZE = 100000;
	        public static int BATCH_WAIT_TIME = 1000;
	        
	        public static int LOCATION_HISTORY_SIZE = 500;
	        /**
	         * Set by init from redis.port, falling back to the same 6379 when the property is
	         * absent.
	         */
	        public static int redisPort = 6379; 
	        public static final int  AMON_PORT = 9001;
	        public static final int PUBLISH_COUNTER = 1000;
	        
	        public static boolean DEBUG=false;
	        public static String ALE_IPs="";

	        final ConsoleReporter reporter = ConsoleReporter.forRegistry(metricsRegistry)
	                .convertRatesTo(TimeUnit.SECONDS)
	                .convertDurationsTo(TimeUnit.MILLISECONDS)
	                .build();

	        /**
	         * Writes metrics to the logger named com.cyletra.ale.nbapi.metrics. init starts it with
	         * a 1440-minute period, which is one report every 24 hours.
	         */
	        final Slf4jReporter logReporter = Slf4jReporter.forRegistry(metricsRegistry)
	                .outputTo(org.slf4j.LoggerFactory.getLogger("com.cyletra.ale.nbapi.metrics"))
	                .convertRatesTo(TimeUnit.SECONDS)
	                .convertDurationsTo(TimeUnit.MILLISECONDS)
	                .build();


	        /**
	         * Socket path handed to the AMON receiver built in the constructor.
	         */
	        public final static String AMON_SOCK = "/tmp/.sock";
      
	        /**
	         * Only wires components and registers AMON subscriptions; nothing is started until
	         * init runs.
	         */
	        public CENbMessageService(ALENbApiSubscriber otherMsgsSubscriber,
	        						  ALENbApiSubscriber rssiSubscriber,
	        						  ALENbApiSubscriber locationSubscriber,
	        						  ALENbAPIPublisher aleNbAPIPublisher,
	        						  AleRedisManager aleRedisManager,
	        						  LicenseClient licenseClient) 
	        {
	            super();
	            this.rssiSubscriber = rssiSubscriber;
	            this.redisMgr = aleRedisManager;
	    	    this.locationSubscriber = locationSubscriber;
                this.otherMsgsSubscriber = otherMsgsSubscriber;
	            this.licenseClient=licenseClient;


	            this.nbapiPublisher = aleNbAPIPublisher;

	            // Each manager is created with a name, this service and a topic label, then
	            // attached to the matching subscriber; the event receiver is given the same
	            // manager as the other-messages subscriber.
	            this.otherMsgPersistenceMgr = new ALEPersistenceManager("ALEPersistenceManager", this,"others");
	            this.otherMsgsSubscriber.setPersistenceMgr(this.otherMsgPersistenceMgr);
	            this.locationMsgPersistenceMgr = new ALEPersistenceManager("LocationPersistenceManager", this,"location");
	            this.locationSubscriber.setPersistenceMgr(this.locationMsgPersistenceMgr);
	            this.rssiMsgPersistenceMgr = new ALEPersistenceManager("RssiPersistenceManager", this,"rssi");
	            this.rssiSubscriber.setPersistenceMgr(this.rssiMsgPersistenceMgr);
	            this.nbEvtMsgRecv = new NbEventMessageReceiver(this,this.otherMsgPersistenceMgr);

	            // Every subscription below uses the same consumer, so all listed message ids go to
	            // the one NbEventMessageReceiver, where convertAmonTopic turns the id name into a
	            // feed topic.
	            receiver = new AmonReceiver(new AmonSocketUDS(AMON_SOCK));

	            consumer = new AmonMsgConsumer(nbEvtMsgRecv);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_USER_INFO_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_STATION_RSSI_INFO_MESSAGE,consumer);

	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_FW_APP_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_FW_AGG_SESSIONS_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_FW_DNS_MESSAGE,consumer);

	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_AP_INFO_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_VAP_INFO_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_RADIO_INFO_MESSAGE,consumer);

	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_DHCP_STATION_INFO_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_MACAUTH_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_AUTH_SERVER_TIMEOUT_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_DOT1X_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_WPA_KEY_HANDSHAKE_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_CP_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_PASSIVE_AP_STATION_STATS_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_PASSIVE_CTRL_STATION_STATS_MESSAGE,consumer);
				receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_PASSIVE_AP_AGGR_STATS_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_DHCP_EXHAUSTED_VLAN_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_DNS_SERVER_INFO_MESSAGE,consumer);

	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_RADIO_STATS_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_VAP_STATS_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_STATION_STATS_MESSAGE,consumer);
	            receiver.getAmonDecoder().subscribe(AmonMessageIds.AMON_FW_WEB_CC_INFO_MESSAGE,consumer);


	   }
	        /**
	         * Order matters: settings are parsed first, subscribers get their back-reference
	         * before they start, and the AMON receiver is started only after the publisher that
	         * NbEventMessageReceiver.receive hands events to.
	         */
	        protected void init()
	            {

	                // Boolean.parseBoolean returns false for a missing property, so the field's
	                // initial true holds only until this line runs; only the exact text true, in
	                // any case, turns anonymization on.
	                anonymization = Boolean.parseBoolean(System.getProperty(ANONYMIZATION_KEY));
	                LOG.warn("ALE webapp started with ale.anonymization set to: "+anonymization);
			String redis_port = System.getProperty("redis.port");
	                redisPort = (redis_port == null) ? 6379 : Integer.parseInt(redis_port); 
	                String displaySize = System.getProperty("ale.rowCountToDisplay");
	                if(displaySize!=null){
	                    RESULT_SIZE =Long.parseLong(displaySize);
	                    LOG.warn("ALE webapp started with ale.rowCountToDisplay set to: "+RESULT_SIZE);

	                }

	                String period = System.getProperty("ale.dataRetentionPeriod");
	                if(period!=null){
	                    DATA_RETENTION_PERIOD =Long.parseLong(period);
	                    LOG.warn("ALE webapp started with ale.dataRetentionPeriod set to: "+DATA_RETENTION_PERIOD);

	                }

	                String sQueueSize = System.getProperty("ale.queueSize");
	                if(sQueueSize!=null){
	                    QUEUE_SIZE =Integer.parseInt(sQueueSize);
	                    LOG.warn("ALE webapp started with ale.queueSize set to: "+QUEUE_SIZE);

	                }

					String sMsgRetry = System.getProperty("ale.msgRetry");
	                if(sMsgRetry!=null){
	                    MSG_RETRY =Long.parseLong(sMsgRetry);
	                    LOG.warn("ALE webapp started with ale.msgRetry set to: "+MSG_RETRY);

	                }

					String sMsgTimeout = System.getProperty("ale.msgTimeout");
	                if(sMsgTimeout!=null){
	                    MSG_TIMEOUT =Long.parseLong(sMsgTimeout);
	                    LOG.warn("ALE webapp started with ale.msgTimeout set to: "+MSG_TIMEOUT);

	                }

					String sbatchSize = System.getProperty("ale.batchSize");
	                if(sbatchSize!=null){
	                    BATCH_SIZE =Integer.parseInt(sbatchSize);
	                    LOG.warn("ALE webapp started with ale.sbatchSize set to: "+BATCH_SIZE);
	                }

					String sbatchWaitTime = System.getProperty("ale.batchWaitTime");
	                if(sbatchWaitTime!=null){
	                    BATCH_WAIT_TIME =Integer.parseInt(sbatchWaitTime);
	                    LOG.warn("ALE webapp started with ale.sbatchWaitTime set to: "+BATCH_WAIT_TIME);

	                }
	                
					String locationMsgCount = System.getProperty("ale.locationHistorySize");
	                if(locationMsgCount!=null){
	                    LOCATION_HISTORY_SIZE =Integer.parseInt(locationMsgCount);
	                    LOG.warn("ALE webapp started with ale.locationMsgCount set to: "+LOCATION_HISTORY_SIZE);

	                }

				
	                String debug = System.getProperty("ale.debug");
	                if(debug!=null){
	                    DEBUG =Boolean.parseBoolean(debug);
	                    LOG.warn("ALE webapp started with ale.debug set to: "+DEBUG);
	                }
	                this.locationSubscriber.setMsgSrvcRef(this);
                    this.otherMsgsSubscriber.setMsgSrvcRef(this);
                    this.rssiSubscriber.setMsgSrvcRef(this);
                    ((ALEPersistenceManager) this.locationMsgPersistenceMgr).init();
                    ((ALEPersistenceManager) this.rssiMsgPersistenceMgr).init();


                    this.locationSubscriber.startSubscriber();
                    this.otherMsgsSubscriber.startSubscriber();
                    this.rssiSubscriber.startSubscriber();
                    this.nbapiPublisher.startPublisher();
	                LOG.error("NBAPIPublisher started");
                    this.licenseClient.start();
                    receiver.start();
                    logReporter.start(1440, TimeUnit.MINUTES);

                    LOG.error("Calling MonBootstrapTash");

                    // Runs on its own thread, so init does not wait for it; it works with the same
                    // others persistence manager as the event receiver.
                    MonBootstrapTask monTask = new MonBootstrapTask(this,this.otherMsgPersistenceMgr);
                    Thread monTaskThread = new Thread(monTask);
                    monTaskThread.start();

                    LOG.error("Calling ALE BootTrap");
	                ALEBootstrap aleTask = new ALEBootstrap(this,this.otherMsgPersistenceMgr);

                    // Single-thread pool: runs of aleTask never overlap, a run longer than 30
                    // seconds delays the next one, and an exception thrown by a run suppresses all
                    // later runs.
                    ScheduledExecutorService service = Executors
	                        .newScheduledThreadPool(1);

	                // second argument is the time to the first execution (in this case instantly).
	                // third argument is the periodicity of the schedule (in this case 30 seconds)
                    service.scheduleAtFixedRate(aleTask, 0, 30, TimeUnit.SECONDS);

	            }
	            

	        public NbEventMessageReceiver getNbEvtMsgRecv() {
	        		return nbEvtMsgRecv;
	        }


	        /**
	         * Only replaces the field; the AMON consumer was built in the constructor with the
	         * earlier instance.
	         */
	        public void setNbEvtMsgRecv(NbEventMessageReceiver nbEvtMsgRecv) {
	        		this.nbEvtMsgRecv = nbEvtMsgRecv;
	        }


	        public ALENbAPIPublisher getNbapiPublisher() {
	            return nbapiPublisher;
	        }

	        /**
	         * Returns the static registry, the same object for every instance.
	         */
	        public MetricRegistry getMetricsRegistry() {
	            return metricsRegistry;
	        }


	        public LicenseClient getLicenseClient() {
	            return licenseClient;
	        }


	        public void setLicenseClient(LicenseClient lc) {
	            this.licenseClient = lc;
	        }


	        public AleRedisManager getRedisMgr() {
	            return redisMgr;
	        }


	        public void setRedisMgr(AleRedisManager redisMgr) {
	            this.redisMgr = redisMgr;
	        }


	        public ALENbApiSubscriber getOtherSubscriber() {
	            return otherMsgsSubscriber;
	        }


	        /**
	         * The persistence managers were attached to the subscribers passed to the constructor,
	         * so a subscriber set here gets none from this class.
	         */
	        public void setOtherSubscriber(ALENbApiSubscriber otherMsgsSubscriber) {
	            this.otherMsgsSubscriber = otherMsgsSubscriber;
	        }


		public ALENbApiSubscriber getLocationSubscriber() {
			return locationSubscriber;
		}


		public void setLocationSubscriber(ALENbApiSubscriber locationSubscriber) {
			this.locationSubscriber = locationSubscriber;
		}


		public ALENbApiSubscriber getRssiSubscriber() {
			return rssiSubscriber;
		}


		public void setRssiSubscriber(ALENbApiSubscriber rssiSubscriber) {
			this.rssiSubscriber = rssiSubscriber;
		}


		public void setNbapiPublisher(ALENbAPIPublisher publisher) {
			nbapiPublisher = publisher;
		}


		/**
		 * Blocks the caller on this object's monitor until isShutDownCalled is true. Waking it
		 * needs another thread holding the same lock to set the flag and call notify. An interrupt
		 * is logged and the loop waits again, so interruption alone does not end the wait.
		 */
		private synchronized void waitForShutDown()
	        {
	            
	            while (!isShutDownCalled)
	            {
	                try {
	                    wait();
	                } catch (InterruptedException e) {
	                    LOG.error("Interrupted exception  " , e);
	                    e.printStackTrace();
	                }
	            }
	        }

	        /**
	         * True only when the event carries none of rssi, geofence notify, visibility record,
	         * or radio, VAP or station stats; for example an event with rssi set returns false, so
	         * NbEventMessageReceiver neither wraps nor persists it.
	         */
	        public static boolean isPersistenceRequired(Schema.nb_eventOrBuilder nbEvent) {

                return (!nbEvent.hasRssi()&&!nbEvent.hasGeofenceNotify()&&!nbEvent.hasVisibilityRec()&&!nbEvent.hasStatsRadio()&&!nbEvent.hasStatsVap()&&!nbEvent.hasStatsStation());
	        }


                /**
                 * Both fields are assigned in the constructor; the receiver is started in init.
                 */
                private AmonReceiver receiver;
                
                private  AmonMsgConsumer consumer;

	        /**
	         * Loads the Spring context from the classpath, takes the msgService bean and parks the
	         * main thread in waitForShutDown so the process keeps running.
	         */
	        public static void main(String[] args) throws Exception
	        {
	                ApplicationContext applicationContext = new ClassPathXmlApplicationContext(
	                new String[]{"/spring/application-context.xml"});

	                /**
	                 * The service bean is defined in application-context.xml.
	                 */
	                CENbMessageService service = (CENbMessageService) applicationContext.getBean("msgService");
	                System.out.println();
	                service.waitForShutDown();
	            }
	    

}
