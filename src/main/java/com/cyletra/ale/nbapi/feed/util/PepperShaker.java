package com.cyletra.ale.nbapi.feed.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Peppered SHA-1 of identifying values (MAC and IP addresses). The pepper is the day of the
 * event's timestamp, so one value hashes alike all day long and differently on another day.
 */
public final class PepperShaker {

    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    private PepperShaker() {
    }

    public static byte[] getSHA1WithPepper(byte[] value, long currentTsInMillis) {
        try {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(value);
            sha1.update(ByteBuffer.allocate(8).putLong(currentTsInMillis / DAY_IN_MILLIS).array());
            return sha1.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
