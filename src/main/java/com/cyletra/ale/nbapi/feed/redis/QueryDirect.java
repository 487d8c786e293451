/*
 * Answers each QueryEngine lookup synchronously by building a fresh transaction object over the
 * Redis manager and returning what that object's method gives back, with no queue or polling.
 * Lookups are routed by entity: stations, presence, locations, access points, visibility records,
 * controllers and the rest each go to their own transaction class. setRedisManager must run before
 * any lookup, since every transaction is constructed from that field. setQueryService accepts its
 * argument and does nothing with it.
 */
package com.cyletra.ale.nbapi.feed.redis;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryDirect implements QueryEngine {

	/**
	 * Shared by every call; each method wraps it in a new transaction object, so no transaction
	 * state outlives a single call.
	 */
	private AleRedisManager redisMgr;

	@Override
	public void setRedisManager(AleRedisManager redisMgr) {
		this.redisMgr = redisMgr;
	}

	@Override
	public void setQueryService(QueryService qrySvc) {
		// queries run directly against redis, no query service needed

	}

	@Override
	public List<Map<String, String>> getAllStations(long offset) {
		return new StationTransaction(redisMgr).getAllStations(offset);
	}

	@Override
	public List<Map<String, String>> getAllPresenceInfo() {
		return new PresenceTransaction(redisMgr).getAllPresenceInfo();
	}

	@Override
	public List<Map<String, String>> getAllPresenceInfo(boolean associated, long offset) {
		return new PresenceTransaction(redisMgr).getAllPresenceInfo(associated, offset);
	}

	@Override
	public List<Map<String, String>> getAllCampuses() {
		return new CampusTransaction(redisMgr).getAllCampuses();
	}

	@Override
	public List<Map<String, String>> getAllBuildings() {
		return new BuildingTransaction(redisMgr).getAllBuildings();
	}

	@Override
	public List<Map<String, String>> getAllFloors() {
		return new FloorTransaction(redisMgr).getAllFloors();
	}

	@Override
	public List<Map<String, String>> getFloorById(String floorId) {
		return new FloorTransaction(redisMgr).getFloorById(floorId);
	}

	@Override
	public List<Map<String, String>> getAllRadios() {
		return new RadioTransaction(redisMgr).getAllRadios();
	}

	@Override
	public List<Map<String, String>> getAllAccessPoints() {
		return new AccessPointTransaction(redisMgr).getAllAccessPoints();
	}

	@Override
	public int getAPCount() {
		// The count comes from AccessPointTransaction itself rather than from the size of the
		// getAllAccessPoints result.
		return new AccessPointTransaction(redisMgr).getAPCount();
	}

	@Override
	public List<Map<String, String>> getAccessPointByName(String apName) {
		return new AccessPointTransaction(redisMgr).getAccessPointByName(apName);
	}

	@Override
	public List<Map<String, String>> getAccessPointByMac(String apMac) {
		return new AccessPointTransaction(redisMgr).getAccessPointByMac(apMac);
	}

	@Override
	public List<Map<String, String>> getAllVirtAccessPoints() {
		return new VirtualAccessPointTransaction(redisMgr).getAllVirtAccessPoints();
	}

	@Override
	public List<Map<String, String>> getAllVisibilityRecInfoSortByTXBytes(long offset) {
		// The TX, RX and by-station reads all go to getAllVisibilityRecInfo and differ only in the
		// sort key they pass.
		return new VisibilityRecTransaction(redisMgr).getAllVisibilityRecInfo("tx_bytes", offset);
	}

	@Override
	public List<Map<String, String>> getAllVisibilityRecInfoSortByRXBytes(long offset) {
		return new VisibilityRecTransaction(redisMgr).getAllVisibilityRecInfo("rx_bytes", offset);
	}

	@Override
	public List<Map<String, String>> getAllVisibilityRecInfoByStation(String sortKey, long offset) {
		return new VisibilityRecTransaction(redisMgr).getAllVisibilityRecInfo(sortKey, offset);
	}
	@Override
	public List<Map<String, String>> getAllVisibilityRecInfoByApplication(String sortKey, long offset) {
		return new VisibilityRecTransaction(redisMgr).getAllVisibilityRecInfoByApplication(sortKey, offset);
	}
	@Override
	public List<Map<String, String>> getAllApplications(long offset) {
		return new ApplicationTransaction(redisMgr).getAllApplications(offset);
	}

	@Override
	public List<Map<String, String>> getAllDestinations(long offset) {
		return new DestinationTransaction(redisMgr).getAllDestinations(offset);
	}

	@Override
	public List<Map<String, String>> getPresenceInfoByFloor() {
		return new PresenceTransaction(redisMgr).getPresenceInfoByFloor();
	}

	@Override
	public List<Map<String, String>> getStationCountBy(String groupBy) {
		// Maps to getStationGroupedBy; groupBy is passed through here without any check.
		return new StationTransaction(redisMgr).getStationGroupedBy(groupBy);
	}

	@Override
	public List<Map<String, String>> getStationByMAC(String mac) {
		// The null check runs before any transaction is built, so a null MAC throws
		// NullPointerException without any Redis access.
		Preconditions.checkNotNull(mac, " Station MAC cannot be null ");
		return new StationTransaction(redisMgr).getStationByMAC(mac);
	}

	@Override
	public List<Map<String, String>> getPresenceInfoByMAC(String mac) {
		Preconditions.checkNotNull(mac, " MAC cannot be null ");
		return new PresenceTransaction(redisMgr).getPresenceInfoByMAC(mac);
	}

	@Override
	public List<Map<String, String>> getLocation(String mac, int offset, int count) {
		Preconditions.checkNotNull(mac, " MAC cannot be null ");
		// Offset and count go straight to the transaction, and this class applies no further
		// trimming to the returned list.
		return new LocationTransaction(redisMgr).getLocationByMac(mac, offset, count);
	}

	@Override
	public List<Map<String, String>> getAllMacsForFloor(String floorId) {
		Preconditions.checkNotNull(floorId, " FloorId cannot be null ");
		return new LocationTransaction(redisMgr).getAllMacsForFloor(floorId);
	}

	@Override
	public List<Map<String, String>> getAllMacsGroupedByDwellTime() {
		return new LocationTransaction(redisMgr).getAllMacsGroupedByDwellTime();
	}

	@Override
	public List<Map<String, Set<String>>> getMacListByFloor(String floorId) {
		return new LocationTransaction(redisMgr).getMacListByFloor(floorId);
	}

	@Override
	public List<Map<String, String>> getAllMacsGroupedByEntryTime() {
		return new LocationTransaction(redisMgr).getAllMacsGroupedByEntryTime();
	}

	@Override
	public List<Map<String, String>> getCurrentLocation(String mac) {
		Preconditions.checkNotNull(mac, " MAC cannot be null ");
		// Calls the same transaction method as getLocation, but through its one-argument overload
		// with no offset or count.
		return new LocationTransaction(redisMgr).getLocationByMac(mac);
	}

	@Override
	public List<Map<String, String>> getLatestAndOldestLocationByMac(String mac) {
		Preconditions.checkNotNull(mac, " MAC cannot be null ");
		return new LocationTransaction(redisMgr).getLatestAndOldestLocationByMac(mac);
	}

	@Override
	public List<Map<String, String>> getAllGeofences() {
		return new GeofenceTransaction(redisMgr).getAllGeofences();
	}

	@Override
	public List<Map<String, String>> getDestinationByIp(String destIp) {
		return new DestinationTransaction(redisMgr).getDestinationByIp(destIp);
	}

	@Override
	public List<Map<String, String>> getApplicationById(String appId) {
		return new ApplicationTransaction(redisMgr).getApplicationById(appId);
	}

	@Override
	public List<Map<String, String>> getAllControllers() {
		return new ControllerTransaction(redisMgr).getAllControllers();
	}

	@Override
	public String getTopology() {
		return new ControllerTransaction(redisMgr).getTopology();
	}

}
