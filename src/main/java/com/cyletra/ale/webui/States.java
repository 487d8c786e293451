/*
 * Each constant delegates to one Context method and returns its boolean unchanged; they are
 * declared as ping, site fetch, serialize, done.
 */
package com.cyletra.ale.webui;

enum States implements State{

	PING {
		@Override
		public boolean execute(Context context) {
			return context.ping();
		}
	},
	
	SITE_FETCH {
		@Override
		public boolean execute(Context context) {
			return context.doAutositeFetch();
		}
	},
	
	
	SERIALIZE {
		@Override
		public boolean execute(Context context) {
			return context.doSerialize();
		}
		
	},

	DONE{
		@Override
		public boolean execute(Context context) {
			return context.done();
		}
		
	};
	
}
