package com.cyletra.ale.nbapi.utils;

public class Utils {

    /** Replaces every occurrence of the literal text {@code from} in {@code s} by {@code to}. */
    public static String replace(String s, String from, String to) {
        if (s == null || from == null || from.isEmpty()) {
            return s;
        }
        return s.replace(from, to == null ? "" : to);
    }

    /**
     * Floor ids are stored as upper-case hex ({@code floor_id:<ID>}): trims the given id and
     * upper-cases it so that a lower-case id given on a query finds the stored key.
     */
    public static String sanitizeFloorId(String floorId) {
        return floorId == null ? null : floorId.trim().toUpperCase();
    }
}
