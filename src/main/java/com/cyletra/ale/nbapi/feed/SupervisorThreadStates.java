package com.cyletra.ale.nbapi.feed;

/**
 * 
 * state machine for supervisor thread @n
 *
 */
enum SupervisorThreadStates implements State {

	INIT {
		@Override
		public boolean process(Context context) {
			// State transition : SupervisorThread INIT
			// state => CHECK_WRITE_DB
			context.state(CHECK_WRITE_DB);
			return true;
		} 
	}, 
	/**
	 * Blocks until memory use reaches 90 percent and the prune thread is idle, then flips the
	 * write DB between 0 and 1, so writes never move into the DB being pruned.
	 */
	CHECK_WRITE_DB {
		@Override
		public boolean process(Context context) {
			try {
				while (context.getDBSupervisor().getMemUsage() < DBSupervisor.WRITE_DB_THRESHOLD || context.getPruneThread().getRole() != WorkerThreadStates.IDLE) {
					Thread.sleep(500);
				}
				// (x + 1) % MAX_DBS toggles the DB: 0 becomes 1 and 1 becomes 0.
				context.getWriterThread().setCurrentDB(context.getWriteDB().get(), (context.getWriteDB().get() + 1) % DBSupervisor.MAX_DBS); // atomic op
				System.out.println("write DB changed to " + context.getWriteDB().get());
				// With no prune DB chosen yet, pruning starts only once writes have moved to DB 1.
				if (context.getPruneDB().get() == -1 && context.getWriteDB().get() != 1) {
					System.out.println("Pruning not reqd yet " + context.getPruneDB().get() + " - " + context.getWriteDB().get());
				} else if (context.getPruneThread().getRole() == WorkerThreadStates.IDLE) {
					// The prune target is the DB that writes just left, never the new write DB.
					boolean result = context.getPruneThread().setPruneDB(context.getPruneDB().get(), (context.getWriteDB().get() + 1) % DBSupervisor.MAX_DBS);
					assert(result);
					context.getPruneThread().setRole(WorkerThreadStates.ACTIVE);
					DBSupervisor.LOG.info("Prune DB changed to " + context.getPruneDB().get());
				} else {
					DBSupervisor.LOG.info("Pruning thread is busy with " + context.getPruneDB().get() + " - " + context.getWriteDB().get());
				} 
				// Raises the change flag. The writer thread clears it once it has switched DBs.
				boolean result = context.getWriterThread().setWriteDBChanged(false, true);
				assert(result);
				context.getWriterThread().setRole(WorkerThreadStates.ACTIVE);
				
				//block till writer thread sets it to false indicating that it
				// has identified the write db change and switched to the new DB
				while (context.isWriteDBChanged()) {
					Thread.sleep(1000);	
				}
				
				System.out.println("Write DB change noticed ");
				// invariant
				assert (context.getWriteDB().get() != context.getPruneDB().get());
				
				// changed state
				context.state(CHECK_PRUNE_DB);
			} catch (InterruptedException e) {
				// Interrupted, e.g. on shutdown: the supervisor stops.
				return false;
			} catch (Exception e) {
				System.out.println("unexpected exception");
				e.printStackTrace();
			}
			// After an exception the state is left unchanged, so this step runs again.
			return true;
		} 
	}, 
	CHECK_PRUNE_DB {
		@Override
		public boolean process(Context context) {
			
			// invariant
			assert (context.getWriteDB().get() != context.getPruneDB().get());
			// changed state
			context.state(CHECK_WRITE_DB); 
			return true;
		}  
	}
}
