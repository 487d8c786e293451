/*
 * Reads, changes and removes the RTLS settings held by LocationServerConfig, wrapping each outcome
 * in a Helper status object for the web UI. A change takes two steps: addRtls stores the new
 * settings and doneRtls writes the configuration out, because addRtls alone never calls the save.
 * deleteRTLS clears the settings and saves them in one call.
 */
package com.cyletra.ale.webui;

import com.cyletra.ale.nbapi.bootstrap.LocationServerConfig;
import com.google.gson.JsonElement;

public class RtlsMgr {

    public RtlsMgr() {
    }
    
    /**
     * Status is 0 whenever the lookup does not throw, even when no RTLS configuration exists; in
     * that case the payload is a notice object instead of the settings.
     */
    public Helper.JsonStatusMessage getRtls() {
        JsonElement rtlsConfig;
        JsonElement message = null;
        boolean isRtls = false;
        
        try{
            rtlsConfig = LocationServerConfig.getJsonRtls();
            if( rtlsConfig != null ) {
                message = rtlsConfig;
            }else {
                message = Helper.getJsonElementMessage("message", "There is no RTLS configuration");
            }
            isRtls = true;
        } catch (Exception e) {
            message = Helper.getJsonElementMessage("message", e.getMessage());
        }
        
        return new Helper.JsonStatusMessage(isRtls,message);
    }
    
    public Helper.statusMessage addRtls(boolean enable,int port,String secret) {
        boolean isnewRtlsConfig = false;
        String message="";
        
        try{
            // The enable flag is stored as the text "yes" or "no".
            String strEnable = (enable) ? "yes" : "no";
            LocationServerConfig.Rtls newRtlsConfig = new LocationServerConfig.Rtls(strEnable,port,secret);
            LocationServerConfig.setRtls(newRtlsConfig);
            isnewRtlsConfig = true;
            message = "RTLS configuration set";
        } catch (Exception e) {
            message = e.getMessage();
        }
        return  new Helper.statusMessage(isnewRtlsConfig, message);
    }
    
    public Helper.statusMessage doneRtls() {
        boolean isDoneRtls = false;
        String message = "";
        try {
            // Status follows the boolean the save returns, so a save that reports false gives -1
            // with the failure text.
            isDoneRtls = LocationServerConfig.serializeLocationConf();
            message = (isDoneRtls) ? "Config succesfully saved in LocationServer.conf" : "Config save in LocationServer.conf failed";
        } catch (Exception e) {
            message = e.getMessage();
        }
        return new Helper.statusMessage(isDoneRtls, message);
    }
    
    public static void main(String[] args) {
        RtlsMgr mgr = new RtlsMgr();
        
        System.out.println(mgr.getRtls());
        System.out.println(mgr.getRtls());
        mgr.doneRtls();
        System.out.println(mgr.getRtls());
    }
    
    public Helper.JsonStatusMessage deleteRTLS(int portNumber) {
        JsonElement message = null;
        boolean isRtlsDelete = false;
        
        try {
            // Clearing the settings to null and saving at once writes the removal without a
            // separate doneRtls call.
            LocationServerConfig.setRtls(null);
            isRtlsDelete = LocationServerConfig.serializeLocationConf();
            message = (isRtlsDelete) ? Helper.getJsonElementMessage("message", "Successfully deleted RTLS configuration"): Helper.getJsonElementMessage("message", "Deleted RTLS configuration failed!");
        } catch ( Exception e ) {
            message = Helper.getJsonElementMessage("message", e.getMessage());
        }
        
        return new Helper.JsonStatusMessage(isRtlsDelete,message);
    }
}
