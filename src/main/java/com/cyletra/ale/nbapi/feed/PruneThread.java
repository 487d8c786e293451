/*
 * Runs a background loop that, while its role is ACTIVE, takes the DB number held in a shared
 * AtomicInteger, records it as the last DB handled and drops back to IDLE, polling every 500 ms.
 * The shared value and the role are set from outside through setPruneDB and setRole, and the
 * supervisor states read getRole to wait for IDLE before handing over a new DB.
 */
package com.cyletra.ale.nbapi.feed;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * prunes the DB selected by the supervisor thread when set to active @n
 *
 */
class PruneThread extends Thread {
	
	private AtomicInteger pruneDB;
	private volatile WorkerThreadStates role;
	static Logger LOG = LoggerFactory.getLogger(PruneThread.class);
	
	PruneThread(AtomicInteger pruneDB, WorkerThreadStates role) {
		super("PruneThread");
		this.pruneDB = pruneDB;
		this.role = role;
	}

	/**
	 * Compare-and-set succeeds only if the shared value still equals prev, so the caller must pass
	 * the value it last read.
	 */
	boolean setPruneDB(int prev, int curr) {
		return pruneDB.compareAndSet(prev, curr);
	}
	
	void setRole(WorkerThreadStates role) {
		this.role = role;
	}

	WorkerThreadStates getRole() {
		return role;
	}
	
	@Override
	public void run() {
		try {
			// -1 means no DB handled yet, so the first ACTIVE pass with a real DB goes ahead.
			int tempCurrentDB = -1;
			while (true) {
				switch(role)  {
				case ACTIVE:
					// A shared value of -1 means no DB has been chosen, so the activation is
					// dropped.
					if (pruneDB.get() == -1) {
						setRole(WorkerThreadStates.IDLE);
						break;
					}
					// The DB matches the last pass, for example 0 again after 0 was handled, so
					// there is nothing new to do.
					if (tempCurrentDB == pruneDB.get()) {
						setRole(WorkerThreadStates.IDLE);
						System.err.println("no prune work to do in " + tempCurrentDB);
						break;
					}					
					tempCurrentDB = pruneDB.get();
					//TODO: read DB content and perform pruning
					for (int i = 0; i < 1000000; i++) {}
					System.err.println("Prune done " + tempCurrentDB);
					// back to idle state
					setRole(WorkerThreadStates.IDLE);
					break;
				case IDLE: 
					break;
				}
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			LOG.error("Unexpected error  ", e);
			e.printStackTrace();
		}	
		
	}	

}
