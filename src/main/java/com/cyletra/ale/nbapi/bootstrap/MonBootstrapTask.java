/*
 * Reads up to five controller definitions from the lc1 to lc5 system properties. For each distinct
 * controller it logs in over HTTPS and pulls the full inventory of APs, radios, VAPs, stations and
 * firewall applications, and the query results go to the message service's event receiver. It runs
 * once per call to run, and an exception that escapes the loop stops the rest of the run and is
 * logged.
 */
package com.cyletra.ale.nbapi.bootstrap;

import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.INbMsgHandler;
import com.cyletra.ale.nbapi.mon.MonHttpsClient;
import com.cyletra.ale.nbapi.mon.MonUtils;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonBootstrapTask implements Runnable{
	private final static Logger LOG = LoggerFactory.getLogger(MonBootstrapTask.class);
	
	/**
	 * Supplies the event receiver handed to each MonHttpsClient.
	 */
	private final CENbMessageService msgSrvInstance;
	private final INbMsgHandler persistenceMgr;
	
	public MonBootstrapTask(CENbMessageService msgSrvInstance, INbMsgHandler persistenceMgr)
	{
		this.msgSrvInstance = msgSrvInstance;
		this.persistenceMgr = persistenceMgr;
	}
	
	@Override
	public void run() {
		
		LOG.error("Inside MonBootStrapTask");
		
		try{
			Set<LocationServerConfig.Controller> controllers = new HashSet<LocationServerConfig.Controller>();
			
			//Read LC-1 info from system properties
			String LC1Host = System.getProperty("lc1.ipaddress");
			String LC1Port = System.getProperty("lc1.port");
			String LC1Username = System.getProperty("lc1.username");
			String LC1Password = System.getProperty("lc1.password");
			String LC1Cert = System.getProperty("lc1.cert");
			// A controller is added only when all five of its properties are set; if any one is
			// missing, that controller is skipped without a log entry.
			if(LC1Host != null && LC1Port != null && LC1Username != null && LC1Password != null && LC1Cert != null)
			{
				// A port that is not a number after trimming throws NumberFormatException, which
				// ends the whole run in the outer catch, so later controllers are neither read nor
				// queried.
				int LC1PortVal = ((LC1Port == null) ? 4343 : Integer.parseInt(LC1Port.trim()));
				
				LOG.error("LC 1 info: " + LC1Host + ":" + LC1PortVal+ ":" + LC1Username + ":" + LC1Cert);
				
				// Every value is trimmed, so "ctl1 " and "ctl1" name the same controller.
				LocationServerConfig.Controller LC1 = new LocationServerConfig.Controller(LC1Host.trim(), LC1PortVal, LC1Username.trim(), LC1Password.trim(), LC1Cert.trim());			
				// The set compares controllers by hostname and port, so if lc1 and lc2 both name
				// ctl1:4343, only the first entry and its credentials are kept.
				controllers.add(LC1);
			}
			
			//Read LC-2 info from system properties
			String LC2Host = System.getProperty("lc2.ipaddress");
			String LC2Port = System.getProperty("lc2.port");
			String LC2Username = System.getProperty("lc2.username");
			String LC2Password = System.getProperty("lc2.password");
			String LC2Cert = System.getProperty("lc2.cert");
			if(LC2Host != null && LC2Port != null && LC2Username != null && LC2Password != null && LC2Cert != null)
			{
				int LC2PortVal = ((LC2Port == null) ? 4343 : Integer.parseInt(LC2Port.trim()));
				
				LOG.error("LC 2 info: " + LC2Host + ":" + LC2PortVal+ ":" + LC2Username + ":" + LC2Cert);
				
				LocationServerConfig.Controller LC2 = new LocationServerConfig.Controller(LC2Host.trim(), LC2PortVal, LC2Username.trim(), LC2Password.trim(), LC2Cert.trim());			
				controllers.add(LC2);
			}
			
			//Read LC-3 info from system properties
			String LC3Host = System.getProperty("lc3.ipaddress");
			String LC3Port = System.getProperty("lc3.port");
			String LC3Username = System.getProperty("lc3.username");
			String LC3Password = System.getProperty("lc3.password");
			String LC3Cert = System.getProperty("lc3.cert");
			if(LC3Host != null && LC3Port != null && LC3Username != null && LC3Password != null && LC3Cert != null)
			{
				int LC3PortVal = ((LC3Port == null) ? 4343 : Integer.parseInt(LC3Port.trim()));
				
				LOG.error("LC 3 info: " + LC3Host + ":" + LC3PortVal+ ":" + LC3Username + ":" + LC3Cert);
				
				LocationServerConfig.Controller LC3 = new LocationServerConfig.Controller(LC3Host.trim(), LC3PortVal, LC3Username.trim(), LC3Password.trim(), LC3Cert.trim());			
				controllers.add(LC3);
			}
			
			//Read LC-4 info from system properties
			String LC4Host = System.getProperty("lc4.ipaddress");
			String LC4Port = System.getProperty("lc4.port");
			String LC4Username = System.getProperty("lc4.username");
			String LC4Password = System.getProperty("lc4.password");
			String LC4Cert = System.getProperty("lc4.cert");
			if(LC4Host != null && LC4Port != null && LC4Username != null && LC4Password != null && LC4Cert != null)
			{
				int LC4PortVal = ((LC4Port == null) ? 4343 : Integer.parseInt(LC4Port.trim()));
				
				LOG.error("LC 4 info: " + LC4Host + ":" + LC4PortVal + ":" + LC4Username + ":" + LC4Cert);
				
				LocationServerConfig.Controller LC4 = new LocationServerConfig.Controller(LC4Host.trim(), LC4PortVal, LC4Username.trim(), LC4Password.trim(), LC4Cert.trim());			
				controllers.add(LC4);
			}
			
			//Read LC-5 info from system properties
			String LC5Host = System.getProperty("lc5.ipaddress");
			String LC5Port = System.getProperty("lc5.port");
			String LC5Username = System.getProperty("lc5.username");
			String LC5Password = System.getProperty("lc5.password");
			String LC5Cert = System.getProperty("lc5.cert");
			
			LOG.error("LC 5 info: " + LC5Host + ":" + LC5Port + ":" + LC5Username + ":" + LC5Cert);
			if(LC5Host != null && LC5Port != null && LC5Username != null && LC5Password != null && LC5Cert != null)
			{
				int LC5PortVal = ((LC5Port == null) ? 4343 : Integer.parseInt(LC5Port.trim()));
				
				LocationServerConfig.Controller LC5 = new LocationServerConfig.Controller(LC5Host.trim(), LC5PortVal, LC5Username.trim(), LC5Password.trim(), LC5Cert.trim());			
				controllers.add(LC5);
			}
			
			LOG.error("Starting MON bootstrap");
			
			// HashSet iteration order is unspecified, so controllers are not queried in lc1 to lc5
			// order.
			for (LocationServerConfig.Controller c : controllers)
			{
				// Each controller gets its own client, and query results go to the message
				// service's event receiver.
				MonHttpsClient httpClient = new MonHttpsClient(c.hostname, c.port, this.msgSrvInstance.getNbEvtMsgRecv());
				// The five queries run only after a successful login and always in this order; a
				// failed login is logged and the loop moves on to the next controller.
				if (httpClient.login(c.username, c.password))
				{
					httpClient.queryAll(MonUtils.MonDeviceType.MON_DEVICE_TYPE_AP);
					httpClient.queryAll(MonUtils.MonDeviceType.MON_DEVICE_TYPE_RADIO);
					httpClient.queryAll(MonUtils.MonDeviceType.MON_DEVICE_TYPE_VAP);
					httpClient.queryAll(MonUtils.MonDeviceType.MON_DEVICE_TYPE_STA);
					httpClient.queryAll(MonUtils.MonDeviceType.MON_DEVICE_TYPE_FW_APPLICATION);
				}
				else{
					LOG.error("Login failed for controller: " + c.hostname + ":" + c.port);
				}
			}
			LOG.info("End of MON bootstrap");
		}
		catch(Throwable e)
		{
			// Catching Throwable keeps errors as well as exceptions from escaping run; whatever
			// was not yet queried is skipped.
			LOG.error("Monootstrap ", e);
		}

	}

}
