/*
 * Serves the /monitoring JSON endpoints, where each handler builds a fresh MonitoringMgr, takes
 * the Helper.statusMessage it returns and turns that into the response body through Helper. For
 * the live endpoints, a status of 0 selects Helper.convertResponseJsonMsg and any other status
 * selects Helper.convertResponse. The test endpoints skip that choice, and /test_health queries
 * nothing at all. No state is kept between requests, so the endpoints can be called in any order.
 */
package com.cyletra.ale.webapp;

import com.cyletra.ale.webui.Helper;
import com.cyletra.ale.webui.MonitoringMgr;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/monitoring")
public class apiMonitoring  {

    // test monitoring webpage
    @RequestMapping(value = "/test_health", method = RequestMethod.GET)
    @ResponseBody
    public String getTestHealth() {
    	// The same canned document comes back on every call. Its activityStatus entries carry
    	// name, total and type, and its processStatus entries carry name, rpm and status. The
    	// Computed total is the string "0" while every other total is a JSON number, and the Redis
    	// server entry appears five times.
    	return  "{    \"activityStatus\":[        " + 
    			"{            \"name\":\"Sitefetch Success?\",            " + 
    			"\"total\":1,            \"type\":\"AMP\"        },        " + 
    			"{            \"name\":\"Campuses in VRF\",            \"total\":10,            \"type\":\"AMP\"        },        " + 
    			"{            \"name\":\"Buildings in VRF\",            \"total\":13,            \"type\":\"AMP\"        },        " + 
    			"{            \"name\":\"Floors in VRF\",            \"total\":20,            \"type\":\"AMP\"        },        " + 
    			"{            \"name\":\"APs in VRF\",            \"total\":114,            \"type\":\"AMP\"        },        " + 
    			"{            \"name\":\"Planned-mode APs in VRF\",            \"total\":6,            \"type\":\"AMP\"        },        " + 
    			"{            \"name\":\"Overall msgs rx from all controllers\",            \"total\":0,            \"type\":\"Controller\"        }," +
    			"        {            \"name\":\"IAP RSSI msgs rx\",            \"total\":0,            \"type\":\"Controller\"        },        " + 
    			"{            \"name\":\"Computed\",            \"total\":\"0\",            \"type\":\"Location\"        },        " + 
    			"{            \"name\":\"RSSI from Unknown AP\",            \"total\":0,            \"type\":\"Location\"        }    " + 
    			"],    \"processStatus\":[        {            \"name\":\"license_server\",            \"rpm\":\"locationserver\",            \"status\":\"Up\"" + 
    		"        },        {            \"name\":\"ls.py\",            \"rpm\":\"locationserver\",            \"status\":\"Up\"        },        " + 
    	"{            \"name\":\"webconfig.fcgi\",            \"rpm\":\"locationserver\",            \"status\":\"Up\"        },        " + 
    	"{            \"name\":\"ls_analytics.py\",            \"rpm\":\"locationserver\",            \"status\":\"Up\"        },        " + 
    	"{            \"name\":\"Redis server\",            \"rpm\":\"ale-webapps\",            \"status\":\"Up\"        },        " + 
    	"{            \"name\":\"Redis server\",            \"rpm\":\"ale-webapps\",            \"status\":\"Up\"        },        " + 
    	"{            \"name\":\"Redis server\",            \"rpm\":\"ale-webapps\",            \"status\":\"Up\"        },        " + 
    	"{            \"name\":\"Redis server\",            \"rpm\":\"ale-webapps\",            \"status\":\"Up\"        },        " + 
    	"{            \"name\":\"Redis server\",            \"rpm\":\"ale-webapps\",            \"status\":\"Up\"" + 
    	"        },        {            \"name\":\"nbapi-0.0.1-SNAPSHOT.jar\",            \"rpm\":\"ale-webapps\",            \"status\":\"Up\"" + 
    		"        },        {            \"name\":\"wstunnel-0.0.1-SNAPSHOT.jar\",            \"rpm\":\"meridian-tunnel\",            \"status\":\"Down\"" + 
    		"        }    ]}";
    
    }    
    
    /**
     * Both branches tag the reply "health"; only the Helper formatter differs, chosen by whether
     * the manager's status is 0.
     */
    @RequestMapping(value = "/health", method = RequestMethod.GET)
    @ResponseBody
    public String getHealth() {
        // A new manager is built per request, so nothing is cached between calls.
        MonitoringMgr mgr = new MonitoringMgr();
        Helper.statusMessage retVal = mgr.getHealth();
        if (retVal.getStatus() == 0)
        {
            return Helper.convertResponseJsonMsg("health", retVal);
        }
        
        return Helper.convertResponse("health",  retVal);        
    }
    
    /**
     * Follows the same status split as getHealth, using the Meridian status from MonitoringMgr and
     * the tag statusMeridian.
     */
    @RequestMapping(value = "/statusMeridian", method = RequestMethod.GET)
    @ResponseBody
    public String meridianStatus() {
        MonitoringMgr mgr = new MonitoringMgr();
        Helper.statusMessage retVal = mgr.getStatusMeridian();
        if (retVal.getStatus() == 0)
        {
            return Helper.convertResponseJsonMsg("statusMeridian", retVal);
        }
        
        return Helper.convertResponse("statusMeridian",  retVal);
    }
    
   
    /**
     * Passes the literal argument "blah" to getMeridian and always formats with
     * convertResponseJsonMsg, even when the status is non-zero.
     */
    @RequestMapping(value = "/test_statusMeridian", method = RequestMethod.GET)
    @ResponseBody
    public String test_meridianStatus() {
        MonitoringMgr mgr = new MonitoringMgr();
        Helper.statusMessage retVal = mgr.getMeridian("blah");


        return Helper.convertResponseJsonMsg("statusMeridian", retVal);
    } 
    
    /**
     * Calls the handler directly, without Spring, and prints the returned string; this works
     * because the handler relies on no injected state.
     */
    public static void main(String[] args) {
        apiMonitoring mon = new apiMonitoring();
        System.out.println(mon.test_meridianStatus());

    } 
}
