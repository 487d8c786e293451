/*
 * Static readers that take fixed-width fields from the buffer's position and advance it, widening
 * unsigned values into larger Java types; byte order comes from the buffer.
 */
package com.cyletra.ale.nbapi.amon;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public final class AmonXdr {

	private static final int FFFF = 0xffff;

	public static int read_u8(ByteBuffer buffer) {
		return buffer.get() & 0xff;
	}

	public static int read_u16(ByteBuffer buffer) {
		return buffer.getShort() & 0xffff;
	}

	public static long read_u32(ByteBuffer buffer) {
		return buffer.getInt() & 0xffffffffL;
	}

	public static long read_u64(ByteBuffer buffer) {
		// Kept as a signed long, so values of 2^63 and above come out negative.
		return buffer.getLong();
	}

	public static String read_str(ByteBuffer buffer, int strLen) {
		StringBuilder sb = new StringBuilder(strLen);

		// Consumes strLen bytes: for strLen 8 holding a, b, NUL, the NUL at i = 2 drops 8 - 2 - 1
		// = 5 more.
		for (int i = 0; i < strLen; ++i) {
			final char c = (char)(buffer.get() & 0xff);
			if (c == '\0') {
				// Skip the rest of the fixed-size field
				AmonXdr.read_drop(buffer, strLen - i - 1);
				break;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public static byte[] read_mac(ByteBuffer buffer) {
		return read_hex(buffer, 6);
	}

	public static byte[] read_hex(ByteBuffer buffer, int len) {
		byte[] dst = new byte[len];
		buffer.get(dst, 0, len);
		return dst;
	}

	/**
	 * Converts an IPv4 address in a ByteBuffer in a InetAddress 
	 */
	public static InetAddress  read_ip(ByteBuffer buffer) throws UnknownHostException {
		byte[] ip = read_hex(buffer, 4);
		return InetAddress.getByAddress(ip);
	}
	
	public static InetAddress read_ip_af(ByteBuffer buffer, int len) throws UnknownHostException {
		byte[] addr;
		int af  = read_u16(buffer);
		// Family 2 reads 4 bytes and drops len - 6 of padding, so 12 when len is 18; any other
		// family needs len 18 and 16 address bytes.
		if (af == 2) { // AF_INET
			addr = read_hex(buffer, 4);
			read_drop(buffer, len-2-4);
		} else {
			if (len != 18) { 
				throw new UnknownHostException("Unknown address family");
			}
			addr  = read_hex(buffer, 16);
		}
		
		return InetAddress.getByAddress(addr);
	}

	/**
	 * Used to read and ignore unused fields in the packet 
	 */
	public static void read_drop(ByteBuffer buffer, int len) {
		for (int i = 0; i < len; ++i) {
			buffer.get();
		}
	}

	public static void read_rewind(ByteBuffer buffer, int shift) {
		int i = buffer.position();
		buffer.position(i-shift);
	}

	public static boolean isIpv4(ByteBuffer buffer) {
		// Checks for the IPv4-mapped prefix of eight zero bytes followed by 00 00 ff ff. It stops
		// at the first mismatch, so it consumes 4, 8 or 12 bytes.
		for (int i = 0; i < 2; i++) {
			if (buffer.getInt() != 0) {
				return false;
			}
		}
		if(buffer.getInt() != FFFF ) {
			return false;
		}
		return true;
	}
}
