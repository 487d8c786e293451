/*
 * Holds static lookup tables of query names, filled once at class load. currentDbSet maps a query
 * name to a store name, locationSet lists location queries and bootSet lists other query names.
 */
package com.cyletra.ale.nbapi.feed.redis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Queries {

    public static Map<String, String> currentDbSet = new HashMap<>();    // Set to check whether this is the current db
    public static Set<String> locationSet = new HashSet<String>();  // All location queries whose data is served from redis memory
    /**
     * These are public, mutable statics, so an addition made anywhere is seen by every reader.
     */
    public static Set<String> bootSet = new HashSet<String>();
    public static Set<String> rssiSet = new HashSet<String>();

    static {
        // Maps getLocationByMac to the "location" store; the same name is also added to
        // locationSet.
        currentDbSet.put("getLocationByMac", "location");

        locationSet.add("getAllMacsGroupedByEntryTime");   
        locationSet.add("getAllMacsGroupedByDwellTime"); 
        locationSet.add("getLatestAndOldestLocationByMac");   
        locationSet.add("getAllMacsForFloor");
  
        locationSet.add("getLocationByMac");

       // Non-local required queries

        bootSet.add("getStationByMAC");
        // Lookups match exact, case-sensitive strings, so a name must be spelled exactly as added
        // here.
        bootSet.add("getPresenceInfoByMAC");
        bootSet.add("getAllStations");
        bootSet.add("getAllPresenceInfo");
        bootSet.add("getAllCampuses");
        bootSet.add("getAllBuildings");
        bootSet.add("getAllFloors");
        bootSet.add("getAllRadios");
        bootSet.add("getRadioByBssid");
        bootSet.add("getAllAccessPoints");
        bootSet.add("getAPCount");
        bootSet.add("getAccessPointByName");
        bootSet.add("getAccessPointByMac");
        bootSet.add("getAllVirtAccessPoints");
        bootSet.add("getVAPBySsid");
        bootSet.add("getCampusByName");
        bootSet.add("getBuildingByName");
        bootSet.add("getFloorByName");
        bootSet.add("getAllVisibilityRecInfo");
        bootSet.add("getAllVisibilityRecInfoByApplication");
        bootSet.add("getAllApplications");
        bootSet.add("getAllDestinations");
        bootSet.add("getDestinationByIp");
        bootSet.add("getApplicationById");
        bootSet.add("getPresenceInfoByFloor");  
        bootSet.add("getStationGroupedBy");
        bootSet.add("getAllGeofences");
        bootSet.add("getAllControllers");
        bootSet.add("getTopology");

    }
    
}
