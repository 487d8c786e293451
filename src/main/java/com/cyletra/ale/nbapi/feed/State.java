package com.cyletra.ale.nbapi.feed;

/**
 * allows state transition @n
 * 
 */
interface State {

	/**
	 * Runs one step for the context and sets the next state. The supervisor states shown always
	 * return true.
	 */
	public boolean process(Context context);
}
