/*
 * Maps top-level GET paths to view names for Spring's view resolver. These handlers lack
 * @ResponseBody, so each returned string names a template rather than forming the body. Every
 * handler returns a fixed name, and only /backup differs from its path, returning BackupRestore.
 */
package com.cyletra.ale.webapp;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class apiWebApp {

    @RequestMapping(value = "/airwave", method = RequestMethod.GET)
    public String airwave() {
        return "airwave";
    }
    
    @RequestMapping(value = "/controller", method = RequestMethod.GET)
    public String controller() {
        return "controller";
    }
    
    
    @RequestMapping(value = "/rtls", method = RequestMethod.GET)
    public String rtls() {
        return "rtls";
    }
    
    @RequestMapping(value = "/monitoring", method = RequestMethod.GET)
    public String monitoring() {
        return "monitoring";
    }

    @RequestMapping(value = "/properties", method = RequestMethod.GET)
    public String properties() {
        return "properties";
    }
    
    @RequestMapping(value = "/backup", method = RequestMethod.GET)
    public String backupRestore() {
        return "BackupRestore";
    } 
    
    @RequestMapping(value = "/about", method = RequestMethod.GET)
    public String about() {
        return "about";
    } 
}
