/*
 * Endpoints for listing, adding, removing and checking controllers, each using a new ControllerMgr
 * or Helper per request. get returns the manager's string unchanged, and delete returns a fixed
 * reply. ping, add and done wrap a Helper.statusMessage with Helper.convertResponse after calling
 * Helper.sleep(1).
 */
package com.cyletra.ale.webapp;

import com.cyletra.ale.webui.ControllerMgr;
import com.cyletra.ale.webui.Helper;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

// API for managing controllers

@Controller
@RequestMapping("/controller")
public class apiControllerWebapp
{

    
    // GET -----------------------------------------------------------------------------------------------
    @RequestMapping(value = "/get", method = RequestMethod.GET)
    public @ResponseBody String get()
    {
        ControllerMgr mgr = new ControllerMgr();
        // The string from getControllers is sent as the body as it stands, with no Helper
        // conversion.
        return mgr.getControllers(); 
    }
    
    // DELETE -----------------------------------------------------------------------------------------------
    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    public @ResponseBody String delete(@RequestParam(value="controllerAddress") String controllerAddress)
    {
        System.out.println(controllerAddress);
        ControllerMgr mgr = new ControllerMgr();
        // The reply is fixed at {"method":"delete"} and does not depend on what deleteController
        // did.
        mgr.deleteController(controllerAddress);
        return "{\"method\":\"delete\"}";
    }
    
    //PING ---------------------------------------------------------------------------------------------------
    @RequestMapping(value = "/ping", method = RequestMethod.POST)
    public @ResponseBody String ping(
    @RequestParam(value="controllerAddress") String controllerAddress,
    @RequestParam(value="controllerPort") int controllerPort,
    @RequestParam(value="controllerUsername") String controllerUsername, 
    @RequestParam(value="controllerPassword") String controllerPassword)
    {
        Helper help = new Helper();
        Helper.statusMessage retVal= help.ping(controllerAddress);
        // Helper.sleep(1) runs after the check and before the reply is built, so each ping, add
        // and done reply waits on that call.
        Helper.sleep(1);
        return Helper.convertResponse("ping",retVal);
    }
    
    //ADD ---------------------------------------------------------------------------------------------------
    @RequestMapping(value = "/add", method = RequestMethod.POST)

    public @ResponseBody String add(
    @RequestParam(value="controllerAddress") String controllerAddress,
    @RequestParam(value="controllerPort") int controllerPort,
    @RequestParam(value="controllerUsername") String controllerUsername, 
    @RequestParam(value="controllerPassword") String controllerPassword)
    {
        // controllerPort is bound as an int, so Spring rejects a non-numeric value before this
        // method runs; all four values go to addController.
        ControllerMgr mgr = new ControllerMgr();
        Helper.statusMessage retVal = mgr.addController(controllerAddress, controllerPort, controllerUsername, controllerPassword);
        Helper.sleep(1);
        return Helper.convertResponse("add",retVal);
    }
    
    //DONE ---------------------------------------------------------------------------------------------------------------
    @RequestMapping(value = "/done", method = RequestMethod.POST)

    public @ResponseBody String done(
    @RequestParam(value="controllerAddress") String controllerAddress,
    @RequestParam(value="controllerPort") int controllerPort,
    @RequestParam(value="controllerUsername") String  controllerUsername,
    @RequestParam(value="controllerPassword") String controllerPassword)
    {
        ControllerMgr mgr = new ControllerMgr();
        Helper.statusMessage retVal = mgr.doneController();
        Helper.sleep(1);
        // The reply is labelled done and carries whatever status doneController returned.
        return Helper.convertResponse("done",retVal);
    }
}
