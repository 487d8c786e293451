package com.cyletra.ale.nbapi.feed.redis;

/**
 * The stores the transactions write, named as their topics.
 */
public enum DBStoreType {
    station, location, presence, campus, building, floor, radio, access_point, virtual_access_point,
    application, destination, visibility_rec, geofence, controller, rssi
}
