/*
 * Handlers take messages through addMessage, which may block, and process them in handleMessages.
 */
package com.cyletra.ale.nbapi.feed;

public interface INbMsgHandler {
	
    void handleMessages();
		void addMessage(Object messages) throws InterruptedException;
		
}
