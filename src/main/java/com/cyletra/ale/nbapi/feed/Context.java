/*
 * Gives a State access to its supervisor: switching state, the topic, the shared DB indexes and
 * the worker threads.
 */
package com.cyletra.ale.nbapi.feed;

import java.util.concurrent.atomic.AtomicInteger;

interface Context {
	
	void state(State tS);
	DBSupervisor getDBSupervisor();
	String getTopic();
	WriterThread getWriterThread();
	AtomicInteger getWriteDB();
	AtomicInteger getPruneDB();
	PruneThread getPruneThread();
	boolean isWriteDBChanged();
}
