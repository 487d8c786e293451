/*
 * Reports version information. One endpoint asks MonitoringMgr for it and formats the result
 * through Helper; the other returns a fixed JSON string holding rpms and mac arrays, with no
 * manager involved.
 */
package com.cyletra.ale.webapp;

import com.cyletra.ale.webui.Helper;
import com.cyletra.ale.webui.MonitoringMgr;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/about")
public class apiAbout
{
    // About  GET ------------------------------------------------------------------------------
    @RequestMapping(value = "/get", method = RequestMethod.GET)

    public  @ResponseBody
    String about()
    {
        // A new MonitoringMgr is made for each request.
        MonitoringMgr mgr = new MonitoringMgr();
        Helper.statusMessage retVal = mgr.getAbout();
        // Status 0 is formatted with convertResponseJsonMsg and any other status with
        // convertResponse, both under the label about.
        if ( retVal.getStatus() == 0)
            return Helper.convertResponseJsonMsg("about",retVal);
        return Helper.convertResponse("about", retVal);
    }

    // returns a fixed sample response
    @RequestMapping(value = "/test_get", method = RequestMethod.GET)
    public  @ResponseBody String test_about()
    {
        return "{\"rpms\":[{\"app\":\"ALE\",\"version\":\"1.3.0.0\",\"builddate\":\"Tue Mar  4 03:33:00 2014\",\"release\":\"42792\",\"license\":\"Copyright (C) 2013 by Example Corp.\",\"url\":\"http://www.vendor.example\"},"+
        "{\"app\":\"ALE-webapp\",\"version\":\"1.3.0.0\",\"builddate\":\"Tue Mar  4 03:33:45 2014\",\"release\":\"1\",\"license\":\"Copyright (C) 2013 by Example Corp.\",\"url\":\"http://www.vendor.example\"}],"+
        "\"mac\":[\"00:00:5E:00:53:01\"]}";
    }
}
