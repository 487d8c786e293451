/*
 * Mutable holder for the fields of one AMON message header, set and read only through the get/set
 * pairs below. Nothing in this class reads or writes bytes, so filling it from a buffer, for
 * example with the AmonXdr readers, is left to the caller.
 */
package com.cyletra.ale.nbapi.amon;

/**
 * Memory layout of the AMON MSG packet.
 */

public class AmonMsgHdr {
    /**
     * Public, static and not final, so one value is shared by every instance and any code can
     * reassign it for all of them.
     */
    public static int size = 24;
    private int major_version;
    private int minor_version;
    private int hdr_size;
    private int msg_length;
    private int message_type;
    private long message_timestamp;
    private int column_count;
    private int pad_bytes;
    private long message_seqnum;
    
    /**
     * Every field stays zero until its setter is called.
     */
    public AmonMsgHdr() {}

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

	public int getHdr_size() {
		return hdr_size;
	}

	public void setHdr_size(int hdr_size) {
		this.hdr_size = hdr_size;
	}

	public int getMsg_length() {
		return msg_length;
	}

	public void setMsg_length(int msg_length) {
		this.msg_length = msg_length;
	}

	public int getMessage_type() {
		return message_type;
	}

	public void setMessage_type(int message_type) {
		this.message_type = message_type;
	}

	public long getMessage_timestamp() {
		return message_timestamp;
	}

	public void setMessage_timestamp(long message_timestamp) {
		this.message_timestamp = message_timestamp;
	}

	public int getColumn_count() {
		return column_count;
	}

	public void setColumn_count(int column_count) {
		this.column_count = column_count;
	}

	public int getPad_bytes() {
		return pad_bytes;
	}

	public void setPad_bytes(int pad_bytes) {
		this.pad_bytes = pad_bytes;
	}

	public long getMessage_seqnum() {
		return message_seqnum;
	}

	public void setMessage_seqnum(long message_seqnum) {
		this.message_seqnum = message_seqnum;
	}
}
