package com.cyletra.ale.nbapi.feed.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The interface for the QueryEngine 
 * All Redis queries executed against the db via the AleRedisManager
 * Some queries take an ageOutDurationInSecs (long) or lastUpdateTime (long)
 * which would filter some results to be behind these times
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
	public List<Map<String, String>> getAllStations(long ageOutDurationInSecs);
	/**
	 * retrieve all of the PresenceInfo in the db 
	 */
	public List<Map<String, String>> getAllPresenceInfo();
	/**
	 * retrieve all of the PresenceInfo in the db filtered by the associated flag 
	 * the lastUpdateTime is the requested latency for the last update to filter upon
	 */
	public List<Map<String, String>> getAllPresenceInfo(boolean assoc_flag,long lastUpdateTime);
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
	 * The ageOutDurationInSecs value filters out older visibility records, and the rest are
	 * ordered by transmitted bytes.
	 */
	public List<Map<String, String>> getAllVisibilityRecInfoSortByTXBytes(long ageOutDurationInSecs);

	/**
	 * Same as the TX variant, but ordered by received bytes.
	 */
	public List<Map<String, String>> getAllVisibilityRecInfoSortByRXBytes(long ageOutDurationInSecs);

	/**
	 * Visibility records for one station, subject to the same age-out filter.
	 */
	public List<Map<String, String>> getAllVisibilityRecInfoByStation(String station, long ageOutDurationInSecs);

	/**
	 * Visibility records for one application id, subject to the same age-out filter.
	 */
	public List<Map<String, String>> getAllVisibilityRecInfoByApplication(String applicationId, long ageOutDurationInSecs);

	public List<Map<String, String>> getAllApplications(long ageOutDurationInSecs);

	public List<Map<String, String>> getAllDestinations(long ageOutDurationInSecs);
	
	public List<Map<String, String>> getPresenceInfoByFloor();
	/**
	 * 
	 * @param floorId the floor key
	 * 
	 * get all of the station counts for the floor
	 * 
	 */
	public List<Map<String,String>> getStationCountBy(String floorId );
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
	 * @param startTime
	 * @param endTime
	 * get the location information for the specific stationMac within the start and endTime
	 */
	public List<Map<String,String>> getLocation(String stationMac,int startTime,int endTime);
	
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
