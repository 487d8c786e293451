/*
 * Runs a single Redis read as a Callable, so it can be handed to an executor and its rows
 * collected through a Future. The criteria, the template and the manager come either from the
 * three-argument constructor or from the setters, and all must be in place before call(). call()
 * reads a method name and a positional argument list from the criteria. It dispatches on that name
 * to a newly built transaction object and returns that object's list of string maps. Names that
 * match no branch, and most argument-taking names given no arguments, return an empty list instead
 * of failing.
 */
package com.cyletra.ale.nbapi.feed.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Holds no state between calls beyond the three injected fields, so one instance can be reused by
 * resetting the query before each call().
 */
public class Query implements Callable<List<Map<String,String>>> {
    private static Logger LOG = LoggerFactory.getLogger(Query.class);
    private StringRedisTemplate template;
    /**
     * Supplies the method name and positional arguments that select and parameterise the
     * transaction; call() dereferences it first, so a null here fails at once.
     */
    private QueryService.QueryCriteria query;
    /**
     * Only the getPresenceInfoByFloor branch uses this; every other transaction is built from the
     * template alone.
     */
    private AleRedisManager redisMgr;
    
    /**
     * Leaves every field null, which is why the setters below exist; call() on an instance built
     * this way needs all three set first.
     */
    public Query() {}
    public Query(QueryService.QueryCriteria query, StringRedisTemplate template, AleRedisManager redisMgr) {
        this.template = template;
        this.query = query;
        this.redisMgr = redisMgr;
    }
    public void setQuery(QueryService.QueryCriteria query) {
        this.query = query;
    }
    public void setTemplate(StringRedisTemplate template) {
        this.template = template;
    }
    public void setRedisMgr(AleRedisManager redisMgr) {
        this.redisMgr = redisMgr;
    }
   
    @Override
    public List<Map<String, String>> call() throws Exception {
        String method = query.getMethod();
        // Starting with an empty list means any branch that is skipped, guarded out or unmatched
        // returns an empty list rather than null.
        List<Map<String,String>> results = new ArrayList<Map<String,String>>();
        List<Object> argsList = query.getArgs();
        // The method name is logged on every call, while the arguments are listed only when debug
        // is enabled, even though each one is then written at info level.
        LOG.info("Query:"+method+", Args:");
        if (LOG.isDebugEnabled()) {
        	if (argsList != null && (!argsList.isEmpty())) {
	            int i =0;
	            for (Object o : argsList) {
	            	LOG.info("Arg"+i+":"+o.toString());
                    i++;
	            }
        	}
        }
        
        // Matching is by exact, case-sensitive string equality, so "getallcampuses" falls through
        // every branch and yields an empty list; the method name must be non-null.
        if (method.equals("getPresenceInfoByFloor")) {
        	LOG.info("Invoking PresenceTransaction.getPresenceInfoByFloor");
            results = new PresenceTransaction(redisMgr, template).getPresenceInfoByFloor();
        } else if (method.equals("getAllCampuses")) {
        	LOG.info("Invoking CampusTransaction.getAllCampuses");
            results = new CampusTransaction(template).getAllCampuses();
        } else if (method.equals("getAllBuildings")) {
        	LOG.info("Invoking BuildingTransaction.getAllBuildings");
            results = new BuildingTransaction(template).getAllBuildings();
        } else if (method.equals("getAllFloors")) {
        	LOG.info("Invoking FloorTransaction.getAllFloors");
            results = new FloorTransaction(template).getAllFloors();
        } else if (method.equals("getFloorById")) {
        	// Arguments are checked for null or empty before the first one is read; without this
        	// guard get(0) would throw, and with it a missing id simply returns no rows.
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking FloorTransaction.getFloorById");
        		results = new FloorTransaction(template).getFloorById(argsList.get(0).toString());
        	}
        } else if (method.equals("getAllGeofences")) {
            results = new GeofenceTransaction(template).getAllGeofences();
        } else if (method.equals("getAllRadios")) {
        	LOG.info("Invoking RadioTransaction.getAllRadios");
            results = new RadioTransaction(template).getAllRadios();
        } else if (method.equals("getAllAccessPoints")) {
        	LOG.info("Invoking AccessPointTransaction.getAllAccessPoints");
            results = new AccessPointTransaction(template).getAllAccessPoints();
        } else if (method.equals("getAllVirtAccessPoints")) {
        	LOG.info("Invoking VirtualAccessPointTransaction.getAllVirtAccessPoints");
            results = new VirtualAccessPointTransaction(template).getAllVirtAccessPoints();
        } else if (method.equals("getAllMacsGroupedByDwellTime")) {
        	LOG.info("Invoking LocationTransaction.getAllMacsGroupedByDwellTime");
            results = new LocationTransaction(template).getAllMacsGroupedByDwellTime();
        } else if (method.equals("getAllMacsGroupedByEntryTime")) {
        	LOG.info("Invoking LocationTransaction.getAllMacsGroupedByEntryTime");
            results = new LocationTransaction(template).getAllMacsGroupedByEntryTime();
        } else if (method.equals("getStationByMAC")) { 
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking StationTransaction.getStationByMAC "+argsList.get(0).toString());
        		results = new StationTransaction(template).getStationByMAC(argsList.get(0).toString());
        	}
        } else if (method.equals("getAllStations")) { 
        	if (argsList != null && !(argsList.isEmpty())) {
        		// The first argument is converted through its toString, so a Long 300 and a String
        		// "300" both become 300L, while a non-numeric value throws NumberFormatException
        		// out of call().
        		LOG.info("Invoking StationTransaction.getAllStations "+Long.parseLong(argsList.get(0).toString()));
        		results = new StationTransaction(template).getAllStations(Long.parseLong(argsList.get(0).toString()));
        	} 
        } else if (method.equals("getStationGroupedBy")) {
        	if (argsList != null && !(argsList.isEmpty())) { 
        		LOG.info("Invoking StationTransaction.getStationGroupedBy "+argsList.get(0).toString());
        		results = new StationTransaction(template).getStationGroupedBy(argsList.get(0).toString());
        	} 
        } else if (method.equals("getPresenceInfoByMAC")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking PresenceTransaction.getPresenceInfoByMAC "+argsList.get(0).toString());
        		// This branch builds PresenceTransaction from the template alone, unlike the floor
        		// branch above, which also passes redisMgr.
        		results = new PresenceTransaction(template).getPresenceInfoByMAC(argsList.get(0).toString());
        	} 
        } else if (method.equals("getAllPresenceInfo")) {
            // When arguments are present, this branch reads two of them: a boolean, where "TRUE"
            // or "true" gives true and anything else gives false, and a long. A non-empty list
            // therefore needs at least two elements, or get(1) throws IndexOutOfBoundsException.
            if (argsList != null && !(argsList.isEmpty())) {
            	LOG.info("Invoking PresenceTransaction.getAllPresenceInfo {}, {}", Boolean.parseBoolean(argsList.get(0).toString()), Long.parseLong(argsList.get(1).toString()));
                results = new PresenceTransaction(template).getAllPresenceInfo(Boolean.parseBoolean(argsList.get(0).toString()), Long.parseLong(argsList.get(1).toString()));  
            } else {
            	LOG.info("Invoking PresenceTransaction.getAllPresenceInfo");
                results = new PresenceTransaction(template).getAllPresenceInfo();
            }
        } else if (method.equals("getAccessPointByName")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking AccessPointTransaction.getAccessPointByName "+argsList.get(0).toString());
        		results = new AccessPointTransaction(template).getAccessPointByName(argsList.get(0).toString());
        	} 
        } else if (method.equals("getAccessPointByMac")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking AccessPointTransaction.getAccessPointByMac "+argsList.get(0).toString());
        		results = new AccessPointTransaction(template).getAccessPointByMac(argsList.get(0).toString());
        	}
        } else if (method.equals("getAllVisibilityRecInfo")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        	    // A null first element is passed down as null, not converted, because toString on
        	    // it would throw; the second element is still parsed as a long, so a list like
        	    // [null, "60"] calls getAllVisibilityRecInfo(null, 60).
        	    if (argsList.get(0) == null) {
        	    	LOG.info("Invoking VisibilityRecTransaction.getAllVisibilityRecInfo {}",  Long.parseLong(argsList.get(1).toString()));
        	    	results = new VisibilityRecTransaction(template).getAllVisibilityRecInfo(null, Long.parseLong(argsList.get(1).toString()));
        	    } else {
        	    	LOG.info("Invoking VisibilityRecTransaction.getAllVisibilityRecInfo {}, {}", argsList.get(0).toString(), Long.parseLong(argsList.get(1).toString()));
        		    results = new VisibilityRecTransaction(template).getAllVisibilityRecInfo(argsList.get(0).toString(), Long.parseLong(argsList.get(1).toString()));
        	    }
        	}
        } else if (method.equals("getAllVisibilityRecInfoByApplication")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		// Uses the same null-first-argument handling as getAllVisibilityRecInfo: null is
        		// forwarded untouched and the second element becomes the long.
        		if (argsList.get(0) == null) {
        			LOG.info("Invoking VisibilityRecTransaction.getAllVisibilityRecInfoByApplication {}",  Long.parseLong(argsList.get(1).toString()));
        	    	results = new VisibilityRecTransaction(template).getAllVisibilityRecInfoByApplication(null,Long.parseLong(argsList.get(1).toString()));
        		} else {
        			LOG.info("Invoking VisibilityRecTransaction.getAllVisibilityRecInfoByApplication {}, {}", argsList.get(0).toString(), Long.parseLong(argsList.get(1).toString()));
        	    	results = new VisibilityRecTransaction(template).getAllVisibilityRecInfoByApplication(argsList.get(0).toString(), Long.parseLong(argsList.get(1).toString()));	
        		}
        	}
        } else if (method.equals("getAllApplications")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking ApplicationTransaction.getAllApplications "+Long.parseLong(argsList.get(0).toString()));
        		// The single argument is parsed as a long before the call, the same way as in
        		// getAllStations and getAllDestinations.
        		results = new ApplicationTransaction(template).getAllApplications(Long.parseLong(argsList.get(0).toString()));
        	} 
        } else if (method.equals("getApplicationById")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking ApplicationTransaction.getApplicationById "+argsList.get(0).toString());
        		results = new ApplicationTransaction(template).getApplicationById(argsList.get(0).toString());
        	} 
        } else if (method.equals("getAllDestinations")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking DestinationTransaction.getAllDestinations "+Long.parseLong(argsList.get(0).toString()));
        		results = new DestinationTransaction(template).getAllDestinations(Long.parseLong(argsList.get(0).toString()));
        	}
        } else if (method.equals("getDestinationByIp")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking DestinationTransaction.getDestinationByIp "+argsList.get(0).toString());
        		results = new DestinationTransaction(template).getDestinationByIp(argsList.get(0).toString());
        	} 
        } else if (method.equals("getLocationByMac")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		// More than one argument selects the three-argument overload: MAC, then two ints
        		// parsed from their text. For example, ["aa:bb:cc:dd:ee:ff", "0", "20"] calls
        		// getLocationByMac(mac, 0, 20). A list of exactly two elements reaches get(2) and
        		// throws IndexOutOfBoundsException.
        		if (argsList.size() > 1) {
        			LOG.info("Invoking LocationTransaction.getLocationByMac {}, {}, {}", argsList.get(0).toString(), Integer.parseInt(argsList.get(1).toString()), Integer.parseInt(argsList.get(2).toString()));
        			results = new LocationTransaction(template).getLocationByMac(argsList.get(0).toString(), Integer.parseInt(argsList.get(1).toString()), Integer.parseInt(argsList.get(2).toString()));
        		} else {
        			// Exactly one argument takes the MAC-only overload.
        			LOG.info("Invoking LocationTransaction.getLocationByMac "+argsList.get(0).toString());
                    results = new LocationTransaction(template).getLocationByMac(argsList.get(0).toString());
        		}
        	} 
        } else if (method.equals("getAllMacsForFloor")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking LocationTransaction.getAllMacsForFloor "+argsList.get(0).toString());
        		results = new LocationTransaction(template).getAllMacsForFloor(argsList.get(0).toString());
        	} 
        } else if (method.equals("getLatestAndOldestLocationByMac")) {
        	if (argsList != null && !(argsList.isEmpty())) {
        		LOG.info("Invoking LocationTransaction.getLatestAndOldestLocationByMac "+argsList.get(0).toString());
                results = new LocationTransaction(template).getLatestAndOldestLocationByMac(argsList.get(0).toString());
        	} 
        } else if (method.equals("getMacListByFloor")) {
        	// not handled here; returns an empty result
        } else if (method.equals("getAllControllers")) {
        	// Like the other parameterless branches, this ignores any supplied arguments.
        	LOG.info("Invoking ControllerTransaction.getAllControllers");
            results = new ControllerTransaction(template).getAllControllers();
        }
        
        // The returned value is whatever the chosen transaction produced, or the initial empty
        // list if no branch assigned one.
        return results;
    }
    

}
