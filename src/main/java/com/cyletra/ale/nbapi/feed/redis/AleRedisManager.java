/*
 * Stores and reads the feed's data in Redis through Spring Data templates. One general template
 * serves most data, and maps of location and RSSI templates each have one active member that
 * getTemplate picks by topic. Each store method hands an event batch to a per-kind transaction
 * object built with this manager, runs execute() and logs the returned string. Name lookups also
 * build a transaction object, while most list and query reads are forwarded to the QueryEngine,
 * which must be set with setQueryEngine before any of them is called. The constructor binds Redis
 * set views to keys and preloads building and floor id caches from storage, and getEndPoints
 * builds the JSON endpoint descriptions handed to clients.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.util.JedisHelper;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.support.collections.DefaultRedisList;
import org.springframework.data.redis.support.collections.DefaultRedisSet;
import org.springframework.data.redis.support.collections.DefaultRedisZSet;
import org.springframework.data.redis.support.collections.RedisList;
import org.springframework.data.redis.support.collections.RedisSet;

/**
 * Every transaction created below is given this instance, so its fields and caches are the shared
 * state of all batches and lookups.
 */
public class AleRedisManager {
	private StringRedisTemplate otherMsgTemplate;
	private Map<String, StringRedisTemplate> locTemplateMap;
	private Map<String, StringRedisTemplate> rssiTemplateMap;

	/**
	 * Volatile so that a swap made through setActiveLocationtemplate or setActiveRssitemplate is
	 * seen by other threads on their next getTemplate call; they start as the LOC_DB1 and RSSI_DB1
	 * entries of the constructor maps.
	 */
	private volatile StringRedisTemplate activeLocationtemplate;
	private volatile StringRedisTemplate activeRssitemplate;
	private JedisHelper jHelper;

	/**
	 * Bound to the general template, so plain key/value reads and writes never reach the location
	 * or RSSI stores.
	 */
	private final ValueOperations<String, String> valueOps;

	/**
	 * Each of these is a Spring Data view over one Redis key in the general template; reads and
	 * writes go to the server rather than to local memory.
	 */
	private final DefaultRedisSet<String> stations, campuses, buildings, floors, radios, aps, vaps;
	private final DefaultRedisSet<String> associatedStations, unAssociatedStations, applications, destinations;

	/**
	 * Sorted-set views over keys in the general template; member order comes from the scores held
	 * in Redis.
	 */
	private final DefaultRedisZSet<String> macIdByMacZSet, stationByIpAddr, destIdBydestIpZSet, macByFloorIdZSet;

	/**
	 * Not final, unlike the other sets, because setUnknownStations may replace the view.
	 */
	private RedisSet<String> unknownStations;

	private final DefaultRedisSet<String> controllers;
	/**
	 * Static and not final, so it is shared by all instances and may be changed at run time.
	 */
	static int RSSIHISTORY_MAX_SIZE = 1;

	/**
	 * On a miss Guava calls loadLocationHistorySizeCache, which reads the head of that MAC's
	 * location history list; past 5000 keys older entries are evicted, and a loaded value is not
	 * refreshed when the list head later changes.
	 */
	LoadingCache<String, Long> locationCache = CacheBuilder.newBuilder().maximumSize(5000)
			.build(new CacheLoader<String, Long>() {
				public Long load(String key) throws Exception {
					return loadLocationHistorySizeCache(key);
				}
			});

	/**
	 * Static, so shared by every instance; 1000 is only the initial HashMap capacity, not a size
	 * limit.
	 */
	static Map<String, Integer> rssiCache = new HashMap<String, Integer>(1000);
	static Map<String, String> applicationCache = new HashMap<String, String>(1000);

	static final Logger LOG = LoggerFactory.getLogger(AleRedisManager.class);

	/**
	 * MetricRegistry.counter returns the existing counter when the name is already registered, so
	 * all instances of this class add to the same two counters.
	 */
	Counter totalDBOpsPassedCount = CENbMessageService.metricsRegistry
			.counter(MetricRegistry.name(AleRedisManager.class, "Total-DB-ops-passed"));
	Counter totalDBOpsFailedCount = CENbMessageService.metricsRegistry
			.counter(MetricRegistry.name(AleRedisManager.class, "Total-DB-ops-failed"));

	/**
	 * Stays null until buildFloorCache runs, so that call must come before any use of this cache.
	 */
	LoadingCache<String, Map<String, String>> floorDetailsCache;
	/**
	 * Maps floor_id to global:floorId, filled once by populateFloorIdCache in the constructor.
	 */
	Map<String, String> floorIdCache = new HashMap<String, String>();
	static Map<String, String> macToFloorCache = new HashMap<String, String>();

	LoadingCache<String, Map<String, String>> buildingDetailsCache;
	/**
	 * Maps building_id to building_name, filled once by populateBldgIdCache in the constructor.
	 */
	Map<String, String> buildingIdCache = new HashMap<String, String>();

	private DefaultRedisSet<String> hashedMacSet;
	/**
	 * Selectors for loadFloorDetailsCache: 2 stops after the building lookup, and any other value,
	 * such as 3, goes on to the floor lookup.
	 */
	private static int BLDG_TYPE = 2, FLOOR_TYPE = 3;

	/**
	 * Injected by Spring, or set through setPruneSvc when the instance is wired by hand.
	 */
	@Autowired
	private PruneService pruneSvc;

	/**
	 * Starts at -1; this class only stores and returns it.
	 */
	private long pruneFreqRecCount = -1;

	/**
	 * Running total raised by addRecordCount and reset through setRecordCount.
	 */
	private long recordCount = 0;

	private QueryEngine queryEngine;

	/**
	 * The cache fills at the end create transactions from this partly built instance, so they come
	 * after every Redis view is bound; queryEngine is still null at that point.
	 */
	public AleRedisManager(StringRedisTemplate template, Map<String, StringRedisTemplate> ltemplateMap,
			Map<String, StringRedisTemplate> rtemplateMap) {
		this.otherMsgTemplate = template;
		this.locTemplateMap = ltemplateMap;
		this.rssiTemplateMap = rtemplateMap;

		// If the map has no LOC_DB1 or RSSI_DB1 key, the active template starts null and
		// getTemplate returns null for that topic until a setter supplies one.
		this.activeLocationtemplate = ltemplateMap.get(MsgUtil.LOC_DB1);
		this.activeRssitemplate = rtemplateMap.get(MsgUtil.RSSI_DB1);
		this.valueOps = template.opsForValue();
		this.jHelper = JedisHelper.getInstance();
		this.hashedMacSet = new DefaultRedisSet<String>(KeyUtils.hashedMacSet(), template);

		this.stations = new DefaultRedisSet<String>(KeyUtils.stations(), template);
		this.campuses = new DefaultRedisSet<String>(KeyUtils.campuses(), template);
		this.buildings = new DefaultRedisSet<String>(KeyUtils.buildings(), template);
		this.floors = new DefaultRedisSet<String>(KeyUtils.floors(), template);
		this.radios = new DefaultRedisSet<String>(KeyUtils.radios(), template);
		this.aps = new DefaultRedisSet<String>(KeyUtils.aps(), template);
		this.vaps = new DefaultRedisSet<String>(KeyUtils.vaps(), template);

		this.controllers = new DefaultRedisSet<String>(KeyUtils.controllers(), template);

		this.associatedStations = new DefaultRedisSet<String>(KeyUtils.associatedStations(), template);
		this.unAssociatedStations = new DefaultRedisSet<String>(KeyUtils.unAssociatedStations(), template);

		this.applications = new DefaultRedisSet<String>(KeyUtils.applications(), template);
		this.destinations = new DefaultRedisSet<String>(KeyUtils.destinations(), template);

		this.unknownStations = new DefaultRedisSet<String>(KeyUtils.unknownStations(), template);

		this.macIdByMacZSet = new DefaultRedisZSet<String>(KeyUtils.MacIdByMACZSet(), template);
		this.stationByIpAddr = new DefaultRedisZSet<String>(KeyUtils.stationsByIP(), template);
		this.destIdBydestIpZSet = new DefaultRedisZSet<String>(KeyUtils.destIdBydestIPZSet(), template);
		this.macByFloorIdZSet = new DefaultRedisZSet<String>(KeyUtils.MacByFloorIdZSet(), template);

		populateBldgIdCache();
		populateFloorIdCache();
	}

	public void setQueryEngine(QueryEngine queryEngine) {
		this.queryEngine = queryEngine;
	}

	/**
	 * Returns a new list holding only the general template.
	 */
	protected List<StringRedisTemplate> getBootTemplates() {
		List<StringRedisTemplate> bTemplate = new ArrayList<StringRedisTemplate>();
		bTemplate.add(otherMsgTemplate);
		return bTemplate;
	}

	/**
	 * Builds a new list of every RSSI template in the map's key iteration order; changing the list
	 * does not change the map.
	 */
	protected List<StringRedisTemplate> getRssiTemplates() {
		List<StringRedisTemplate> rTemplate = new ArrayList<StringRedisTemplate>();
		for (String key : rssiTemplateMap.keySet())
			rTemplate.add(rssiTemplateMap.get(key));
		return rTemplate;
	}

	/**
	 * Same as getRssiTemplates, but for the location template map.
	 */
	protected List<StringRedisTemplate> getLocationTemplates() {
		List<StringRedisTemplate> lTemplate = new ArrayList<StringRedisTemplate>();
		for (String key : locTemplateMap.keySet())
			lTemplate.add(locTemplateMap.get(key));
		return lTemplate;
	}

	/**
	 * Reads element 0 of the MAC's location history list from the active location template and
	 * parses it as a long; a missing or empty list yields null and so 0. For example a head of
	 * "42" gives 42L, and a non-numeric head throws NumberFormatException, which Guava wraps when
	 * loading.
	 */
	protected Long loadLocationHistorySizeCache(String key) {
		String sz = getTemplate("location").boundListOps(KeyUtils.locationHistoryForMacId(key)).index(0);
		if (sz != null) {
			return Long.parseLong(sz);
		}
		return 0L;
	}

	public DefaultRedisSet<String> getHashedMacSet() {
		return this.hashedMacSet;
	}

	/**
	 * The returned view is bound to whichever location template is active at call time; a later
	 * switch does not move an existing view.
	 */
	RedisList<String> locationHistory(String globalMacId) {
		return new DefaultRedisList<String>(KeyUtils.locationHistoryForMacId(globalMacId), getTemplate("location"));
	}

	/**
	 * Only "location" and "rssi" pick the active templates, and every other topic string gets the
	 * general template; a null topic throws NullPointerException, as a switch on a null String
	 * does.
	 */
	public StringRedisTemplate getTemplate(String topic) {
		switch (topic) {
		case "location":
			return this.activeLocationtemplate;
		case "rssi":
			return this.activeRssitemplate;
		default:
			return this.otherMsgTemplate;
		}
	}

	public RedisSet<String> getStations() {
		return this.stations;
	}

	public RedisSet<String> getCampuses() {
		return this.campuses;
	}

	public RedisSet<String> getBuildings() {
		return this.buildings;
	}

	public RedisSet<String> getFloors() {
		return this.floors;
	}

	public RedisSet<String> getRadios() {
		return this.radios;
	}

	public RedisSet<String> getAPs() {
		return this.aps;
	}

	public RedisSet<String> getVAPs() {
		return this.vaps;
	}

	public RedisSet<String> getControllers() {
		return this.controllers;
	}

	public RedisSet<String> getUnknownStations() {
		return this.unknownStations;
	}

	public void setUnknownStations(RedisSet<String> unknownStations) {
		this.unknownStations = unknownStations;
	}

	public RedisSet<String> getAssociatedStations() {
		return this.associatedStations;
	}

	public RedisSet<String> getUnAssociatedStations() {
		return this.unAssociatedStations;
	}

	public DefaultRedisSet<String> getApplications() {
		return this.applications;
	}

	public DefaultRedisSet<String> getDestinations() {
		return this.destinations;
	}

	public DefaultRedisZSet<String> getMacIdByMacZSet() {
		return this.macIdByMacZSet;
	}

	public DefaultRedisZSet<String> getdestIdBydestIpZSet() {
		return this.destIdBydestIpZSet;
	}

	public DefaultRedisZSet<String> getStationByIPZSet() {
		return this.stationByIpAddr;
	}

	public DefaultRedisZSet<String> getMacByFloorIdZSet() {
		return this.macByFloorIdZSet;
	}

	/**
	 * A new transaction is built on each call, so nothing is cached between lookups.
	 */
	public Map<String, String> getRadioByBssid(String bssid) {
		return new RadioTransaction(this).getRadioByBssid(bssid);
	}

	public Map<String, String> getVirtualAccessPointBySsid(String ssid) {
		return new VirtualAccessPointTransaction(this).getVAPBySsid(ssid);
	}

	public Map<String, String> getCampusByName(String cmpName) {
		return new CampusTransaction(this).getCampusByName(cmpName);
	}

	public Map<String, String> getBuildingByName(String bldgName) {
		return new BuildingTransaction(this).getBuildingByName(bldgName);
	}

	public Map<String, String> getFloorByName(String flrName) {
		return new FloorTransaction(this).getFloorByName(flrName);
	}

	/**
	 * This and the query methods below forward to queryEngine and throw NullPointerException if
	 * setQueryEngine was never called.
	 */
	public List<Map<String, String>> getDestinationByIp(String destIp) {
		return queryEngine.getDestinationByIp(destIp);
	}

	public List<Map<String, String>> getApplicationById(String appId) {
		return queryEngine.getApplicationById(appId);
	}

	public List<Map<String, String>> getStationByMAC(String mac) {
		return queryEngine.getStationByMAC(mac);
	}

	public List<Map<String, String>> getPresenceInfoByMAC(String mac) {
		return queryEngine.getPresenceInfoByMAC(mac);
	}

	public List<Map<String, String>> getAllStations(long offset) {
		return queryEngine.getAllStations(offset);
	}

	public List<Map<String, String>> getAllPresenceInfo() {
		return queryEngine.getAllPresenceInfo();
	}

	public List<Map<String, String>> getAllPresenceInfo(boolean associated, long offset) {
		return queryEngine.getAllPresenceInfo(associated, offset);
	}

	public List<Map<String, String>> getAllCampuses() {
		return queryEngine.getAllCampuses();
	}

	public List<Map<String, String>> getAllBuildings() {
		return queryEngine.getAllBuildings();
	}

	public List<Map<String, String>> getFloorById(String floorId) {
		return queryEngine.getFloorById(floorId);
	}

	public List<Map<String, String>> getAllFloors() {
		return queryEngine.getAllFloors();
	}

	public List<Map<String, String>> getAllRadios() {
		return queryEngine.getAllRadios();
	}

	public List<Map<String, String>> getAllAccessPoints() {
		return queryEngine.getAllAccessPoints();
	}

	public int getAPCount() {
		return queryEngine.getAPCount();
	}

	public List<Map<String, String>> getAccessPointByName(String apName) {
		return queryEngine.getAccessPointByName(apName);
	}

	public List<Map<String, String>> getAccessPointByMac(String apMac) {
		return queryEngine.getAccessPointByMac(apMac);
	}

	public List<Map<String, String>> getAllVirtAccessPoints() {
		return queryEngine.getAllVirtAccessPoints();
	}

	public List<Map<String, String>> getAllVisibilityRecInfoSortByTXBytes(long offset) {
		return queryEngine.getAllVisibilityRecInfoSortByTXBytes(offset);
	}

	public List<Map<String, String>> getAllVisibilityRecInfoSortByRXBytes(long offset) {
		return queryEngine.getAllVisibilityRecInfoSortByRXBytes(offset);
	}

	public List<Map<String, String>> getAllVisibilityRecInfoByStation(String sortKey, long offset) {
		return queryEngine.getAllVisibilityRecInfoByStation(sortKey, offset);
	}

	public List<Map<String, String>> getAllVisibilityRecInfoByApplication(String sortKey, long offset) {
		return queryEngine.getAllVisibilityRecInfoByApplication(sortKey, offset);
	}

	public List<Map<String, String>> getAllApplications(long offset) {
		return queryEngine.getAllApplications(offset);
	}

	public List<Map<String, String>> getAllDestinations(long offset) {
		return queryEngine.getAllDestinations(offset);
	}

	public List<Map<String, String>> getPresenceInfoByFloor() {
		return queryEngine.getPresenceInfoByFloor();
	}

	public List<Map<String, String>> getStationCountBy(String groupBy) {
		return queryEngine.getStationCountBy(groupBy);
	}

	public List<Map<String, String>> getLocation(String mac, int offset, int count) {
		return queryEngine.getLocation(mac, offset, count);
	}

	public List<Map<String, String>> getAllMacsForFloor(String floorId) {
		return queryEngine.getAllMacsForFloor(floorId);
	}

	public List<Map<String, String>> getAllMacsGroupedByDwellTime() {
		return queryEngine.getAllMacsGroupedByDwellTime();
	}

	public List<Map<String, Set<String>>> getMacListByFloor(String floorId) {
		return queryEngine.getMacListByFloor(floorId);
	}

	public List<Map<String, String>> getAllMacsGroupedByEntryTime() {
		return queryEngine.getAllMacsGroupedByEntryTime();
	}

	public List<Map<String, String>> getCurrentLocation(String mac) {
		return queryEngine.getCurrentLocation(mac);
	}

	public List<Map<String, String>> getLatestAndOldestLocationByMac(String mac) {
		return queryEngine.getLatestAndOldestLocationByMac(mac);
	}

	public List<Map<String, String>> getAllGeofences() {
		return queryEngine.getAllGeofences();
	}

	public List<Map<String, String>> getAllControllers() {
		return queryEngine.getAllControllers();
	}

	public String getTopology() {
		return queryEngine.getTopology();
	}

	/**
	 * Each topic here gets the local host endpoint in getEndPoints; location and presence are
	 * absent because they get the configured server list instead.
	 */
	static List<String> allTopics = new ArrayList<String>();
	/**
	 * Port appended to every endpoint string built in getEndPoints.
	 */
	static final int ZMQPORT = 7779;

	static {
		allTopics.add("station");
		allTopics.add("campus");
		allTopics.add("building");
		allTopics.add("floor");
		allTopics.add("radio");
		allTopics.add("access_point");
		allTopics.add("virtual_access_point");
		allTopics.add("visibility_rec");
		allTopics.add("application");
		allTopics.add("destination");
		allTopics.add("geofence");
		allTopics.add("geofence_notify");
		allTopics.add("controller");
		allTopics.add("topology");
		allTopics.add("others");
	}

	// Returns the first IPv4 address of an active, non-loopback interface.
	static InetAddress getIP() throws SocketException {
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		if (nis != null) {
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isLoopback() && ni.isUp()) {
					for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
						if (ia.getAddress().getAddress().length == 4) {
							return ia.getAddress();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Gson writes this as {"endpoints":[...]} because of the SerializedName, which keeps the JSON
	 * field name apart from the Java name.
	 */
	class EndPoint {
		@SerializedName("endpoints")
		List<String> endpoint;
	}

	/**
	 * Returns a one-element list holding a map from topic name to a JSON string; for each
	 * allTopics entry that string is {"endpoints":["<host>:7779"]}.
	 */
	public List<Map<String, String>> getEndPoints() {
		List<Map<String, String>> resultList = Lists.newArrayList();
		Map<String, String> m = Maps.newConcurrentMap();
		InetAddress addr = null;
		// Loopback is kept when getIP finds nothing or throws; any Throwable there is logged and
		// swallowed, so this method still returns a result.
		String host = "127.0.0.1";
		try {
			addr = getIP();
			if (addr != null) {
				host = addr.getHostAddress(); 
			}
		} catch (Throwable t) {
			LOG.warn("Error getting host address. Default to '127.0.0.1'. Message:" + t.getMessage(), t);
		}

		for (String s : allTopics) {
			EndPoint e = new EndPoint();
			e.endpoint = new ArrayList<String>();
			e.endpoint.add(host + ":" + ZMQPORT);
			// A new Gson is built for each topic; serializeNulls has no effect here because the
			// endpoint list is always set.
			m.put(s, new GsonBuilder().serializeNulls().create().toJson(e));
		}

		EndPoint lep = new EndPoint();
		lep.endpoint = new ArrayList();

		EndPoint pep = new EndPoint();
		pep.endpoint = new ArrayList();

		// Reads the system properties ale.server.1 to ale.server.5, since i < 6 gives five; unset
		// or empty ones are skipped and the rest keep their numeric order. If none are set,
		// location and presence both get {"endpoints":[]}.
		for (int i = 1; i < 6; i++) {
			String ip = System.getProperty("ale.server." + i);
			if (ip == null || ip.length() == 0) {
				continue;
			}
			lep.endpoint.add(ip + ":" + ZMQPORT);
			pep.endpoint.add(ip + ":" + ZMQPORT);
		}

		// Written after the topic loop; allTopics holds neither key, so no earlier entry is
		// replaced.
		m.put("location", new GsonBuilder().serializeNulls().create().toJson(lep));
		m.put("presence", new GsonBuilder().serializeNulls().create().toJson(pep));

		resultList.add(m);
		return resultList;
	}

	/**
	 * Rebuilds campus, building and, for floor lookups, floor tables from storage on every call,
	 * then picks the entry for key, so each cache miss costs full scans. The campus table keeps
	 * only entries that have both an id and a name.
	 */
	private Map<String, String> loadFloorDetailsCache(String key, int type) {
		List<Map<String, String>> campuses = new CampusTransaction(this).getAllCampuses();
		Map<String, String> campusMap = new HashMap<String, String>();
		for (Map<String, String> campus : campuses) {
			String cmpId = campus.get("campus_id"), cmpName = campus.get("campus_name");
			if (cmpId != null && cmpName != null) {
				campusMap.put(cmpId, cmpName);
			}
		}

		List<Map<String, String>> buildings = new BuildingTransaction(this).getAllBuildings();
		final class BldgDetails {
			String bldgName = "";
			String campusName = "";
			String campusId;
		}

		Map<String, BldgDetails> bldgMap = new HashMap<String, BldgDetails>();
		for (Map<String, String> building : buildings) {
			// campusName starts as "" but becomes null when campus_id names no known campus; the
			// isNullOrEmpty checks below drop both cases.
			String bldgId = building.get("building_id"), bldgName = null, campusId = null, campusName = "";
			if (bldgId != null) {
				bldgName = building.get("building_name");
				campusId = building.get("campus_id");
				if (campusId != null) {
					campusName = campusMap.get(campusId);
				}

				BldgDetails bldgObj = new BldgDetails();
				bldgObj.bldgName = bldgName;
				bldgObj.campusName = campusName;
				bldgObj.campusId = campusId;
				bldgMap.put(bldgId, bldgObj);
			}
		}
		// Here key is read as a building id; an unknown id gives an empty map, and only non-empty
		// fields are copied.
		BldgDetails bldgObj = bldgMap.get(key);
		Map<String, String> bldgResult = Maps.newHashMap();
		if (bldgObj != null) {
			if (!Strings.isNullOrEmpty(bldgObj.campusName)) {
				bldgResult.put("campus_name", bldgObj.campusName);
			}
			if (!Strings.isNullOrEmpty(bldgObj.bldgName)) {
				bldgResult.put("building_name", bldgObj.bldgName);
			}
			if (!Strings.isNullOrEmpty(bldgObj.campusId)) {
				bldgResult.put("campus_id", bldgObj.campusId);
			}
		}
		// With BLDG_TYPE the building fields are returned; otherwise they are dropped and key is
		// read again as a floor id.
		if (type == BLDG_TYPE) {
			return bldgResult;
		}

		// Floors are loaded only on the floor path, after the building table is built, because
		// each floor borrows building and campus names from it.
		List<Map<String, String>> floors = new FloorTransaction(this).getAllFloors();
		final class FlrDetails {
			String flrName = "";
			String flrId;
			String bldgName = "";
			String bldgId;
			String campusName = "";
			String campusId;
			String globalFloorId;

			/**
			 * Joins campus, building and floor names with " #$ ", for example "Main #$ North #$
			 * 2".
			 */
			public String toString() {
				return campusName + " #$ " + bldgName + " #$ " + flrName;
			}
		}
		Map<String, FlrDetails> flrDetailsMap = new HashMap<String, FlrDetails>();
		for (Map<String, String> floor : floors) {
			String flrId = null, flrName = null, bldgId = null;
			// A floor enters flrDetailsMap only when it has floor_name; building and campus
			// details are set afterwards on the same object, so the stored entry still receives
			// them.
			FlrDetails fd = new FlrDetails();
			flrId = floor.get("floor_id");
			if (flrId != null) {
				fd.flrId = flrId;
			}
			flrName = floor.get("floor_name");
			if (flrName != null) {
				fd.flrName = flrName;
				flrDetailsMap.put(flrId, fd);
			}
			bldgId = floor.get("building_id");
			if (bldgId != null) {
				fd.bldgId = bldgId;
				BldgDetails bldgdetails = bldgMap.get(bldgId);
				if (bldgdetails != null) {
					fd.bldgName = bldgdetails.bldgName;
					fd.campusId = bldgdetails.campusId;
					fd.campusName = bldgdetails.campusName;
				}
			}
		}
		// The floor result holds only building_name, campus_name and floor_name, with empty fields
		// left out; an unknown floor id yields an empty map, which the cache stores like any other
		// value.
		FlrDetails flrObj = flrDetailsMap.get(key);
		Map<String, String> result = Maps.newHashMap();
		if (flrObj != null) {
			if (!Strings.isNullOrEmpty(flrObj.bldgName)) {
				result.put("building_name", flrObj.bldgName);
			}
			if (!Strings.isNullOrEmpty(flrObj.campusName)) {
				result.put("campus_name", flrObj.campusName);
			}
			if (!Strings.isNullOrEmpty(flrObj.flrName)) {
				result.put("floor_name", flrObj.flrName);
			}
		}
		return result;
	}

	/**
	 * Puts every building, including ones with a missing id or name, since HashMap accepts null
	 * keys and values.
	 */
	private void populateBldgIdCache() {
		List<Map<String, String>> bldgs = new BuildingTransaction(this).getAllBuildings();
		for (Map<String, String> bldg : bldgs) {
			buildingIdCache.put(bldg.get("building_id"), bldg.get("building_name"));
		}
	}

	/**
	 * Replaces any earlier cache, dropping its entries; it holds up to 1000 floors and loads each
	 * miss with FLOOR_TYPE.
	 */
	public void buildFloorCache() {
		this.floorDetailsCache = CacheBuilder.newBuilder().maximumSize(1000)
				.build(new CacheLoader<String, Map<String, String>>() {
					public Map<String, String> load(String key) throws Exception {
						return loadFloorDetailsCache(key, FLOOR_TYPE);
					}
				});
	}

	/**
	 * Only floors with both floor_id and global:floorId are cached.
	 */
	private void populateFloorIdCache() {
		List<Map<String, String>> floors = new FloorTransaction(this).getAllFloors();
		for (Map<String, String> floor : floors) {
			String flrId = floor.get("floor_id"), gFlrId = floor.get("global:floorId");
			if (flrId != null && gFlrId != null) {
				floorIdCache.put(flrId, gFlrId);
			}
		}
	}

	/**
	 * This and the other store methods have the same shape: build a transaction over the batch,
	 * run execute() and log its string at debug. Nothing here catches errors, so a failure in
	 * execute() reaches the caller.
	 */
	public void storeStationEvents(ImmutableList<CEEvent> evtCollection) {

		StationTransaction st = new StationTransaction(this, evtCollection);
		final String result = st.execute();

		LOG.debug("Station events batch operation : " + result);
	}

	public void storeLocationEvent(ImmutableList<CEEvent> evtCollection) {

		LocationTransaction tx = new LocationTransaction(this, evtCollection);
		final String result = tx.execute();

		LOG.debug("Location events batch operation : " + result);
	}

	public void storePresenceEvent(ImmutableList<CEEvent> evtCollection) {

		PresenceTransaction tx = new PresenceTransaction(this, evtCollection);
		final String result = tx.execute();

		LOG.debug("Presence events batch operation : " + result);
	}

	public void storeCampusEvent(ImmutableList<CEEvent> evtCollection) {

		CampusTransaction tx = new CampusTransaction(this, evtCollection);
		final String result = tx.execute();

		LOG.debug("Campus events batch operation : " + result);
	}

	public void storeBuildingEvent(ImmutableList<CEEvent> evtCollection) {

		BuildingTransaction tx = new BuildingTransaction(this, evtCollection);
		final String result = tx.execute();

		LOG.debug("Building events batch operation : " + result);

	}

	public void storeFloorEvent(ImmutableList<CEEvent> evtCollection) {

		FloorTransaction tx = new FloorTransaction(this, evtCollection);
		final String result = tx.execute();

		LOG.debug("Floor events batch operation : " + result);

	}

	public void storeRadioEvent(ImmutableList<CEEvent> evtCollection) {

		RadioTransaction tx = new RadioTransaction(this, evtCollection);

		final String result = tx.execute();

		LOG.debug("Radio events batch operation : " + result);

	}

	public void storeAccessPointEvent(ImmutableList<CEEvent> evtCollection) {
		AccessPointTransaction tx = new AccessPointTransaction(this, evtCollection);

		final String result = tx.execute();

		LOG.debug("AccessPoint events batch operation : " + result);

	}

	public void storeVirtAccessPointEvent(ImmutableList<CEEvent> evtCollection) {
		VirtualAccessPointTransaction tx = new VirtualAccessPointTransaction(this, evtCollection);

		final String result = tx.execute();

		LOG.debug("VirtualAccessPoint events batch operation : " + result);

	}

	public void storeControllerEvent(ImmutableList<CEEvent> evtCollection) {

		ControllerTransaction tx = new ControllerTransaction(this, evtCollection);
		final String result = tx.execute();

		LOG.debug("Controller events batch operation : " + result);
	}

	public void storeApplicationEvent(ImmutableList<CEEvent> evtCollection) {

		ApplicationTransaction tx = new ApplicationTransaction(this, evtCollection);
		final String result = tx.execute();

		LOG.debug("Application events batch operation : " + result);

	}

	public void storeDestinationEvent(ImmutableList<CEEvent> evtCollection) {

		DestinationTransaction tx = new DestinationTransaction(this, evtCollection);
		final String result = tx.execute();

		LOG.debug("Destination events batch operation : " + result);
	}

	public void storeRSSIEvent(ImmutableList<CEEvent> evtCollection) {

		RSSITransaction tx = new RSSITransaction(this, evtCollection);

		final String result = tx.execute();

		LOG.debug("RSSI events batch operation : " + result);

	}

	public void storeVisibilityRecEvent(ImmutableList<CEEvent> evtCollection) {

		VisibilityRecTransaction tx = new VisibilityRecTransaction(this, evtCollection);

		final String result = tx.execute();

		LOG.debug("VisibilityRec events batch operation : " + result);

	}

	public PruneService getPruneSvc() {
		return pruneSvc;
	}

	public void setPruneSvc(PruneService pruneSvc) {
		this.pruneSvc = pruneSvc;
	}

	public long getPruneFreqRecCount() {
		return pruneFreqRecCount;
	}

	public void setPruneFreqRecCount(long pruneFreqRecCount) {
		this.pruneFreqRecCount = pruneFreqRecCount;
	}

	public long getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(long recordCount) {
		this.recordCount = recordCount;
	}

	/**
	 * Adds to the running total rather than replacing it, as setRecordCount does.
	 */
	public void addRecordCount(long recordCount) {
		this.recordCount += recordCount;
	}

	/**
	 * Runs Redis INFO through the template getTemplate picks for dbName, so "location" and "rssi"
	 * query the active stores and any other name queries the general one. Any error is logged and
	 * rethrown unchanged.
	 */
	public Properties getProps(String dbName) throws Throwable {
		Properties props = null;
		try {
			props = getTemplate(dbName).execute(new RedisCallback<Properties>() {
				@Override
				public Properties doInRedis(RedisConnection connection) throws DataAccessException {
					return connection.info();
				}
			});
		} catch (Throwable t) {
			LOG.error("Unexpected error  ", t);
			throw t;
		}
		return props;
	}

	/**
	 * Returns the same map given to the constructor, so changes to it affect later
	 * getLocationTemplates calls.
	 */
	public Map<String, StringRedisTemplate> getLocTemplateMap() {
		return this.locTemplateMap;
	}

	public Map<String, StringRedisTemplate> getRssiTemplateMap() {
		return this.rssiTemplateMap;
	}

	public StringRedisTemplate getActiveLocationtemplate() {
		return this.activeLocationtemplate;
	}

	/**
	 * Takes effect on the next getTemplate call; location history sizes already in locationCache
	 * came from the earlier template and stay until evicted.
	 */
	public void setActiveLocationtemplate(StringRedisTemplate activeLocationtemplate) {
		this.activeLocationtemplate = activeLocationtemplate;
	}

	public StringRedisTemplate getActiveRssitemplate() {
		return this.activeRssitemplate;
	}

	public void setActiveRssitemplate(StringRedisTemplate activeRssitemplate) {
		this.activeRssitemplate = activeRssitemplate;
	}

	/**
	 * Set once in the constructor from JedisHelper.getInstance().
	 */
	public JedisHelper getJedisHelper() {
		return jHelper;
	}

	/**
	 * Same shape as the other store methods: the geofence batch goes to its own transaction, and
	 * the result is logged at debug.
	 */
	public void storeGeoFenceEvent(ImmutableList<CEEvent> evtCollection) {
		GeofenceTransaction tx = new GeofenceTransaction(this, evtCollection);
		final String result = tx.execute();
		LOG.debug("GeofenceTransaction events batch operation : " + result);
	}
}
