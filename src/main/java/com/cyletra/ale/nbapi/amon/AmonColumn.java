package com.cyletra.ale.nbapi.amon;

/**
 * One entry of a message's column table: the column id and the byte length of its value in
 * every row.
 */
public class AmonColumn {

	/** Bytes of one column table entry on the wire: u16 id, u16 length. */
	public static final int size = 4;

	private final int id;
	private final int length;

	public AmonColumn(int id, int length) {
		this.id = id;
		this.length = length;
	}

	public int getId() {
		return id;
	}

	public int getLength() {
		return length;
	}
}
