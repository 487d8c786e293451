/*
 * Holds the location server settings, namely controllers, site-fetch Airwave hosts and an RTLS
 * block, in one static Config that JAXB reads from XML when the class is first used. The static
 * initializer tries a fixed list of directories and keeps the first locationserver.conf that
 * parses, falling back to an empty Config, so config is never null once loading ends. Getters
 * return the live sets, or JSON trees that Gson builds from them. setRtls changes only the
 * in-memory copy, and serializeLocationConf writes the whole Config back to a readable location.
 */
package com.cyletra.ale.nbapi.bootstrap;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocationServerConfig 
{
	private static final Logger LOG = LoggerFactory.getLogger(LocationServerConfig.class);
	/**
	 * Assigned only in the static block, which always leaves it non-null.
	 */
	private static Config config = null;
	
	public static class Rtls
	{
		@XmlAttribute(name="enable")
		public String enable;
		@XmlAttribute(name="port")
		public int port;
		@XmlAttribute(name="password")
		public String password;
		
		/**
		 * Defaults for an empty config: enable "no", port 0 and an empty password.
		 */
		public Rtls()
		{
			this.enable = "no";
			this.port = 0;
			this.password = "";
		}
		
		public Rtls(String enable, int port, String password)
		{
			this.enable = enable;
			this.port = port;
			this.password = password;
		}

		@Override
		public String toString() {
			return "rtls [hostname=" + enable + ", port=" + port + ", password=" + password + "]";
		}
	}
	
	public static class Controller
	{
		@XmlAttribute(name="hostname")
		public String hostname;
		@XmlAttribute(name="port")
		public int port;
		@XmlAttribute(name="username")
		public String username;
		@XmlAttribute(name="password")
		public String password;
		@XmlAttribute(name="cacert")
		public String cacert;
		
		public Controller()
		{}
		
		public Controller(String hostname, int port, String username, String password, String cacert)
		{
			this.hostname = hostname;
			this.port = port;
			this.username = username;
			this.password = password;
			this.cacert = cacert;
		}

		/**
		 * Equality uses only hostname and port, so a set keeps one entry per host and port; a
		 * second controller for ctl1:4343 with other credentials is dropped by HashSet.add.
		 */
		@Override
		public boolean equals(Object obj) 
		{
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			
			return (Objects.equal(this.hostname,((Controller)obj).hostname) &&
					Objects.equal(this.port, ((Controller)obj).port));
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, so HashSet lookups stay consistent
			// with equality.
			return Objects.hashCode(this.hostname, this.port);
		}

		@Override
		public String toString() {
			return "Controller [hostname=" + hostname + ", port=" + port + ", username=" + username
					+ ", password=" + password + ", cacert=" + cacert + "]";
		}
		
		/**
		 * Gson.toJson quotes and escapes each string, and a null field becomes the literal null;
		 * e.g. hostname "ctl1", port 4343, username "u" and password "p" give
		 * {"controllerAddress":"ctl1","controllerPort":4343,"controllerUsername":"u","controllerPassword":"p"}.
		 */
		public String getStrJson()
		{
			Gson gson = new Gson();
			return String.format("{\"controllerAddress\":%s,\"controllerPort\":%d,\"controllerUsername\":%s,\"controllerPassword\":%s}",
					gson.toJson(this.hostname), this.port, gson.toJson(this.username), gson.toJson(this.password));
		}
	}
	
	public static class Airwave
	{
		@XmlAttribute(name="host")
		public String host;
		@XmlAttribute(name="username")
		public String username;
		@XmlAttribute(name="password")
		public String password;
		
		@XmlAttribute(name="campus")
		String campus;
		@XmlAttribute(name="building")
		String building;
		@XmlAttribute(name="floor")
		String floor;
		
		public Airwave()
		{}
		
		public Airwave(String host, String username, String password, String campus, String building, String floor)
		{
			this.host = host;
			this.username = username;
			this.password = password;
			this.campus = campus;
			this.building = building;
			this.floor = floor;
		}

		/**
		 * Equality uses only the host, so entries for one host with different credentials or site
		 * fields collapse to one entry in a set.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			
			return (Objects.equal(this.host,((Airwave)obj).host));
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(this.host);
		}

		@Override
		public String toString() {
			return "Airwave [host=" + host + ", username=" + username + ", password=" + password + ", campus=" + campus
					+ ", building=" + building + ", floor=" + floor + "]";
		}
	}
	
	/**
	 * JAXB uses the no-arg constructor, so an element missing from the XML leaves its field null.
	 * The boolean constructor ignores its argument and builds empty sets with a default Rtls.
	 */
	@XmlRootElement(name = "config")
	static class Config
	{
		@XmlElementWrapper(name="controllers")
		@XmlElement(name="controller")
		public Set<Controller> controller;
		
		@XmlElementWrapper(name="sitefetch")
		@XmlElement(name="airwave")
		public Set<Airwave> airwave;
		
		@XmlElement(name="rtls")
		public Rtls rtls;
		
		public Config(){}
		
		public Config(boolean empty)
		{
			this.controller = new HashSet<Controller>();
			this.airwave = new HashSet<Airwave>();
			this.rtls = new Rtls();
		}
	}
	
	static {
		String confFilename = "locationserver.conf";
		// Directories are searched in this order and the first readable file wins; an unset HOME
		// makes Paths.get throw, which the inner catch logs before the next directory is tried.
		String[] confLocations = {"/etc", "/opt/ale/etc", System.getenv("HOME"), "/home/aleuser/"};
		
		JAXBContext jaxbContext;
		try {
			jaxbContext = JAXBContext.newInstance(Config.class);
			Unmarshaller configUnmarshaller = jaxbContext.createUnmarshaller();
			for (String loc: confLocations){
				try{
					Path path = Paths.get(loc, confFilename);
					if(Files.isReadable(path)){
						// A file that is readable but fails to parse is logged and the search goes
						// on, so a later location can still supply the config.
						config = (Config)configUnmarshaller.unmarshal(path.toFile());
						break;
					}
			    }
			    catch(Exception e)
			    {
			    	LOG.error("Caught exception parsing location server config", e);
			    }
			}
		} 
		catch (JAXBException j) 
		{
			LOG.error("Problem creating JAXB context/parser:", j);
		}

		// Reached when no file was readable or none parsed, or when the JAXB context could not be
		// created.
		if (config == null) {
			LOG.error("Error parsing location server config");
			config = new Config(true);
		}
	}
	/**
	 * Overwrites the first location that already holds a readable config file. If writing there
	 * fails, the error is logged and the next readable location is tried. Returns true once a
	 * write succeeds, and false when no such file exists.
	 */
	public static boolean serializeLocationConf()
	{
		boolean result = false;
		String confFilename = "locationserver.conf";
		String[] confLocations = {"/etc", "/opt/ale/etc", System.getenv("HOME"),"/home/aleuser"};
			try {
				JAXBContext jaxbContext;
				jaxbContext = JAXBContext.newInstance(Config.class);
				Marshaller configmarshaller = jaxbContext.createMarshaller();
				for (String loc: confLocations){
					try{
						Path path = Paths.get(loc, confFilename);
						if(Files.isReadable(path)){
								configmarshaller.marshal(config, path.toFile());
								
								result = true;
								
							break;
						}
				    }
				    catch(Exception e)
				    {
				    	LOG.error("Caught exception parsing location server config", e);
				    }
				}
			} 
			catch (JAXBException j) 
			{
				LOG.error("Problem creating JAXB context/parser:", j);
			}
			
			return result;
	}
	/**
	 * Returns the live set, so a caller's changes alter the shared config and what
	 * serializeLocationConf writes; it is null if the parsed XML had no controllers element.
	 */
	public static Set<Controller> getControllerSet()
	{
		if(config == null){
			throw new NullPointerException("location server config is null");
		}
		return config.controller;
	}
	
	public static Set<Airwave> getAirwaveSet()
	{
		if(config == null){
			throw new NullPointerException("location server config is null");
		}
		return config.airwave;
	}

	public static Rtls getRtls()
	{
		if(config == null){
			throw new NullPointerException("location server config is null");
		}
		return config.rtls;
	}
	/**
	 * Wraps the single Rtls in a set so the JSON is an array of zero or one element, e.g. [] when
	 * rtls is null.
	 */
	public static JsonElement getJsonRtls(){
		if(config == null){
			throw new NullPointerException("location server config is null");
		}
		Set<Rtls> setRtls = new HashSet<Rtls>();
		if(config.rtls != null)
			setRtls.add(config.rtls);
		return new Gson().toJsonTree(setRtls);
	}
	
	public static JsonElement getJsonControllerSet()
	{
		if(config == null){
			throw new NullPointerException("location server config is null");
		}
		return new Gson().toJsonTree(config.controller);
	}

	public static JsonElement getJsonAirwaveSet()
	{
		if(config == null){
			throw new NullPointerException("location server config is null");
		}
		return new Gson().toJsonTree(config.airwave);
	}
	
	/**
	 * Replaces the block in memory only; serializeLocationConf must run for the change to reach
	 * the file.
	 */
	public static void setRtls(Rtls newRtls){
		//Set existing rtls with the new rtls received
		config.rtls = newRtls;
	}
	
	
	public static void main(String[] args)
	{
		System.out.println(getJsonControllerSet());
		System.out.println(getJsonAirwaveSet());
		System.out.println(getJsonRtls());
	}
}
