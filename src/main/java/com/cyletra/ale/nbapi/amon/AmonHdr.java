/*
 * Holds the fields of an AMON packet header. AmonDecoder fills it through the setters in wire
 * order, then reads message_count back to drive its message loop and lms_ip to pass to AP info
 * decoding.
 */
package com.cyletra.ale.nbapi.amon;

import java.net.InetAddress;

/**
 * Amon Header format: magic (0x4242), major_version, minor_version, bk_major_version,
 * bk_minor_version, hdr_size, total_length, message_count, LMS_address (IPv4/IPv6)
 */
public class AmonHdr{
	/**
	 * Minimum bytes needed before header decoding starts and the lowest hdr_size accepted: 12
	 * bytes of fixed fields plus 16 for the longer address form. It is a mutable static, so
	 * changing it alters both checks.
	 */
	public static int size = 28;
 
	private int magic;
	private int major_version;
	private int minor_version;
	private int bk_major_version;
	private int bk_minor_version;
	private int hdr_size;
	private int total_length;
	/**
	 * Number of messages the decoder loop tries to read from the packet.
	 */
	private int message_count;
	/**
	 * Stays null when the address bytes cannot be turned into an InetAddress.
	 */
	private InetAddress lms_ip;
	
	public int getMagic() {
		return magic;
	}
	public void setMagic(int magic) {
		this.magic = magic;
	}
	public int getMajor_version() {
		return major_version;
	}
	public void setMajor_version(int major_version) {
		this.major_version = major_version;
	}
	public int getMinor_version() {
		return minor_version;
	}
	public void setMinor_version(int minor_version) {
		this.minor_version = minor_version;
	}
	public int getBk_major_version() {
		return bk_major_version;
	}
	public void setBk_major_version(int bk_major_version) {
		this.bk_major_version = bk_major_version;
	}
	public int getBk_minor_version() {
		return bk_minor_version;
	}
	public void setBk_minor_version(int bk_minor_version) {
		this.bk_minor_version = bk_minor_version;
	}
	public int getHdr_size() {
		return hdr_size;
	}
	public void setHdr_size(int hdr_size) {
		this.hdr_size = hdr_size;
	}
	public int getTotal_length() {
		return total_length;
	}
	public void setTotal_length(int total_length) {
		this.total_length = total_length;
	}
	public int getMessage_count() {
		return message_count;
	}
	public void setMessage_count(int message_count) {
		this.message_count = message_count;
	}
	public InetAddress getLms_ip() {
		return lms_ip;
	}
	public void setLms_ip(InetAddress lms_ip) {
		this.lms_ip = lms_ip;
	}
	
	
}
