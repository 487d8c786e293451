package com.cyletra.ale.nbapi.feed.model;

/**
 * Represents an entity object in the system to be converted as redis value for persistent @n
 * 
 */
public abstract class Entity {
	
	//used to keep reference of the original protobuf message while creating this obj
	private byte[] rawMsg;

	/**
	 * Identifier used for this entity.
	 */
	public abstract String getId();
	
	/**
	 * return json string representation of the payload Pojo @n
	 */
	public abstract String toJson();

	/**
	 * Returns the stored array itself, so changes made by callers show in this object.
	 */
	public byte[] getRawMsg() {
		return rawMsg;
	}
	
	public void setRawMsg(byte[] protoMsg) {
		this.rawMsg = protoMsg;
	}

}
