/*
 * Handles the /rtls JSON endpoints by handing each request to a new RtlsMgr. get and delete
 * receive a Helper.JsonStatusMessage, label it with a method name and serialize it with
 * toJsonString. add and done receive a Helper.statusMessage, call Helper.sleep(1) before replying
 * and format the result with the local convertResponse. No state is shared between requests.
 */
package com.cyletra.ale.webapp;

import com.cyletra.ale.webui.Helper;
import com.cyletra.ale.webui.RtlsMgr;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/rtls")
public class apiRTLS {

    @RequestMapping(value = "/get", method = RequestMethod.GET)
    @ResponseBody
    public String get() {
        RtlsMgr mgr = new RtlsMgr();
        Helper.JsonStatusMessage retVal = mgr.getRtls();
        retVal.setMethod("RTLS - Get");

        return retVal.toJsonString();
    }    
    
    /**
     * Spring requires all three parameters and converts them, so a missing one, a non-numeric port
     * or a non-boolean enable is rejected before this runs. addRtls takes them in the order
     * enable, port, secret.
     */
    @RequestMapping(value = "/add", method = RequestMethod.POST)
    @ResponseBody
     public String add(@RequestParam("rtlsSecret") String secret, 
                       @RequestParam("rtlsPort") int portNumber,
                       @RequestParam("rtlsEnable") boolean enable
                     )     
    {
        RtlsMgr mgr = new RtlsMgr();
        Helper.statusMessage retVal = mgr.addRtls(enable, portNumber, secret);
        Helper.sleep(1);
        return convertResponse("add", retVal);
    }

    @RequestMapping(value = "/done", method = RequestMethod.POST)
    @ResponseBody
    public String done(@RequestParam("rtlsSecret") String secret, 
                       @RequestParam("rtlsPort") int portNumber,
                       @RequestParam("rtlsEnable") boolean enable
                     )     
    {
       
        // Spring still requires and converts all three parameters, so a request missing one fails
        // even though doneRtls uses none of them.
        RtlsMgr mgr = new RtlsMgr();
        // ignore input
        Helper.statusMessage retVal = mgr.doneRtls();
        Helper.sleep(1);
        return convertResponse("done", retVal);
    }     

    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    @ResponseBody
    public String delete(@RequestParam("port") int portNumber)
    {
        RtlsMgr mgr = new RtlsMgr();
        Helper.JsonStatusMessage retVal = mgr.deleteRTLS(portNumber);
        retVal.setMethod("Rtls - Delete");

        return retVal.toJsonString();
    }
    
    /**
     * Puts the status in quotes as a decimal. For example, status 0 with message ok gives
     * {"method":"add","status":"0","message":"ok"}. The message text is inserted unchanged,
     * without JSON escaping.
     */
    private String convertResponse(String method, Helper.statusMessage retVal) {
        return String.format("{\"method\":\"%s\",\"status\":\"%d\",\"message\":\"%s\"}",
                method, retVal.getStatus(), retVal.getMessage());
    }  
    
    public static void main(String[] args) {
        apiRTLS testRTLs = new apiRTLS();
        System.out.println(testRTLs.get());
    }
}
