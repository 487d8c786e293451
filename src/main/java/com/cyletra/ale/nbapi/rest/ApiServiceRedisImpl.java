/*
 * Answers REST queries by reading records from Redis through the injected manager and turning each
 * flat string map into a protobuf result message. Single-item lookups go through buildMessage and
 * list lookups through buildMessageList: each fills an entity message from the map, drops it if no
 * field got set, then wraps it in a result message's "msg" field, with "ts" taken from the
 * "timestamp" entry when present. MAC-keyed lookups upper-case and validate the address, then turn
 * ':' and '-' into '.' before querying. Several methods return the manager's raw maps with no
 * conversion.
 */
package com.cyletra.ale.nbapi.rest;

import com.cyletra.ale.nbapi.feed.redis.AleRedisManager;
import com.cyletra.ale.nbapi.feed.util.ProtobufHelper;
import com.cyletra.ale.proto.Schema;
import com.cyletra.ale.proto.Schema.query_response.Access_point_result;
import com.cyletra.ale.proto.Schema.query_response.Application_result;
import com.cyletra.ale.proto.Schema.query_response.Building_result;
import com.cyletra.ale.proto.Schema.query_response.Campus_result;
import com.cyletra.ale.proto.Schema.query_response.Controller_result;
import com.cyletra.ale.proto.Schema.query_response.Destination_result;
import com.cyletra.ale.proto.Schema.query_response.Floor_result;
import com.cyletra.ale.proto.Schema.query_response.Geofence_result;
import com.cyletra.ale.proto.Schema.query_response.Location_result;
import com.cyletra.ale.proto.Schema.query_response.Presence_result;
import com.cyletra.ale.proto.Schema.query_response.Radio_result;
import com.cyletra.ale.proto.Schema.query_response.Station_result;
import com.cyletra.ale.proto.Schema.query_response.Virtual_access_point_result;
import com.google.common.collect.Maps;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * Concrete API interface class to be used with or instantiated with Spring.
 * It accesses Redis data directly for Redis enabled NBAPI.
 */
@Service
public class ApiServiceRedisImpl implements ApiService
{
	/**
	 * The only state the service holds; every query is delegated to this manager, so the service
	 * itself keeps no cache between calls.
	 */
	private final AleRedisManager m_redisManager;

	/**
	 * Spring supplies the manager through this constructor, which is why the field can be final.
	 */
	@Inject
	public ApiServiceRedisImpl(AleRedisManager redisManager)
	{
		m_redisManager = redisManager;
	}
	
	/**
	 * This method is used to build message object list from message map
	 * 
	 * @param entryList message data
	 * @param msgPrototype message prototype object
	 * @param resultPrototype result prototype object
	 * @return message list
	 */
	private List<Message> buildMessageList(List<Map<String, String>> entryList, Message msgPrototype, Message resultPrototype )
	{
		// Collects one result message per entry that produced at least one set field, so its size
		// can be smaller than entryList.
		List<Message> messageList = new ArrayList<Message>();
		// entryList must not be null, since the enhanced for loop throws NullPointerException on a
		// null list.
		for (Map<String, String> entries : entryList )
		{
			// A fresh builder per entry keeps fields from one map from carrying over into the next
			// message.
			Message.Builder msg = msgPrototype.newBuilderForType();
			ProtobufHelper.setMessageFields(msg, entries);

			// don't add empty messages
			if (!msg.getAllFields().isEmpty())
			{
				// The result wrapper is built from the prototype's type, so one helper serves
				// every entity kind, such as station with Station_result or floor with
				// Floor_result.
				Message.Builder result = resultPrototype.newBuilderForType();
				Descriptors.FieldDescriptor fieldDesc;

				// set result's message field
				fieldDesc = result.getDescriptorForType().findFieldByName("msg");
				// findFieldByName returns null when the result type has no "msg" field, and then
				// the wrapper is added without the entity inside it.
				if (fieldDesc != null){
					result.setField(fieldDesc, msg.build());
				}

				// set result's timestamp field
				String tsStr = entries.get("timestamp");
				// Only the "timestamp" entry is read for the wrapper; other map entries go into
				// the entity through ProtobufHelper.
				if (tsStr != null){
					fieldDesc = result.getDescriptorForType().findFieldByName("ts");
					if (fieldDesc != null){
						// Integer.parseInt throws NumberFormatException for non-numeric text or
						// for values above 2147483647; "1500000000" parses to that int.
						result.setField(fieldDesc, Integer.parseInt(tsStr));
					}
				}
				// Reached only for entries with at least one set field.
				messageList.add(result.build());
			}
		}
		// An empty result becomes null, not an empty list; for example three maps that each set no
		// field give null, so callers must check for null.
		if (!messageList.isEmpty()){
			return messageList;
		}
		else{
			return null;
		}
	}
	
	/**
	 * This method is used to build message object from message map
	 * 
	 * @param entries message data
	 * @param msgPrototype message prototype object
	 * @param resultPrototype result prototype object
	 * @return message
	 */
	private Message buildMessage(Map<String, String> entries, Message msgPrototype, Message resultPrototype )
	{
		// Same conversion as one loop pass of buildMessageList, but for a single map.
		Message.Builder msg = msgPrototype.newBuilderForType();
		ProtobufHelper.setMessageFields(msg, entries);

		// don't add empty messages
		if (!msg.getAllFields().isEmpty())
		{
			// The wrapper type decides which "msg" and "ts" fields exist; a missing field is
			// skipped rather than raising an error.
			Message.Builder result = resultPrototype.newBuilderForType();
			Descriptors.FieldDescriptor fieldDesc;
			
			// set result's message field
			fieldDesc = result.getDescriptorForType().findFieldByName("msg");
			if (fieldDesc != null){
				result.setField(fieldDesc, msg.build());
			}

			// set result's timestamp field
			String tsStr = entries.get("timestamp");
			if (tsStr != null){
				fieldDesc = result.getDescriptorForType().findFieldByName("ts");
				if (fieldDesc != null){
					// Same parsing rule as the list variant: a non-integer "timestamp" throws
					// NumberFormatException out of the lookup.
					result.setField(fieldDesc, Integer.parseInt(tsStr));
				}
			}
			// Returns the wrapper holding the entity and, when set, its timestamp.
			return result.build();
		}
		else{
			// null signals that the map filled no entity field.
			return null;
		}

	}

	@Override
	public List<Message> getAllStations()
	{
		// The 0L argument is passed through unchanged; this method only converts what the manager
		// returns.
		List<Map<String, String>> entriesList  = m_redisManager.getAllStations(0L);
		return buildMessageList(entriesList, Schema.station.getDefaultInstance(), Station_result.getDefaultInstance());
		
	}// getAllStations(...)

	@Override
	public Message getStationByMac(String macAddr)
	{
		// Locale.ENGLISH keeps the upper-casing independent of the default locale; a null macAddr
		// throws NullPointerException here.
		macAddr = macAddr.toUpperCase(Locale.ENGLISH); // hex digits are upper case for
												// Redis and MySQL
		if( macAddr.matches("^([0-9A-F]{2}[\\.:-]){5}([0-9A-F]{2})$") ){
			// The regex accepts mixed separators group by group, so "aa:bb:cc-dd:ee:ff"
			// upper-cases, matches and becomes "AA.BB.CC.DD.EE.FF".
			macAddr = macAddr.replaceAll("[:-]", ".");
			// Only the first record of the returned list is used.
			List<Map<String, String>> entriesList = m_redisManager.getStationByMAC(macAddr);
			// An empty map stands in when nothing is found, so buildMessage gets a map rather than
			// null.
			Map<String, String> entries = Maps.newHashMap();
			if (entriesList != null && !entriesList.isEmpty())
				entries = entriesList.get(0);
			return buildMessage(entries, Schema.station.getDefaultInstance(), Station_result.getDefaultInstance());
		}
		else{
			// A malformed address returns null without querying Redis.
			return null;
		}
	}// getStationByMac(...)

	@Override
	public Message getCurrentLocation(String macAddr)
	{
		// Same normalisation as getStationByMac; the location query only runs for a well-formed
		// address.
		macAddr = macAddr.toUpperCase(Locale.ENGLISH); // hex digits are upper
													// case for Redis and MySQL	
		if( macAddr.matches("^([0-9A-F]{2}[\\.:-]){5}([0-9A-F]{2})$") ){
			macAddr = macAddr.replaceAll("[:-]", ".");
			// The address reaches Redis with dots between every byte pair.
			List<Map<String, String>> entriesList = m_redisManager.getCurrentLocation(macAddr);
			Map<String, String> entries = Maps.newHashMap();
			if (entriesList != null && !entriesList.isEmpty())
				entries = entriesList.get(0);		
			return buildMessage(entries, Schema.location.getDefaultInstance(), Location_result.getDefaultInstance());
		}
		else{
			// A malformed address gives null, the same as a record that fills no field.
			return null;
		}
	}// getCurrentLocation(...)

	@Override
	public List<Message> getPresence(boolean associated)
	{
		// The associated flag and 0L go to the manager unchanged; both presence methods share one
		// message type.
		List<Map<String, String>> entriesList = m_redisManager.getAllPresenceInfo(associated, 0L);
		return buildMessageList(entriesList, Schema.presence.getDefaultInstance(), Presence_result.getDefaultInstance());
	}// getPresence(...)

	@Override
	public List<Message> getAllPresenceInfo()
	{
		// Differs from getPresence only in the manager overload it calls.
		List<Map<String, String>> entriesList  = m_redisManager.getAllPresenceInfo();
		return buildMessageList(entriesList, Schema.presence.getDefaultInstance(), Presence_result.getDefaultInstance());
	}// getAllPresenceInfo(...)

	@Override
	public Message getCampusByName(String campusName) {
		// The manager returns one map here, passed straight to buildMessage with no empty-map
		// default.
		Map<String, String> entries = m_redisManager.getCampusByName(campusName);
		return buildMessage(entries, Schema.campus.getDefaultInstance(), Campus_result.getDefaultInstance());
	}// getCampusByName(...)

	@Override
	public List<Message> getAllCampus() {
		// Converted like the other list queries, so no campuses yields null.
		List<Map<String, String>> entriesList  = m_redisManager.getAllCampuses();		
		return buildMessageList(entriesList, Schema.campus.getDefaultInstance(), Campus_result.getDefaultInstance());
	}// getAllCampus(...)

	@Override
	public Message getBuildingByName(String name) {
		Map<String, String> entries = m_redisManager.getBuildingByName(name);		
		return buildMessage(entries, Schema.building.getDefaultInstance(), Building_result.getDefaultInstance());
	}// getBuildingByName(...)

	@Override
	public List<Message> getAllBuildings() {
		List<Map<String, String>> entriesList  = m_redisManager.getAllBuildings();
		return buildMessageList(entriesList, Schema.building.getDefaultInstance(), Building_result.getDefaultInstance());
	}// getAllBuildings(...)


	@Override
	public Message getFloorByName(String name) {
		Map<String, String> entries = m_redisManager.getFloorByName(name);		
		return buildMessage(entries, Schema.floor.getDefaultInstance(), Floor_result.getDefaultInstance());
	}// getFloorByName(...)
	
	@Override
	public List<Message> getAllFloors() {
		List<Map<String, String>> entriesList  = m_redisManager.getAllFloors();
		return buildMessageList(entriesList, Schema.floor.getDefaultInstance(), Floor_result.getDefaultInstance());
	}// getAllFloors(...)
	
	@Override
	public Message getFloorById(String floorId) {
		// Unlike the MAC lookups, an empty or null list returns null directly, without calling
		// buildMessage.
		List<Map<String,String>> resultsList  = m_redisManager.getFloorById(floorId);
		
		if(resultsList!=null && !resultsList.isEmpty())
		{	
			Map<String, String> entries = resultsList.get(0);
			return buildMessage(entries, Schema.floor.getDefaultInstance(), Floor_result.getDefaultInstance());
		}
		else{
			return null;
		}
	}// getFloorById(...)
	
	@Override
	public Message getAccessPointByName( String name ) {
		List<Map<String,String>> resultsList = m_redisManager.getAccessPointByName( name );
		// Empty default so buildMessage is always given a map; only the first match by name is
		// used.
		Map<String, String> entries = Maps.newHashMap();
		if (resultsList != null && !resultsList.isEmpty())
			entries = resultsList.get(0);
		
		return buildMessage(entries, Schema.access_point.getDefaultInstance(), Access_point_result.getDefaultInstance());
		
	}
	@Override
	public Message getAccessPointByMac(String macAddr)
	{
		macAddr = macAddr.toUpperCase(Locale.ENGLISH); // hex digits are upper
													// case for Redis and MySQL	
		if( macAddr.matches("^([0-9A-F]{2}[\\.:-]){5}([0-9A-F]{2})$") ){
			// Same dot normalisation as the station and location lookups, since all three hand the
			// manager a MAC in that form.
			macAddr = macAddr.replaceAll("[:-]", ".");
			List<Map<String, String>> resultsList = m_redisManager.getAccessPointByMac(macAddr);
			Map<String, String> entries = Maps.newHashMap();
			if (resultsList != null && !resultsList.isEmpty())
				entries = resultsList.get(0);
			return buildMessage(entries, Schema.access_point.getDefaultInstance(), Access_point_result.getDefaultInstance());
		}
		else{
			return null;
		}
	}// getAccessPointByMac(...)
	
	@Override
	public List<Message> getAllAccessPoints() {
		List<Map<String,String>> entriesList  = m_redisManager.getAllAccessPoints();
		return buildMessageList(entriesList, Schema.access_point.getDefaultInstance(), Access_point_result.getDefaultInstance());
	}// getAllAccessPoints(...)
	
	@Override
	public Message getVirtualAccessPointBySsid(String ssid) {
		// Single-map lookup, handled like getCampusByName.
		Map<String, String> entries = m_redisManager.getVirtualAccessPointBySsid(ssid);
		return buildMessage(entries, Schema.virtual_access_point.getDefaultInstance(), Virtual_access_point_result.getDefaultInstance());
	}// getVirtualAccessPointBySsid(...)

	@Override
	public List<Message> getAllVirtualAccessPoints() {
		List<Map<String,String>> entriesList  = m_redisManager.getAllVirtAccessPoints();
		return buildMessageList(entriesList, Schema.virtual_access_point.getDefaultInstance(), Virtual_access_point_result.getDefaultInstance());		
	}// getAllVirtualAccessPoints(...)

	@Override
	public Message getRadioByBssid(String bssid) {
		// The BSSID goes to the manager without the MAC normalisation the other lookups apply.
		Map<String, String> entries = m_redisManager.getRadioByBssid(bssid);
		return buildMessage(entries, Schema.radio.getDefaultInstance(), Radio_result.getDefaultInstance());
	}// getRadioByBssid(...)

	@Override
	public List<Message> getAllRadios() {
		List<Map<String,String>> entriesList  = m_redisManager.getAllRadios();
		return buildMessageList(entriesList, Schema.radio.getDefaultInstance(), Radio_result.getDefaultInstance());		
	}// getAllRadios(...)
	
	@Override
	public List<Message> getAllDestinations(){
		// Destinations and applications both call the manager with 0L and convert each map.
		List<Map<String, String>> entriesList  = m_redisManager.getAllDestinations(0L);
		return buildMessageList(entriesList, Schema.destination.getDefaultInstance(), Destination_result.getDefaultInstance());
	}// getAllDestinations(...)
	
	@Override
	public List<Message> getAllApplications(){
		List<Map<String, String>> entriesList  = m_redisManager.getAllApplications(0L);
		return buildMessageList(entriesList, Schema.application.getDefaultInstance(), Application_result.getDefaultInstance());
	}// getAllApplications(...)
	
	@Override
	public Message getDestinationByIp(String destIp) {
		List<Map<String,String>> resultsList  = m_redisManager.getDestinationByIp(destIp);
		
		// Empty default when no destination matches the IP; only the first record counts.
		Map<String, String> entries= Maps.newHashMap();
		if(resultsList!=null && !resultsList.isEmpty())
			entries = resultsList.get(0);
		
		return buildMessage(entries, Schema.destination.getDefaultInstance(), Destination_result.getDefaultInstance());
	}// getDestinationByIp(...)
	
	@Override
	public Message getApplicationById(String appId) {
		List<Map<String,String>> resultsList  = m_redisManager.getApplicationById(appId);
		// Same first-record rule as getDestinationByIp.
		Map<String, String> entries= Maps.newHashMap();
		if(resultsList!=null && !resultsList.isEmpty())
			entries = resultsList.get(0);
		
		return buildMessage(entries, Schema.application.getDefaultInstance(), Application_result.getDefaultInstance());
	}// getApplicationById(...)
	
	@Override
	public List<Map<String,String>> getPresenceByFloor()
	{
		// Returned as raw maps, with no protobuf conversion or null-to-empty handling.
		return m_redisManager.getPresenceInfoByFloor();
	}// getPresenceByFloor(...)
	
	@Override
	public List<Map<String,String>> getVRByStation()
	{
		// null and 0L are forwarded as given; the station and application variants differ only in
		// the manager method called.
		return m_redisManager.getAllVisibilityRecInfoByStation(null, 0L);
	}// getVRByStation(...)

	@Override
	public List<Map<String,String>> getVRByApplication()
	{
		return m_redisManager.getAllVisibilityRecInfoByApplication(null, 0L);
	}// getVRByApplication(...)

	@Override
	public List<Map<String,String>> getStationCountBy(String groupBy)
	{
		// groupBy is passed through unchecked.
		return m_redisManager.getStationCountBy(groupBy);
	}

	/**
	 * This method is used to get the AP count
	 * 
	 * @return returns the total number of APs 
	 */
	@Override
	public int getAPCount() 
	{
		// The count comes straight from the manager.
		return m_redisManager.getAPCount();
	}

	@Override
	public List<Map<String, String>> getLocation(String mac, int offset, int count)
	{
		// offset and count reach the manager unchanged, so paging is done on the Redis side.
		return m_redisManager.getLocation(mac, offset, count);		
	}// getLocation(...)

	@Override
	public List<Map<String, String>> getAllMacsForFloor(String floorId)
	{
		return m_redisManager.getAllMacsForFloor(floorId);
	}// getAllMacsForFloor(...)

	@Override
	public List<Map<String, String>> getAllMacsGroupedByDwellTime()
	{
		return m_redisManager.getAllMacsGroupedByDwellTime();
	}//getAllMacsGroupedByDwellTime(...)
	
	@Override
	public Map<String, Set<String>> getMacListByFloor(String floorId)
	{
		List<Map<String, Set<String>>> resultsList = m_redisManager.getMacListByFloor(floorId);
		 // A concurrent map is the fallback when no record is found, so callers always get a
		 // non-null map.
		 Map<String, Set<String>> m = Maps.newConcurrentMap();
		if(resultsList!=null && !resultsList.isEmpty())
			m = resultsList.get(0);
		return m;
	}//getMacListByFloor(...)


	@Override
	public List<Map<String, String>> getAllMacsGroupedByEntryTime()
	{
		return m_redisManager.getAllMacsGroupedByEntryTime();
	}//getAllMacsGroupedByEntryTime(...)

	@Override
	public List<Message> getAllGeofences() {
		// Geofences are converted like the other list queries, so an empty set yields null.
		List<Map<String, String>> entriesList = m_redisManager.getAllGeofences();
		return buildMessageList(entriesList, Schema.geofence.getDefaultInstance(), Geofence_result.getDefaultInstance());				
	}// getAllGeofences(...)

	@Override
	public List<Map<String, String>> getEndPoints() {
		return m_redisManager.getEndPoints();
	}// getEndPoints(...)

	@Override
	public String getTopology() {
		// The topology is returned as the manager's string, with no parsing here.
		return m_redisManager.getTopology();

	}

	@Override
	public List<Message> getAllControllers()
	{
		// Controllers pair the controller_info entity with Controller_result.
		List<Map<String, String>> entriesList  = m_redisManager.getAllControllers();
		return buildMessageList(entriesList, Schema.controller_info.getDefaultInstance(), Controller_result.getDefaultInstance());
	}// getAllControllers(...)


}// End of class ApiServiceRedisImpl
