package com.cyletra.ale.nbapi.feed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * switches writes to the new db after the supervisor changes it, @n
 * clears the AtomicBoolean after switching to the new db, to inform supervisor thread
 *
 */
class WriterThread extends Thread {

	/**
	 * Shared with the supervisor. -1 means no write DB has been chosen yet.
	 */
	private AtomicInteger currentDB;
	/**
	 * Set true by the supervisor on a DB change and cleared here once the switch is taken.
	 */
	private AtomicBoolean chgFlag;
	private volatile WorkerThreadStates role;
	static Logger LOG = LoggerFactory.getLogger(WriterThread.class);

	WriterThread(AtomicInteger  dbnum, AtomicBoolean chgFlag, WorkerThreadStates role) {
		super("WriterThread");
		this.currentDB = dbnum;
		this.chgFlag = chgFlag;
		this.role = role;
	}


	boolean setCurrentDB(int prev, int curr) {
		return currentDB.compareAndSet(prev, curr);
	}
	
	boolean setWriteDBChanged(boolean prev, boolean curr) {
		return chgFlag.compareAndSet(prev, curr);
	}
	
	void setRole(WorkerThreadStates role) {
		this.role = role;
	}

	@Override
	public void run() {
		try {
			int tempCurrentDB = -1;
			while (true) {
				switch(role)  {
				case ACTIVE:
					if (currentDB.get() == -1) {
						assert(chgFlag.get() == false); // if currentdb not set, its a invalid condition
						Thread.sleep(1000);
						break;
					}
					// Nothing to do while the DB is unchanged or no change was signalled.
					if (tempCurrentDB == currentDB.get() || chgFlag.get() == false) {
						assert(!chgFlag.get());
						System.err.println("no work to do in " + tempCurrentDB);
						break;
					}
					
					// Must be recorded before the flag is cleared, because clearing it releases
					// the waiting supervisor.
					tempCurrentDB = currentDB.get();
					
					//updated tempCurrentDB, invalidate atomicboolean, so that supervisor can move to next state
					chgFlag.compareAndSet(true, false);
					
					for (int k = 0; k < 1000000; k++) {
						if (k%500000 == 0) {
							Thread.sleep(5000);
							System.out.println("Doing DB write in " + tempCurrentDB);
						}
					}
					// Stays ACTIVE after a switch, so later passes take the no-work branch until
					// the next change.
					break;
				case IDLE: 
					break;
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			LOG.error("Unexpected error  ", e);
			e.printStackTrace();
		}	
		
	}
}
