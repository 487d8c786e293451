/*
 * Stamps each decoded event and fans it out. receive hashes fields with the creation time, maps
 * the AMON name to a feed topic and adds sequence numbers and the source ID. It then wraps the
 * event for persistence when required, applies the anonymize and license steps, and publishes it
 * through the service's publisher. Only after publishing does it queue the wrapped event on the
 * persistence manager.
 */
package com.cyletra.ale.nbapi.feed;

import com.cyletra.ale.proto.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives events decoded from AMON messages, maps their topic names,
 * hands them to the NBAPI publisher and, where required, to the
 * persistence manager.
 * 
 */
public class NbEventMessageReceiver
{
	final static Logger  LOG = LoggerFactory.getLogger(NbEventMessageReceiver.class);
    protected  CENbMessageService msgSrvcRef = null;
    protected  INbMsgHandler persistenceMgr = null;

    /**
     * Static, so the count and both timestamps span all instances of this class.
     */
    private static long start;
    private static long now;

    static long counter = 0;


    public NbEventMessageReceiver(CENbMessageService msgSrvc,INbMsgHandler persistenceMgr) {

		this.msgSrvcRef  = msgSrvc;
		this.persistenceMgr = persistenceMgr;
	}
	public NbEventMessageReceiver() {

	}


	public void setMsgSrvcRef(CENbMessageService msgSrvcRef) {

		this.msgSrvcRef = msgSrvcRef;
	}

	protected void setPersistenceMgr(INbMsgHandler persistenceMgr) {

		this.persistenceMgr = persistenceMgr;
	}

	private String convertAmonTopic(String topic)
	{
		// Several ids share a topic: the five authentication ids all become security_info and both
		// DHCP ids become dhcp_message. An unmatched name is logged and returned unchanged.
		switch (topic) {
			case "AMON_USER_INFO_MESSAGE":
				return "station";
			case "AMON_STATION_RSSI_INFO_MESSAGE":
				return "rssi";
			case "AMON_FW_APP_MESSAGE":
				return "application";
			case "AMON_FW_AGG_SESSIONS_MESSAGE":
				return "visibility_rec";
			case "AMON_FW_DNS_MESSAGE":
				return "destination";
			case "AMON_VAP_INFO_MESSAGE":
				return "virtual_access_point";
			case "AMON_AP_INFO_MESSAGE":
				return "access_point";
			case "AMON_RADIO_INFO_MESSAGE":
				return "radio";
			case "AMON_PASSIVE_AP_STATION_STATS_MESSAGE":
				return "passive_ap_stats";
			case "AMON_PASSIVE_AP_AGGR_STATS_MESSAGE":
				return "passive_ap_stats";
			case "AMON_PASSIVE_CTRL_STATION_STATS_MESSAGE":
				return "passive_ctrl_stats";
			case "AMON_MACAUTH_MESSAGE":
				return "security_info";
			case "AMON_AUTH_SERVER_TIMEOUT_MESSAGE":
				return "security_info";
			case "AMON_DOT1X_MESSAGE":
				return "security_info";
			case "AMON_WPA_KEY_HANDSHAKE_MESSAGE":
				return "security_info";
			case "AMON_CP_MESSAGE":
				return "security_info";
			case "AMON_DHCP_STATION_INFO_MESSAGE":
				return "dhcp_message";
			case "AMON_DHCP_EXHAUSTED_VLAN_MESSAGE":
				return "dhcp_message";
			case "AMON_DNS_SERVER_INFO_MESSAGE":
				return "dns_message";
            case "CAMPUS":
                return "campus";
            case "BUILDING":
                return "building";
            case "FLOOR":
                return "floor";
            case "GEOFENCE":
                return "geofence";
            case "controller_info":
                return "controller";
            case "TOPOLOGY":
                return "topology";
            case "AMON_VAP_STATS_MESSAGE":
                    return "stats_vap";
            case "AMON_RADIO_STATS_MESSAGE":
                    return "stats_radio";
            case "AMON_STATION_STATS_MESSAGE":
                return "stats_station";
            default:
    			LOG.info("Unknown topic " + topic);
                return topic;
		}
	}

	/**
	 * Sequence numbers are added for the converted topic, so for example MACAUTH and DOT1X events
	 * both arrive under security_info.
	 */
	public void receive(Schema.nb_event.Builder protoEventBuilder, String topic, long creationTsInMillis) {
		ALENbMessageUtil.hashEventFields(protoEventBuilder, creationTsInMillis);
		topic = convertAmonTopic(topic);
		//set the sequence number for this topic and the SourceID in the nb_event.Builder
		ALENbMessageUtil.addSequenceNumbersForTopic(protoEventBuilder, topic);
		ALENbMessageUtil.addSourceID(protoEventBuilder);

		CEEvent ceEvent = null;
		// The persistence check and the wrap both run on the builder before the anonymize and
		// license calls below.
		if ( this.persistenceMgr != null && CENbMessageService.isPersistenceRequired(protoEventBuilder) ) {

			ceEvent = CEEvent.wrap(topic, protoEventBuilder);
			
		}

		ALENbMessageUtil.anonymizeEventFields(protoEventBuilder);
		ALENbMessageUtil.licenseEventFields(protoEventBuilder);
		// Null when built with the no-arg constructor and no setter was called; then nothing is
		// published.
		if ( this.msgSrvcRef != null ) {
			this.msgSrvcRef.getNbapiPublisher().addEvent(topic, protoEventBuilder);
		}
		
		if ( ceEvent != null && this.persistenceMgr != null) {
			 // An exception here is logged and dropped, after the event has already been
			 // published.
			 try {
				 this.persistenceMgr.addMessage(ceEvent);
			 } catch(Exception e) {
				  LOG.error("Cought exection while adding message to handler", e);
			 }
		}

	        // start is taken on the first event of each window and now on the 500000th, after
	        // which the counter resets to begin the next window.
	        if (counter == 0) start = System.currentTimeMillis();
	        counter++;
	        if (counter == 500000) {
	            now = System.currentTimeMillis();

	            counter = 0;
	        }
	}



}
