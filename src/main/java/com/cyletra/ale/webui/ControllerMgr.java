/*
 * Edits the controller set held by LocationServerConfig in memory and saves it on request.
 * addController and deleteController change the shared set by hostname, and getControllers renders
 * it as a JSON array. Only doneController writes the config out, so additions and deletions
 * persist only if it is called afterwards.
 */
package com.cyletra.ale.webui;

import com.cyletra.ale.nbapi.bootstrap.LocationServerConfig;

import java.util.Iterator;
import java.util.Set;

public class ControllerMgr {

	/**
	 * Refuses an address whose hostname already appears, compared case-sensitively, and passes
	 * null as the new controller's last constructor argument. Any exception's message becomes the
	 * reply text with a false status.
	 */
	public Helper.statusMessage addController(String address,int port,String username,String password){
		
		boolean status = false;
		String message;
		
		try{
			Set<LocationServerConfig.Controller> controllers = LocationServerConfig.getControllerSet();
			boolean isControllerExisting = false;
			for(LocationServerConfig.Controller controller : controllers){
				if(controller.hostname.equals(address)){
					isControllerExisting = true;
					break;
				}
			}
			if(!isControllerExisting){
				LocationServerConfig.Controller newController = new LocationServerConfig.Controller(address, port,username,password, null);
				controllers.add(newController);
				status = true;
				message = "New controller added successfully to the existing controller list";
			}
			else{
				message = "The controller is present in the existing list. Delete the controller to perform this operation.";
			}
		}
		catch(Exception e){
			message = e.getMessage();
		}
		return new Helper.statusMessage(status, message);
	}
	
	/**
	 * Appends each controller's getStrJson plus a comma, then replaces ",]" with "]" to drop the
	 * trailing comma; for example, two controllers give [a,b] and an empty set gives [].
	 */
	public String getControllers(){
		
		Set<LocationServerConfig.Controller> controllers = LocationServerConfig.getControllerSet();
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(LocationServerConfig.Controller  controller : controllers){
				sb.append(controller.getStrJson());
				sb.append(",");
		}
		sb.append("]");
		return sb.toString().replace(",]","]");
	}

	/**
	 * Builds a controller that is never added, then prints the current set.
	 */
	public static void main(String[] args) {
		LocationServerConfig.Controller c = new LocationServerConfig.Controller();
		c.hostname = "10.3.56.3";
		c.username = "admin";
		c.password = "admins";
		ControllerMgr mgr = new ControllerMgr();
		System.out.println(mgr.getControllers());
	}

	/**
	 * Removes every controller whose hostname equals the address, going through the iterator so
	 * the set is not changed mid-loop. Returns true if at least one was removed; the change is not
	 * saved until doneController runs.
	 */
	public boolean deleteController(String controllerAddress) {
	    boolean retVal = false;
		try{
		    Set<LocationServerConfig.Controller> controllers = LocationServerConfig.getControllerSet();
			for(Iterator<LocationServerConfig.Controller> itrControllers = controllers.iterator(); itrControllers.hasNext();){
			    LocationServerConfig.Controller current = itrControllers.next();
			    if(current.hostname.equals(controllerAddress)){
					itrControllers.remove();
					retVal = true;
				}
			}
		}
		catch(Exception ex){
		    retVal = false;
		}
	    
		return retVal;
	}
	
	public Helper.statusMessage doneController(){
		
		boolean isDoneController = false;
		String message = "";
		try{
			isDoneController = LocationServerConfig.serializeLocationConf();
			message = isDoneController ? "Config succesfully saved in LocationServer.conf" : "Config save in LocationServer.conf failed";
		}
		catch(Exception e){
			message = e.getMessage();
		}
		return new Helper.statusMessage(isDoneController, message);
	}
}
