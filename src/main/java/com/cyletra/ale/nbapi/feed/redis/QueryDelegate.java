/*
 * Answers each QueryEngine lookup by posting a named query and its arguments to a QueryService,
 * then blocking the calling thread until that service reports results for the id it returned.
 * Every queued method runs the same steps: addQuery returns an id or null, a null id yields the
 * fallback from emptyList(), and otherwise hasResults is polled every 100 ms before getResults
 * supplies the rows. getMacListByFloor and getTopology do not use the service and read through a
 * transaction object built on the Redis manager. setQueryService must run before any queued
 * lookup, and setRedisManager before those two methods, since both fields start out null.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryDelegate implements QueryEngine {

	/**
	 * Receives every queued query; hasResults and getResults are keyed by the id that addQuery
	 * returns.
	 */
	private QueryService qrySvc;
	/**
	 * Read only by getMacListByFloor and getTopology; the polled queries never touch it.
	 */
	private AleRedisManager redisMgr;
	
	@Override
	public void setRedisManager(AleRedisManager redisMgr) {
		this.redisMgr = redisMgr;
	}
	@Override
	public void setQueryService(QueryService qrySvc) {
		this.qrySvc = qrySvc;
		
	}

	/**
	 * Fallback for when addQuery gives no id. It is a list of size one whose single map is empty,
	 * so a caller sees isEmpty() as false and size() as 1. A new list is built on each call, so a
	 * caller may modify it without affecting other callers.
	 */
	private List<Map<String, String>> emptyList() {
		Map<String, String> m = Maps.newHashMap();
		List<Map<String, String>> r = Lists.newArrayList();
		r.add(m);
		return r;
	}
	
	@Override
	public List<Map<String, String>> getAllStations(long offset) {
		// The first argument names the query the service runs; the remaining arguments are boxed
		// and passed in order, here only the offset.
		String uuid = qrySvc.addQuery("getAllStations", Long.valueOf(offset));
		// A null id means no query was queued, so polling is skipped entirely.
		if (uuid == null)
			return emptyList();
		// Polls every 100 ms with no upper bound and ends only once hasResults is true for this
		// id. An InterruptedException is printed and polling resumes, so interrupting the thread
		// does not end the wait.
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Whatever the service holds for this id is returned unchanged, whether that is a
		// populated list, an empty list or null.
		return qrySvc.getResults(uuid);
	}
	@Override
	public List<Map<String, String>> getAllPresenceInfo() {
		String uuid = qrySvc.addQuery("getAllPresenceInfo");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}
	@Override
	public List<Map<String, String>> getAllPresenceInfo(boolean associated, long offset) {
		// Uses the same query name as the no-argument overload; the service tells the two apart by
		// the extra associated flag and offset arguments.
		String uuid = qrySvc.addQuery("getAllPresenceInfo", Boolean.valueOf(associated), Long.valueOf(offset));
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}
	@Override
	public List<Map<String, String>> getAllCampuses() {
		String uuid = qrySvc.addQuery("getAllCampuses");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}
	@Override
	public List<Map<String, String>> getAllBuildings() {
		String uuid = qrySvc.addQuery("getAllBuildings");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllFloors() {
		String uuid = qrySvc.addQuery("getAllFloors");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getFloorById(String floorId) {
		String uuid = qrySvc.addQuery("getFloorById", floorId);
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllRadios() {
		String uuid = qrySvc.addQuery("getAllRadios");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllAccessPoints() {
		String uuid = qrySvc.addQuery("getAllAccessPoints");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public int getAPCount() {
		// Counts the rows of getAllAccessPoints, so it blocks on that same query. When addQuery
		// returns null, the fallback list from emptyList() gives a count of 1.
		return getAllAccessPoints().size();

	}

	@Override
	public List<Map<String, String>> getAccessPointByName(String apName) {
		String uuid = qrySvc.addQuery("getAccessPointByName", apName);
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAccessPointByMac(String apMac) {
		String uuid = qrySvc.addQuery("getAccessPointByMac", apMac);
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllVirtAccessPoints() {
		String uuid = qrySvc.addQuery("getAllVirtAccessPoints");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllVisibilityRecInfoSortByTXBytes(long offset) {
		// The TX and RX variants and getAllVisibilityRecInfoByStation share one query name and
		// differ only in the sort key passed first.
		String uuid = qrySvc.addQuery("getAllVisibilityRecInfo", "tx_bytes", Long.valueOf(offset));
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllVisibilityRecInfoSortByRXBytes(long offset) {
		String uuid = qrySvc.addQuery("getAllVisibilityRecInfo", "rx_bytes", Long.valueOf(offset));
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllVisibilityRecInfoByStation(String sortKey, long offset){
		// The sortKey is passed through as given. For example, "tx_bytes" queues the same query as
		// getAllVisibilityRecInfoSortByTXBytes.
		String uuid = qrySvc.addQuery("getAllVisibilityRecInfo", sortKey, Long.valueOf(offset));
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}
	@Override
	public List<Map<String, String>> getAllVisibilityRecInfoByApplication(String sortKey, long offset){
		// Uses a separate query name from the by-station form, but passes the same sort key and
		// offset arguments.
		String uuid = qrySvc.addQuery("getAllVisibilityRecInfoByApplication", sortKey, Long.valueOf(offset));
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllApplications(long offset) {
		String uuid = qrySvc.addQuery("getAllApplications", Long.valueOf(offset));
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllDestinations(long offset) {
		String uuid = qrySvc.addQuery("getAllDestinations", Long.valueOf(offset));
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getPresenceInfoByFloor() {
		String uuid = qrySvc.addQuery("getPresenceInfoByFloor");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getStationCountBy(String groupBy) {
		// The method name and the query name differ here: the service runs getStationGroupedBy
		// with groupBy as its only argument.
		String uuid = qrySvc.addQuery("getStationGroupedBy", groupBy);
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getStationByMAC(String mac) {
		// Throws NullPointerException before anything is queued, so a null MAC never reaches the
		// service.
		Preconditions.checkNotNull(mac, " Station MAC cannot be null ");
		String uuid = qrySvc.addQuery("getStationByMAC" , mac);
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getPresenceInfoByMAC(String mac) {
		Preconditions.checkNotNull(mac, " MAC cannot be null ");
		String uuid = qrySvc.addQuery("getPresenceInfoByMAC" , mac);
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getLocation(String mac, int offset, int count) {
		Preconditions.checkNotNull(mac, " MAC cannot be null ");
		// Both offset and count are sent to the service, and count is applied again to the
		// returned list below.
		String uuid = qrySvc.addQuery("getLocationByMac", mac, Integer.valueOf(offset), Integer.valueOf(count) );
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		List<Map<String, String>> results = qrySvc.getResults(uuid);
		// Null or empty results skip the trimming and are returned exactly as they came back.
		if (results != null && !results.isEmpty()) {
			// A positive count caps the size. With 8 rows, count 5 returns the first 5 and count
			// 10 returns all 8. A count of 0 or less returns every row.
			if (count > 0) {
				if ( count > results.size() ) return results;
				// subList returns a view backed by the service's list, not a copy.
				return results.subList(0, count);
			}
			else
				return results;
		}
		return results;
	}

	@Override
	public List<Map<String, String>> getAllMacsForFloor(String floorId) {
		Preconditions.checkNotNull(floorId, " FloorId cannot be null ");
		String uuid = qrySvc.addQuery("getAllMacsForFloor", floorId);
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllMacsGroupedByDwellTime() {
		String uuid = qrySvc.addQuery("getAllMacsGroupedByDwellTime");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, Set<String>>> getMacListByFloor(String floorId) {
		// Reads Redis directly rather than through the query service, so it does not poll but does
		// need setRedisManager to have run.
		return new LocationTransaction(redisMgr).getMacListByFloor(floorId);
		
	}

	@Override
	public List<Map<String, String>> getAllMacsGroupedByEntryTime() {
		String uuid = qrySvc.addQuery("getAllMacsGroupedByEntryTime");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getCurrentLocation(String mac) {
		Preconditions.checkNotNull(mac, " MAC cannot be null ");
		// Uses the same query name as getLocation, but sends only the MAC with no offset or count,
		// and the results are returned untrimmed.
		String uuid = qrySvc.addQuery("getLocationByMac", mac );
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getLatestAndOldestLocationByMac(String mac) {
		Preconditions.checkNotNull(mac, " MAC cannot be null ");
		String uuid = qrySvc.addQuery("getLatestAndOldestLocationByMac", mac );
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllGeofences() {
		String uuid = qrySvc.addQuery("getAllGeofences");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getDestinationByIp(String destIp) {
		String uuid = qrySvc.addQuery("getDestinationByIp", destIp);
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getApplicationById(String appId) {
		String uuid = qrySvc.addQuery("getApplicationById", appId);
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public List<Map<String, String>> getAllControllers() {
		String uuid = qrySvc.addQuery("getAllControllers");
		if (uuid == null)
			return emptyList();
		while (!qrySvc.hasResults(uuid)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return qrySvc.getResults(uuid);
	}

	@Override
	public String getTopology() {
		// Like getMacListByFloor, this goes through a transaction on the Redis manager rather than
		// the query service, and it returns a single String instead of rows.
		return new ControllerTransaction(redisMgr).getTopology();
		
	}


	


}
