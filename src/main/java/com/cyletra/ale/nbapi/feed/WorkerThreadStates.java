package com.cyletra.ale.nbapi.feed;

/**
 * Worker thread states 
 *
 */
enum WorkerThreadStates {

	/**
	 * IDLE threads only sleep between polls. ACTIVE threads act on their shared DB number.
	 */
	IDLE,
	ACTIVE,
	;
}
