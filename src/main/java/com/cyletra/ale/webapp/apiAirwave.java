/*
 * Web endpoints that run single steps (ping, fetch, serialize and done) against a
 * LocationServerConfig.Airwave entry, plus endpoints to delete and list entries. Each step
 * endpoint builds an entry from the request's address, user name and password and gets a fresh
 * fetcher through initAirwaveFetcher. It runs one step on that fetcher, then asks the same fetcher
 * for the entry's result, which getFetchResult turns into JSON naming the step. Delete and get
 * build their fetcher on an empty entry, since they work by address or across all entries.
 */
package com.cyletra.ale.webapp;

import com.cyletra.ale.nbapi.bootstrap.LocationServerConfig;
import com.cyletra.ale.webui.AirwaveMgr;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Set;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/airwave")
public class apiAirwave
{
    static boolean init = false;
    
    
    // Airwave PING -----------------------------------------------------------------------
    @RequestMapping(value = "/ping", method = RequestMethod.POST)
    public @ResponseBody String ping(
    @RequestParam(value="airwaveAddress") String airwaveAddress,
    @RequestParam(value="airwaveUsername") String airwaveUsername,
    @RequestParam(value="airwavePassword") String airwavePassword)
    {
         System.out.println("AW"+airwaveAddress+":"+airwaveUsername);
        // A new entry and fetcher are built per request, so the step and the result lookup below
        // must use this same fetcher and entry.
        LocationServerConfig.Airwave aw = new LocationServerConfig.Airwave();
        aw.host = airwaveAddress;
        aw.username =  airwaveUsername;
        aw.password = airwavePassword;
        AirwaveMgr.AirwaveSiteFetcher fetcher = initAirwaveFetcher(aw);
            
        // The step must run before getFetchResult, which asks this fetcher for the result for aw.
        fetcher.ping();
        return getFetchResult(fetcher,aw,"Ping");
    }
    
    
    // Airwave FETCH ------------------------------------------------------------------------------
    @RequestMapping(value = "/fetch", method = RequestMethod.POST)
    public @ResponseBody String fetch(
    @RequestParam(value="airwaveAddress") String airwaveAddress,
    @RequestParam(value="airwaveUsername") String airwaveUsername,
    @RequestParam(value="airwavePassword") String airwavePassword)
    {
        LocationServerConfig.Airwave aw = new LocationServerConfig.Airwave();
        aw.host = airwaveAddress;
        aw.username =  airwaveUsername;
        aw.password = airwavePassword;
        AirwaveMgr.AirwaveSiteFetcher fetcher = initAirwaveFetcher(aw);
        // Same pattern as ping with doAutositeFetch as the step; the reply's method label is
        // Fetch.
        fetcher.doAutositeFetch();
        return getFetchResult(fetcher,aw,"Fetch");
    }
    
    /**
     * Builds an object with error, status and method. error holds the fetch error with carriage
     * returns and line feeds removed when status is -1, and none for any other status. Example:
     * status -1 with error "timeout\r\n" from a Ping gives
     * {"error":"timeout","status":-1,"method":"Ping"}.
     */
    private String getFetchResult(AirwaveMgr.AirwaveSiteFetcher fetcher,LocationServerConfig.Airwave aw,String step)
    {
        AirwaveMgr.FetchResult result = fetcher.getAwFetchResult(aw);
        JsonObject json = new JsonObject();
        if(result.getStatus() ==-1) {
            json.addProperty("error", result.getError().replace("\n", "").replace("\r", ""));
        }
        else 
            json.addProperty("error", "none");
        json.addProperty("status", result.getStatus());
        json.addProperty("method", step);
        return new GsonBuilder().serializeNulls().create().toJson(json);
    }
    

    // Airwave SERIALIZE ----------------------------------------------------------------------------
    @RequestMapping(value = "/serialize", method = RequestMethod.POST)
    public @ResponseBody String serialize(
    @RequestParam(value="airwaveAddress") String airwaveAddress,
    @RequestParam(value="airwaveUsername") String airwaveUsername,
    @RequestParam(value="airwavePassword") String airwavePassword)
    {
        LocationServerConfig.Airwave aw = new LocationServerConfig.Airwave();
        aw.host = airwaveAddress;
        aw.username =  airwaveUsername;
        aw.password = airwavePassword;
        AirwaveMgr.AirwaveSiteFetcher fetcher = initAirwaveFetcher(aw);
        // Same pattern with doSerialize as the step, labelled Serialize.
        fetcher.doSerialize();
        return getFetchResult(fetcher,aw,"Serialize");
    }
    
    // Airwave DONE ----------------------------------------------------------------------------
    @RequestMapping(value = "/done", method = RequestMethod.POST)

    public @ResponseBody String done(
    @RequestParam(value="airwaveAddress") String airwaveAddress,
    @RequestParam(value="airwaveUsername") String airwaveUsername,
    @RequestParam(value="airwavePassword") String airwavePassword)
    {
        LocationServerConfig.Airwave aw = new LocationServerConfig.Airwave();
        aw.host = airwaveAddress;
        aw.username =  airwaveUsername;
        aw.password = airwavePassword;
        AirwaveMgr.AirwaveSiteFetcher fetcher = initAirwaveFetcher(aw);
        fetcher.done();
        return getFetchResult(fetcher,aw,"Done");
    }
    
    
    // Airwave DELETE ------------------------------------------------------------------------------
    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    public @ResponseBody String delete(@RequestParam(value="airwaveAddress") String airwaveAddress)
    {
        // delete works from the address alone, so the fetcher is built on an empty entry. The
        // reply is the same fixed JSON, with method done, whatever delete did.
        AirwaveMgr.AirwaveSiteFetcher fetcher = initAirwaveFetcher(new LocationServerConfig.Airwave());
        fetcher.delete(airwaveAddress);
        System.out.println(airwaveAddress);
        return "{\"error\":\"none\",\"status\":\"success\",\"method\":\"done\"}";
    }
    
    // Airwave GET ------------------------------------------------------------------------------
    @RequestMapping(value =  "/get", method = RequestMethod.GET)
    public @ResponseBody String get()
    {
        // Lists every entry the fetcher returns as a JSON array.
        AirwaveMgr.AirwaveSiteFetcher fetcher = initAirwaveFetcher(new LocationServerConfig.Airwave());
        Set<LocationServerConfig.Airwave> aws = fetcher.getAwFetchResults();
        return convertFetchResult2JsonString(aws).toString();
    }
        
     /**
      * Each entry becomes an object with airwaveAddress, airwaveUsername and airwavePassword, in
      * the set's iteration order. serializeNulls writes null fields as explicit nulls, and an
      * empty set gives [].
      */
     private StringBuilder convertFetchResult2JsonString(Set<LocationServerConfig.Airwave> aws)
     {
         JsonArray array = new JsonArray();
         
         Iterator<LocationServerConfig.Airwave> iterator = aws.iterator();
        while(iterator.hasNext()) {
           LocationServerConfig.Airwave airwave = iterator.next();
           JsonObject entry = new JsonObject();
           entry.addProperty("airwaveAddress", airwave.host);
           entry.addProperty("airwaveUsername", airwave.username);
           entry.addProperty("airwavePassword", airwave.password);
           array.add(entry);
        } 
        StringBuilder retVal = new StringBuilder();
        retVal.append(new GsonBuilder().serializeNulls().create().toJson(array));
        return retVal;
     }
        
    /**
     * A new AirwaveMgr is made per call and the fetcher is created as its inner-class instance, so
     * each fetcher is bound to its own manager.
     */
    private AirwaveMgr.AirwaveSiteFetcher initAirwaveFetcher(LocationServerConfig.Airwave aw)
    {
        AirwaveMgr mgr= new AirwaveMgr();
        return mgr.new AirwaveSiteFetcher(aw);
    }
    
}
