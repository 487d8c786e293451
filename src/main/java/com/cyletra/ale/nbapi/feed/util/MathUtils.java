/*
 * Power-of-two helpers for positive ints; each one rejects zero and negatives. nextPowerOf2
 * spreads the top set bit of value-1 into every lower bit and then adds one, so 5 becomes 4 (100),
 * then 111, then 8, while 8 stays 8.
 */
package com.cyletra.ale.nbapi.feed.util;

public class MathUtils {
	public static int nextPowerOf2 (final int value) {
		if (value <= 0) {
			throw new IllegalArgumentException("value must be greater than 0");
		}
		int v = value;
		v--;
		v |= v >> 1;
		v |= v >> 2;
		v |= v >> 4;
		v |= v >> 8;
		v |= v >> 16;
		v++;
		return v;
	}
	
	public static boolean isPowerOf2(final int value) {
		if (value <= 0) {
			throw new IllegalArgumentException("value must be greater than 0");
		}
		return (value & (value - 1)) == 0;
	}

	public static int roundToPower2(final int value) {
		if (value <= 0) {
			throw new IllegalArgumentException("value must be greater than 0");
		}
		if (!isPowerOf2(value)) {
			return MathUtils.nextPowerOf2(value);
		}
		else {
			return value;
		}
	}
}
