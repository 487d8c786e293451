/*
 * Queries local health and version endpoints over HTTP through UrlFetcher and chains them. The
 * version reply supplies the device MAC, which is then used to look up RTLS data on a remote
 * service. Each result is UrlFetcher's statusMessage, holding either the raw body or an error.
 */
package com.cyletra.ale.webui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class MonitoringMgr {

    public MonitoringMgr() {
    }
    
    public Helper.statusMessage getHealth() {   
        UrlFetcher fetcher = new UrlFetcher();
        return fetcher.getDataFromUrl("http://localhost/health.json");
    }
    
    public Helper.statusMessage getAbout() {
        UrlFetcher fetcher = new UrlFetcher();
        return fetcher.getDataFromUrl("http://localhost/version.json");
    }
    
    public Helper.statusMessage getMeridian(String macAddress) {   
        UrlFetcher fetcher = new UrlFetcher();
        return fetcher.getDataFromUrl("http://location.meridianapps.com/api/rtls/"+macAddress);    
    }
    
    /**
     * The version body must be a JSON object with a string mac property; its colons are stripped,
     * so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff" in the lookup path. A failed version fetch is
     * returned unchanged and no lookup is made.
     */
    public Helper.statusMessage getStatusMeridian() {
        Helper.statusMessage retVal;
        Helper.statusMessage smMeridianResponse;
        
        Helper.statusMessage smVersionMessage = getAbout();
        System.out.println(smVersionMessage);
        
        if( smVersionMessage.status == 0) {
            JsonParser parser = new JsonParser();
            JsonObject objVersion = (JsonObject)parser.parse(smVersionMessage.message);
            
            String macAddress = "";
            if(objVersion != null) {
                macAddress = objVersion.get("mac").getAsString().replace(":", "");
            }
            smMeridianResponse = getMeridian(macAddress);     
            System.out.println(smMeridianResponse);
            retVal = smMeridianResponse;
        }else {
            retVal = smVersionMessage;
        }
        return retVal;
    }
}
