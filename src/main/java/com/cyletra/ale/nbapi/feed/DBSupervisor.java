/*
 * Supervises one topic's Redis databases with a state machine on its own daemon thread. The thread
 * repeatedly calls the current State's process with this object as its Context until process
 * returns false. States switch the machine via state() and reach the shared write and prune DB
 * indexes, the change flag and the two worker threads.
 */
package com.cyletra.ale.nbapi.feed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBSupervisor implements Context {
	private CENbMessageService msgSrvcRef;
	private String name;
	private State sThreadState = SupervisorThreadStates.INIT;
	String topic;
	static Logger  LOG = LoggerFactory.getLogger(DBSupervisor.class);
	public static final String CURRENT_MEMORY_USAGE = "currMem";
	public static final int 	WRITE_DB_THRESHOLD = 90;

	/**
	 * Both indexes start at -1, and the same AtomicInteger and AtomicBoolean objects are handed to
	 * the writer and prune threads, so a value set on either side is seen by the other.
	 */
	private AtomicInteger writeDB = new AtomicInteger(-1);
	private AtomicBoolean writeDBChanged = new AtomicBoolean(false);
	private AtomicInteger pruneDB = new AtomicInteger(-1);
	private final WriterThread  wThread = new WriterThread(writeDB,writeDBChanged, WorkerThreadStates.IDLE);
	private final PruneThread   pThread = new PruneThread(pruneDB,WorkerThreadStates.IDLE);
	public  static final int 	MAX_DBS= 2;

	DBSupervisor(CENbMessageService msgSrvcRef, String name,String topic){
		this.msgSrvcRef =msgSrvcRef;
		this.name = name;
		this.topic = topic;
		// Must stay last: the thread started here reads msgSrvcRef, name and topic, which are
		// assigned just above.
		startDBSupervisor();
	}

	private void handleDBs() {
		// Empty body: all work happens in process, and its false return ends the loop and the
		// thread.
		while(sThreadState.process(this)){

		}

	}


	Double getMemUsage() {
		return  RedisDBUtil.getMemUsage(topic, msgSrvcRef.getRedisMgr()).get(CURRENT_MEMORY_USAGE);
	}


	@Override
	public String getTopic() {

		return topic;
	}


	@Override
	public void state(State state) {
		this.sThreadState=state;

	}


	@Override
	public DBSupervisor getDBSupervisor() {

		return this;
	}


	@Override
	public WriterThread getWriterThread() {

		return wThread;
	}


	@Override
	public AtomicInteger getWriteDB() {

		return writeDB;
	}


	@Override
	public AtomicInteger getPruneDB() {

		return pruneDB;
	}


	@Override
	public PruneThread getPruneThread() {

		return pThread;
	}


	@Override
	public boolean isWriteDBChanged() {
		return writeDBChanged.get();
	}

	private void startDBSupervisor(){
		Thread t = new Thread(new Runnable() { 

			@Override
			public void run() { 
				handleDBs();	
			} 
		});
		// Daemon, so this thread alone does not keep the JVM running.
		t.setDaemon(true);
		t.setName(name);
		t.start();
	}

}
