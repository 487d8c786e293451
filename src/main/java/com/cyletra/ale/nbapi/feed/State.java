package com.cyletra.ale.nbapi.feed;

/**
 * allows state transition @n
 * 
 */
interface State {

	/**
	 * Runs one step for the context and sets the next state. The supervisor states return true,
	 * unless CHECK_WRITE_DB is interrupted.
	 */
	public boolean process(Context context);
}
