/*
 * Downloads a URL's body as text and reports it as a Helper.statusMessage: status 0 with the body
 * on success, or -1 with the exception text on failure. main chains the health, version and RTLS
 * lookups the same way MonitoringMgr does and prints each result.
 */
package com.cyletra.ale.webui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class UrlFetcher {

    public UrlFetcher() {
    }

    public static void main(String[] args) {
        UrlFetcher mgr = new UrlFetcher();
        Helper.statusMessage smHealthMessage = mgr.getDataFromUrl("http://localhost/health.json");
        
        System.out.println(smHealthMessage);
        
        Helper.statusMessage smVersionMessage = mgr.getDataFromUrl("http://localhost/version.json");
        
        System.out.println(smVersionMessage);
        
        if( smVersionMessage.status == 0 ) { //response is successful
            JsonParser parser = new JsonParser();
            JsonObject objVersion = (JsonObject)parser.parse(smVersionMessage.message);
            
            String macAddress = "";
            if(objVersion != null ) {
                macAddress = objVersion.get("mac").getAsString().replace(":", "");
            }
            Helper.statusMessage smMeridianResponse = mgr.getDataFromUrl("http://location.meridianapps.com/api/rtls/"+macAddress);            
            System.out.println(smMeridianResponse);
        }
    }
    
    /**
     * Lines are appended without their terminators, so a body of "a\nb" comes back as "ab";
     * multi-line JSON still parses because line breaks between tokens are only whitespace.
     */
    public Helper.statusMessage getDataFromUrl(String strUrl) {
        boolean isUrlSuccess = false;
        String message = "";
        
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();
        
        try{
            URL url = new URL(strUrl);
            // The stream is decoded as UTF-8 whatever charset the server declares.
            reader = new BufferedReader(new InputStreamReader(url.openStream(),"UTF-8"));
            for(String line; (line = reader.readLine()) != null;) {
                response.append(line);
            }
            message = response.toString();
            isUrlSuccess = true;
        }catch ( Exception ex ) {
            message = ex.getMessage();
        }finally {
            // reader is still null when the URL is malformed or the connection fails, so the close
            // is guarded.
            if (reader != null) try { reader.close(); } catch (IOException ignore) {}
        }
        
        return new Helper.statusMessage(isUrlSuccess,message);
    }
}
