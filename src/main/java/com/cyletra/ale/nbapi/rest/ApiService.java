/*
 * Defines the queries the REST controller forwards requests to: protobuf lookups for the result
 * views, plus map, count and string results for the internal endpoints, which are returned
 * directly as response bodies.
 */
package com.cyletra.ale.nbapi.rest;

import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ApiService {

  List<Message> getAllStations();
  Message getStationByMac(String mac); 
  Message getCurrentLocation(String mac);
  /**
   * Receives the parsed associated flag; getAllPresenceInfo serves requests without it.
   */
  List<Message> getPresence(boolean associated);  
  Message getCampusByName(String name);
  List<Message> getAllCampus();
  Message getBuildingByName(String name);
  List<Message> getAllBuildings();
  Message getFloorByName(String name);
  List<Message> getAllFloors();
  /**
   * The controller passes floorId through Utils.sanitizeFloorId first, unlike the name given to
   * getFloorByName.
   */
  Message getFloorById(String floorId);
  Message getAccessPointByName(String name); 
  Message getAccessPointByMac(String mac); 
  List<Message> getAllAccessPoints();
  Message getVirtualAccessPointBySsid(String ssid);
  List<Message> getAllVirtualAccessPoints();
  Message getRadioByBssid(String bssid);
  List<Message>getAllRadios();
  List<Message> getAllPresenceInfo();
  List<Message> getAllDestinations();
  List<Message> getAllApplications();
  Message getDestinationByIp(String ip);
  Message getApplicationById(String appId);
  List<Map<String, String>> getEndPoints();
  String getTopology();
  List<Message> getAllControllers();
  List<Map<String, String>> getPresenceByFloor();
  List<Map<String, String>> getVRByStation();
  List<Map<String, String>> getVRByApplication();
  List<Map<String, String>> getStationCountBy(String groupBy);
  int getAPCount();
  /**
   * offset and count come from the request, or default to 0 and
   * CENbMessageService.LOCATION_HISTORY_SIZE.
   */
  List<Map<String, String>> getLocation(String mac, int offset, int count);
  List<Map<String, String>> getAllMacsForFloor(String floorId); 
  List<Map<String, String>>  getAllMacsGroupedByDwellTime();
  /**
   * floorId may be null, since the controller's parameter is optional.
   */
  Map<String, Set<String>> getMacListByFloor(String floorId);
  List<Map<String, String>> getAllMacsGroupedByEntryTime();
  List<Message> getAllGeofences();	
}
