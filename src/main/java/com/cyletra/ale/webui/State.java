/*
 * A single step that runs against a Context and reports success as a boolean.
 */
package com.cyletra.ale.webui;

interface State {
	boolean execute(Context context);
}
