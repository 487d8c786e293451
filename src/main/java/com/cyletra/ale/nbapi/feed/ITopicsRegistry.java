package com.cyletra.ale.nbapi.feed;

/**
 * Looks up the INbMsgHandler responsible for a topic name.
 */
public interface ITopicsRegistry {
	
	/**
	 * add a topic to the registry
	 * @param topic
	 * @param msgHandler
	 */
	public void addHandler(String topic, INbMsgHandler msgHandler);
	/**
	 * get a handler for a topic
	 * @param topic
	 */
	public INbMsgHandler getHandler(String topic);

}
