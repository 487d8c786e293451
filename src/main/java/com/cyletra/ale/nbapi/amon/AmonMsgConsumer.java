package com.cyletra.ale.nbapi.amon;

import com.cyletra.ale.nbapi.feed.NbEventMessageReceiver;
import com.cyletra.ale.proto.Schema;

import reactor.event.Event;
import reactor.function.Consumer;

/**
 * Callback from reactor. The processor will receive the required amon event object
 *
 */
public class AmonMsgConsumer implements Consumer<Event<Schema.nb_event.Builder>> {  

	// Receiver the decoded events are handed to
	private NbEventMessageReceiver recv;  
		
	public AmonMsgConsumer(NbEventMessageReceiver recv) {  
		this.recv = recv;
	}

	@Override  
	public void accept(Event<Schema.nb_event.Builder> t) {
		// The key's string form is passed as the message name. The time is taken at delivery, not
		// when the packet was received.
		recv.receive(t.getData(), t.getKey().toString(), System.currentTimeMillis());  
	}  
	 
}
