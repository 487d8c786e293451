/*
 * Shapes results for the web UI. statusMessage pairs a status (0 for success, -1 for failure) with
 * text, and JsonStatusMessage pairs the same status with a JSON payload. Callers turn these into
 * response strings with convertResponse, convertResponseJsonMsg or toJsonString. The class also
 * offers a one-shot ping and a sleep measured in seconds.
 */
package com.cyletra.ale.webui;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Helper {
    
    public static class ReturnMessage {
        String method;
        int status;
        JsonElement message;
        
        public String getMethod() {
            return this.method;
        }
        public void setMethod(String method) {
            this.method = method;
        }
        public int getStatus() {
            return this.status;
        }
        public void setStatus(int status) {
            this.status = status;
        }
        public JsonElement getMessage() {
            return this.message;
        }
        public void setMessage(JsonElement message) {
            this.message = message;
        }
    }
    
    public static class JsonStatusMessage {
        int status;
        String method;
        JsonElement message;
        
        /**
         * True maps to status 0 and false to -1; method stays null until setMethod is called.
         */
        public JsonStatusMessage (boolean result,JsonElement msg) {
            this.status = (result) ? 0 : -1;
            this.message = msg;
        }
        public int getStatus() {
            return this.status;
        }
        public void setStatus(int status) {
            this.status = status;
        }
        public JsonElement getMessage() {
            return this.message;
        }
        public void setMessage(JsonElement message) {
            this.message = message;
        }
        public String getMethod() {
            return this.method;
        }
        public void setMethod(String method) {
            this.method = method;
        }
        /**
         * Gson writes status, method and message, with message nested as real JSON; under default
         * Gson settings a null method is left out.
         */
        public String toJsonString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }
    
    public static class statusMessage {
        int status;
        String message;
        
        @Override
        public String toString() {
            return String.format("staus-%d:message-%s", this.status,this.message);
        }
        
        public int getStatus() {
            return this.status;
        }
        
        public String getMessage() {
            return this.message;
        }
        
        public statusMessage(boolean result, String msg) {
            setStatusMessage(result, msg);
        }
        
        /**
         * The default is a failure with placeholder text, so an unset result still reads as an
         * error.
         */
        public statusMessage() {
            this.status = -1;
            this.message = "Error Message unavailable";
        }
        
        public void setStatusMessage(boolean result, String msg) {
            this.status = (result) ? 0 : -1;
            this.message = msg;
        }
    }
    
    /**
     * Sends a single echo request and waits for the process to exit; exit code 0 gives status 0
     * with "Host Reachable", and any other code gives -1. If the process cannot start or the wait
     * fails, status stays -1 and the exception text becomes the message.
     */
    public statusMessage ping(String address) {
    	boolean pingResult = false;
        String message;
        
    	try{
            // address is passed as a single argument so it cannot add further options
            Process p1 = Runtime.getRuntime().exec(new String[] {"ping", "-c", "1", address});
            int returnVal = p1.waitFor();
            pingResult = returnVal==0;
            message = (pingResult) ? "Host Reachable" : "Host is not reachable" ;
        }catch (Exception e) 
        {
            message = e.getMessage();
        }

        return new statusMessage(pingResult,message);
	}
    
    /**
     * The message goes inside quotes as a JSON string, and the status is quoted too, so success
     * renders as "status":"0".
     */
    public static String convertResponse(String method,statusMessage retVal) {
        return String.format( "{\"method\":\"%s\",\"status\":\"%d\",\"message\":\"%s\"}",
                method,
                retVal.getStatus(),
                retVal.getMessage());
    }
    
    /**
     * Here the message is inserted unquoted, so it must already be JSON text, such as an object
     * body read from a URL.
     */
    public static String convertResponseJsonMsg(String method,statusMessage retVal) {
        return String.format( "{\"method\":\"%s\",\"status\":\"%d\",\"message\":%s}",
                method,
                retVal.getStatus(),
                retVal.getMessage());
    }

    public static void main(String[] args) {

    }
    
    /**
     * Builds the one-property object {"message": message}, the payload form RtlsMgr uses for
     * notices and errors.
     */
    public static JsonElement getJsonElementMessage(String key,String message) {
        JsonObject obj = new JsonObject();
        obj.addProperty("message", message);
        return obj;
    }
    
    /**
     * Converts seconds to milliseconds, so 5 sleeps 5000 ms; an interruption just ends the wait
     * early.
     */
    public static void sleep(int secs) {
        try {
            Thread.sleep(secs*1000);
        } catch (InterruptedException e) {
        }
    }
}
