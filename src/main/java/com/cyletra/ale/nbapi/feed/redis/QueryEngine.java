package com.cyletra.ale.nbapi.feed.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The interface for the QueryEngine 
 * All Redis queries executed against the db via the AleRedisManager
 * Some queries take an offset (long) which picks the page of results to return
 */
public interface QueryEngine {
	
	/**
	 * @param mgrObj
	 * set the instance of the AleRedisManager which will handle all write operations
	 */
	public void setRedisManager(AleRedisManager mgrObj);
	
	
	/**
	 * @param svc
	 * set the instance of the QueryService Singleton for making all Queries to the Database
	 */
	public void setQueryService(QueryService svc);
	
	/**
	 * retrieve all of the stations in the db 
	 */
	public List<Map<String, String>> getAllStations(long offset);
	/**
	 * retrieve all of the PresenceInfo in the db 
	 */
	public List<Map<String, String>> getAllPresenceInfo();
	/**
	 * retrieve all of the PresenceInfo in the db filtered by the associated flag 
	 * the offset is where the page of results starts
	 */
	public List<Map<String, String>> getAllPresenceInfo(boolean assoc_flag,long offset);
	/**
	 * retrieve Campuses in the db 
	 */
	public List<Map<String, String>> getAllCampuses();
	/**
	 * retrieve Buildings in the db 
	 */
	public List<Map<String, String>> getAllBuildings();
	
	/**
	 * Retrieve all floors in the db.
	 */
	public List<Map<String, String>> getAllFloors();
	
	/**
	 * Only the matching floor is requested, but the result is still a list so callers read it the
	 * same way as the bulk getters.
	 */
	public List<Map<String, String>> getFloorById(String id);
	
	public List<Map<String, String>> getAllRadios();
	
	public List<Map<String,String>> getAllAccessPoints();
	
	/**
	 * Returns a count rather than records.
	 */
	public int getAPCount();
	
	/**
	 * Looks up access points by name; the result is a list, so callers must handle zero or several
	 * matches.
	 */
	public List<Map<String,String>> getAccessPointByName(String name);
	
	/**
	 * Looks up access points by the AP MAC.
	 */
	public List<Map<String,String>> getAccessPointByMac(String apMac);
	

	public List<Map<String,String>> getAllVirtAccessPoints();

	/**
	 * One page of visibility records from offset, ordered by transmitted bytes.
	 */
	public List<Map<String, String>> getAllVisibilityRecInfoSortByTXBytes(long offset);

	/**
	 * Same as the TX variant, but ordered by received bytes.
	 */
	public List<Map<String, String>> getAllVisibilityRecInfoSortByRXBytes(long offset);

	/**
	 * Visibility records per station, ordered by the station field sortKey.
	 */
	public List<Map<String, String>> getAllVisibilityRecInfoByStation(String sortKey, long offset);

	/**
	 * Visibility records per application, ordered by the field sortKey of today's traffic.
	 */
	public List<Map<String, String>> getAllVisibilityRecInfoByApplication(String sortKey, long offset);

	public List<Map<String, String>> getAllApplications(long offset);

	public List<Map<String, String>> getAllDestinations(long offset);
	
	public List<Map<String, String>> getPresenceInfoByFloor();
	/**
	 * 
	 * @param groupBy the station field to count by, role or device_type
	 * 
	 * get the station counts for each value of that field
	 * 
	 */
	public List<Map<String,String>> getStationCountBy(String groupBy );
	/**
	 * @param stationMac
	 * get a station by its MAC
	 */
	public List<Map<String,String>> getStationByMAC(String stationMac);
	/**
	 * @param stationMac
	 * 
	 * get the Presence Information available for the specific stationMac
	 */
	public  List<Map<String,String>> getPresenceInfoByMAC(String stationMac);
	
	/**
	 * @param stationMac
	 * @param offset
	 * @param count
	 * get up to count location records for the specific stationMac, newest first, from offset
	 */
	public List<Map<String,String>> getLocation(String stationMac,int offset,int count);
	
	/**
	 * @param floorMapHierID the floor to get all stations for
	 */
	public List<Map<String,String>> getAllMacsForFloor(String floorMapHierID);
	
	/**
	 * @return all stations grouped by dwell time    
	 */
	public List<Map<String,String>> getAllMacsGroupedByDwellTime();
	
	/**
	 * @return all stations grouped by entry time
	 */
	public List<Map<String,String>> getAllMacsGroupedByEntryTime();
	
	/**
	 * Current location only; use getLatestAndOldestLocationByMac to compare positions over time.
	 */
	public List<Map<String,String>> getCurrentLocation(String stationMac);
	
	/**
	 * @param stationMac
	 * get the latest and oldest location for comparison of locations
	 */
	public List<Map<String,String>> getLatestAndOldestLocationByMac(String stationMac);
	
	/**
	 * @param floorKey
	 * all macs on a floor
	 */
	public List<Map<String,Set<String>>> getMacListByFloor(String floorKey);
	
	
	/**
	 * Single destination by its IP, still returned as a list.
	 */
	public List<Map<String,String>> getDestinationByIp(String ip);

	/**
	 * Single application by its id, still returned as a list.
	 */
	public List<Map<String,String>> getApplicationById(String appid);
	
	public List<Map<String,String>> getAllGeofences();
	

	public List<Map<String,String>> getAllControllers();
	
	/**
	 * 
	 * @return topology of the current site.
	 */
	public String getTopology();
	
}
