package com.cyletra.ale.nbapi.rest;

import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.license_client.LicenseClient;
import com.cyletra.ale.nbapi.utils.Utils;
import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/v1/context")
public class ApiController {
  
  /**
   * Set once in the constructor; handlers only read it.
   */
  private final ApiService m_apiService;
  
  static final Logger LOG = LoggerFactory.getLogger(ApiController.class);

  /**
   * The service is supplied through this constructor, the only one, so the controller cannot be
   * built without it.
   */
  public ApiController(ApiService apiService) {
      m_apiService = apiService;
  }

  @RequestMapping(value = "/station", method = RequestMethod.GET)
  public ModelAndView getStation(@RequestParam(value = "sta_eth_mac", required = false) 
      String macAddr, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    // lic_info is placed in the model, but buildResult does not read it; the result views fetch
    // the license status themselves.
    mav.addObject("lic_info", LicenseClient.getLicenseStatus());

    // An empty sta_eth_mac is treated like a missing one and lists all stations. A null lookup
    // result is still added, and buildResult skips it, so the view answers with no content.
    if (macAddr != null && !macAddr.isEmpty()) {		
      final Message stationMsg = m_apiService.getStationByMac(macAddr); 
      mav.addObject("message", stationMsg);
    }
    else {
      final List<Message> stations = m_apiService.getAllStations();
      mav.addObject("messages", stations);
    }
    return mav;
  }

  /**
   * Only a single current location is returned; there is no list fallback here.
   */
  @RequestMapping(value = "/location", method = RequestMethod.GET)
  public ModelAndView getLocation(@RequestParam(value = "sta_eth_mac", required = true) 
      String macAddr, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    mav.addObject("lic_info", LicenseClient.getLicenseStatus());

    // sta_eth_mac is required, so Spring rejects a request without it before this runs; an empty
    // value does reach here, skips the lookup and leaves the model without a result.
    if (macAddr != null && !macAddr.isEmpty()) {		
      Message locationMsg = m_apiService.getCurrentLocation(macAddr);
      if (locationMsg != null) {
        mav.addObject("message", locationMsg);
      }

    }
    return mav;
  }


  @RequestMapping(value = "/presence", method = RequestMethod.GET)
  public ModelAndView getPresence(@RequestParam(value = "associated", required = false) 
      String associatedStr, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    mav.addObject("lic_info", LicenseClient.getLicenseStatus());

    List<Message> presenceMsgs;
    // Boolean.parseBoolean returns true only for "true" in any letter case, so associated=yes or
    // associated=1 asks for the false set, while an empty value falls back to all presence
    // records.
    if (associatedStr != null && !associatedStr.isEmpty()) {		
      boolean associated = Boolean.parseBoolean(associatedStr);
      presenceMsgs = m_apiService.getPresence(associated);
    }
    else {
      presenceMsgs = m_apiService.getAllPresenceInfo();
    }
    // A null list from either branch is left out, so the model then has nothing to render.
    if (presenceMsgs != null) {
      mav.addObject("messages", presenceMsgs);
    }
    return mav;
  }

  @RequestMapping(value = "/campus", method = RequestMethod.GET)
  public ModelAndView getCampus(@RequestParam(value = "campus_name", required = false) 
      String campusName, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    mav.addObject("lic_info", LicenseClient.getLicenseStatus());

    // campus_name chooses between a single lookup and the full list; a null from either is left
    // out of the model.
    if (campusName != null && !campusName.isEmpty()) {		
      final Message campusMsg = m_apiService.getCampusByName(campusName);
      if (campusMsg != null) {
        mav.addObject("message", campusMsg);
      }
    }
    else {
      final List<Message> campusMsgs = m_apiService.getAllCampus();
      if (campusMsgs != null) {
        mav.addObject("messages", campusMsgs);
      }
    }
    return mav;
  }

  @RequestMapping(value = "/building", method = RequestMethod.GET)
  public ModelAndView getBuilding(@RequestParam(value = "building_name", required = false) 
      String name, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    mav.addObject("lic_info", LicenseClient.getLicenseStatus());

    if (name != null && !name.isEmpty()) {		
      final Message msg = m_apiService.getBuildingByName(name);
      if (msg != null) {
        mav.addObject("message", msg);
      }
    }
    else {
      final List<Message> msgList = m_apiService.getAllBuildings();
      if (msgList != null) {
        mav.addObject("messages", msgList);
      }
    }
    return mav;
  }

  @RequestMapping(value = "/floor", method = RequestMethod.GET)
  public ModelAndView getFloor(@RequestParam(value = "floor_name", required = false) String name,
      @RequestParam(value = "floor_id", required = false) String floorId, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    mav.addObject("lic_info", LicenseClient.getLicenseStatus());

    // floor_name wins when both parameters are given; floor_id is consulted only when the name is
    // missing or empty, and the full floor list only when both are.
    if (name != null && !name.isEmpty()) {		
      final Message msg = m_apiService.getFloorByName(name);
      if (msg != null) {
        mav.addObject("message", msg);
      }
    }
    else if (floorId != null && !floorId.isEmpty()) {
      // Only the id branch normalizes its input through Utils.sanitizeFloorId; names are passed to
      // the service as given.
      final String sanitizedFloorId = Utils.sanitizeFloorId(floorId);

      final Message msg = m_apiService.getFloorById(sanitizedFloorId);
      if (msg != null) {	    
        mav.addObject("message", msg);
      }
    }
    else {
      final List<Message> msgList = m_apiService.getAllFloors();
      if (msgList != null) {	    
        mav.addObject("messages", msgList);
      }
    }
    return mav;
  }

  @RequestMapping(value = "/access_point", method = RequestMethod.GET)
  public ModelAndView getAccessPoint(@RequestParam(value = "ap_name", required = false) 
      String name, 
      @RequestParam(value = "ap_eth_mac", required = false) 
      String macAddr, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    mav.addObject("lic_info", LicenseClient.getLicenseStatus());

    // Same precedence as /floor: ap_name first, then ap_eth_mac, then all access points.
    if (name != null && !name.isEmpty()) {		
      final Message msg = m_apiService.getAccessPointByName(name); 
      if (msg != null) {
        mav.addObject("message", msg);
      }
    }
    else if (macAddr != null && !macAddr.isEmpty()) {
      final Message msg = m_apiService.getAccessPointByMac(macAddr); 
      if (msg != null) {
        mav.addObject("message", msg);
      }
    }
    else {
      final List<Message> msgList = m_apiService.getAllAccessPoints();
      if (msgList != null) {
        mav.addObject("messages", msgList);
      }
    }
    return mav;
  }

  @RequestMapping(value = "/virtual_access_point", method = RequestMethod.GET)
  public ModelAndView getVirtualAccessPoint(@RequestParam(value = "ssid", required = false) 
  String ssid, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    mav.addObject("lic_info", LicenseClient.getLicenseStatus());

    // An ssid selects one virtual access point; an empty or missing ssid lists all of them.
    if (ssid != null && !ssid.isEmpty()) {		
      final Message msg = m_apiService.getVirtualAccessPointBySsid(ssid); 
      if (msg != null) {
        mav.addObject("message", msg);
      }
    }
    else {
      final List<Message> msgList = m_apiService.getAllVirtualAccessPoints();
      if (msgList != null) {	    
        mav.addObject("messages", msgList);
      }
    }
    return mav;
  }

  @RequestMapping(value = "/radio", method = RequestMethod.GET)
  public ModelAndView getRadio(@RequestParam(value = "radio_bssid", required = false) 
  String bssid, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    // radio_bssid selects one radio; otherwise the full radio list from the service is used.
    if (bssid != null && !bssid.isEmpty()) {		
      final Message msg = m_apiService.getRadioByBssid(bssid); 
      if (msg != null) {
        mav.addObject("message", msg);
      }
    }
    else {
      final List<Message> msgList = m_apiService.getAllRadios();
      if (msgList != null) {
        mav.addObject("messages", msgList);
      }
    }
    return mav;
  }

  @RequestMapping(value = "/destination", method = RequestMethod.GET)
  public ModelAndView getDestination(@RequestParam(value = "dest_ip", required = false) 
  String destIp, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    mav.addObject("lic_info", LicenseClient.getLicenseStatus());

    // Results here are added without a null check; buildResult's instanceof tests make a null
    // single result or null list produce no content.
    if (destIp != null && !destIp.isEmpty()) {		
      final Message destMsg = m_apiService.getDestinationByIp(destIp);
      mav.addObject("message", destMsg);
    }
    else {
      final List<Message> destinations = m_apiService.getAllDestinations();
      mav.addObject("messages", destinations);	    
    }
    return mav;
  }


  @RequestMapping(value = "/application", method = RequestMethod.GET)
  public ModelAndView getApplication(@RequestParam(value = "app_id", required = false) 
  String appId, Model model) {
    ModelAndView mav = new ModelAndView("result");			
    mav.addObject("lic_info", LicenseClient.getLicenseStatus());

    // app_id is passed as a string without parsing; a null result is stored and later skipped.
    if (appId != null && !appId.isEmpty()) {		
      final Message appMsg = m_apiService.getApplicationById(appId);
      mav.addObject("message", appMsg);	    

    }
    else { 
      final List<Message> applications = m_apiService.getAllApplications();
      mav.addObject("messages", applications);	    
    }
    return mav;
  }

  @RequestMapping(value = "/geo_fence", method = RequestMethod.GET)
  public ModelAndView getGeofences(Model model) {
    ModelAndView mav = new ModelAndView("result");			

    // There are no parameters, so the full geofence list is always requested.
    final List<Message> msgList = m_apiService.getAllGeofences();
    if (msgList != null) {
      mav.addObject("messages", msgList);
    }
    return mav;
  }


  @RequestMapping(value = "/endpoints", method = RequestMethod.GET)
  public @ResponseBody List<Map<String, String>> getEndPoints() {
    return m_apiService.getEndPoints();
  }

  /**
   * The path has no leading slash; Spring joins it with the class-level mapping, giving
   * /v1/context/internal/presence/floor.
   */
  @RequestMapping(value = "internal/presence/floor", method = RequestMethod.GET)
  public @ResponseBody List<Map<String, String>> getPresenceByFloor(Model model) {

    return m_apiService.getPresenceByFloor();
  }

  @RequestMapping(value = "internal/vr/station", method = RequestMethod.GET)
  public @ResponseBody List<Map<String, String>> getVRByStation(Model model) {

    return m_apiService.getVRByStation();
  }

  @RequestMapping(value = "internal/vr/application", method = RequestMethod.GET)
  public @ResponseBody List<Map<String, String>> getVRByApplication(Model model) {

    return m_apiService.getVRByApplication();
  }

  @RequestMapping(value = "internal/station", method = RequestMethod.GET)
  public @ResponseBody List<Map<String, String>> getStationCountBy(
      @RequestParam(value = "groupBy", required = true) String groupBy, 
      Model model) {
    // groupBy is required; the raw string is passed unchanged, and its allowed values are decided
    // by the service.
    return m_apiService.getStationCountBy(groupBy);
  }

  @RequestMapping(value = "internal/ap/count", method = RequestMethod.GET)
  public @ResponseBody int getApCount(Model model) {
    // A primitive int is returned as the body, so the response holds just the number.
    return m_apiService.getAPCount();
  }

  @RequestMapping(value = "internal/location", method = RequestMethod.GET)
  public @ResponseBody List<Map<String, String>> getLocation(
      @RequestParam(value = "sta_eth_mac", required = true) String mac,
      @RequestParam(value = "offset", required = false) String offset,
      @RequestParam(value = "count" , required = false) String count, 
      Model model) {
    // offset defaults to 0 and count to CENbMessageService.LOCATION_HISTORY_SIZE; for example,
    // offset=5 with no count calls getLocation(mac, 5, LOCATION_HISTORY_SIZE).
    int intOffset = 0;
    if (offset != null) {
      // Integer.parseInt throws NumberFormatException for non-numeric text such as offset=abc,
      // which propagates out of the handler.
      intOffset = Integer.parseInt(offset);
    }
    int intCount = CENbMessageService.LOCATION_HISTORY_SIZE;
    if (count != null) {
      intCount = Integer.parseInt(count);
    }
    return m_apiService.getLocation(mac, intOffset, intCount);
  }

  @RequestMapping(value = "internal/location/floor", method = RequestMethod.GET)
  public @ResponseBody List<Map<String, String>> getAllMacsForFloor(
      @RequestParam(value = "floorId", required = true) String floorId,
      Model model) {

    // floorId is required and is forwarded as given, without the sanitizing applied on /floor.
    return m_apiService.getAllMacsForFloor(floorId);
  }

  @RequestMapping(value = "internal/dwellTime", method = RequestMethod.GET)
  public @ResponseBody List<Map<String, String>> getAllMacsGroupedByDwellTime(Model model) {

    return m_apiService.getAllMacsGroupedByDwellTime();
  }

  @RequestMapping(value = "internal/entryTime", method = RequestMethod.GET)
  public @ResponseBody List<Map<String, String>> getAllMacsGroupedByEntryTime(Model model) {

    return m_apiService.getAllMacsGroupedByEntryTime();
  }

  @RequestMapping(value = "internal/macByFloor", method = RequestMethod.GET)
  public @ResponseBody Map<String, Set<String>> getMacByFloor(
      @RequestParam(value = "floorId", required = false) String floorId,
      Model model) {

    // floorId is optional here and may reach the service as null.
    return m_apiService.getMacListByFloor(floorId);
  }

  // Returns the controller information
  @RequestMapping(value = "/controller_info", method = RequestMethod.GET)
  public ModelAndView getControllers(Model model) {
    ModelAndView mav = new ModelAndView("result");      	 

    // Controller records are listed without a selecting parameter; a null list is left out of the
    // model.
    final List<Message> msgList = m_apiService.getAllControllers();
    if (msgList != null) {
      mav.addObject("messages", msgList);
    }

    return mav;
  }


  @RequestMapping(value="/topology", method = RequestMethod.GET)
  public @ResponseBody  String getTopology(Model model) {  	  
    // The topology string from the service is returned unchanged as the body.
    return  m_apiService.getTopology();
  }

}
