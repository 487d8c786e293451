package com.cyletra.ale.nbapi.feed;

public class IRawMessageInfo {
	
	private String topic;
	private byte[] rawMsg;
	/**
	 * Milliseconds since the epoch. The two-argument constructor sets it; the default constructor
	 * leaves it 0 until setCreateTime is called.
	 */
	long createTime;

	/**
	 * @param topic the topic to set
	 */
	public void setTopic(String topic) {
		this.topic = topic;
	}

	/**
	 * @param rawMsg the rawMsg to set
	 */
	public void setRawMsg(byte[] rawMsg) {
		this.rawMsg = rawMsg;
	}

	/**
	 * @param createTime the createTime to set
	 */
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	/**
	 * Default constructor.
	 */
	public IRawMessageInfo() {
		super();
	}
	
	public IRawMessageInfo(String topic, byte[] rawMsg){
		this.topic = topic;
		// The array is stored as passed, so later changes the caller makes to it are visible here.
		this.rawMsg = rawMsg;
		this.createTime = System.currentTimeMillis();
	}
	
	public String getTopic(){
		return this.topic;
	}
	
	public byte[] getRawMsg(){
		return this.rawMsg;
	}

	public long getCreateTime(){
		return this.createTime;
	}
}
