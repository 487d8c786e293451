package com.cyletra.ale.nbapi.feed;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder for all registered Northbound topics @n
 * Supports only static registration for now @n
 * 
 */
public class NbTopicsRegistry implements ITopicsRegistry {
	
	/**
	 * Static, so every registry instance reads and writes the same topic map.
	 */
	private static Map<String, INbMsgHandler> repo = new HashMap<String, INbMsgHandler>();

	/* (non-Javadoc)
	 * @see com.cyletra.ale.nbapi.feed.ITopicsRegistry#addHandler(java.lang.String, com.cyletra.ale.nbapi.feed.INbMsgHandler)
	 */
	@Override
	public void addHandler(String topic, INbMsgHandler h) {
		// Registering a topic again replaces its earlier handler.
		repo.put(topic, h);
	}

	/* (non-Javadoc)
	 * @see com.cyletra.ale.nbapi.feed.ITopicsRegistry#getHandler(java.lang.String)
	 */
	@Override
	public INbMsgHandler getHandler(String topic) {
		// Yields null for a topic that was never registered.
		return repo.get(topic);
	}

}
