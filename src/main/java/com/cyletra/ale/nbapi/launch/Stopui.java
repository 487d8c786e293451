/*
 * Stops the UI client started by RunAnalytics, either as a thread started by stopUi or as a JVM
 * shutdown hook. run writes "feed_ploc stop" and then "q" to the client's stdin, closes it and
 * waits 10 seconds. It then destroys the process, runs kill -9 on the recorded pid and calls
 * uiReinit.
 */
package com.cyletra.ale.nbapi.launch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stopui extends Thread{

	private static Logger LOG = LoggerFactory.getLogger(Stopui.class);
	/**
	 * Becomes true only at the end of a complete stop; an exception, or a client not started by
	 * the application, leaves it false.
	 */
	private boolean status = false;

	protected Stopui(String name){
		super(name);
	}

	/**
	 * Returns once run has set status to true, which happens only on the path where shutdown
	 * completes, or has ended without it, then with false.
	 */
	protected boolean stopUi() throws InterruptedException {
		this.start();
		while(!status && this.isAlive()){
			Thread.sleep(1000);
		}
		return status;
	}

	public void run(){
		LOG.info(this.getName() + " Shutdown Sequence initiated ...");
		status = false;
		try{
			RunAnalytics ra 		= RunAnalytics.getInstance();
			if (ra.getUiState()) {
				OutputStream stdIn 		= ra.getUiIn();
				Integer 	 pid 		= ra.getUipid();
				Process 	 p   	  	= ra.getUiproc();
				// If stdin is null, the commands and the 10-second wait are skipped and the
				// process goes straight to destroy and kill.
				if(stdIn!=null){
					try {
						LOG.info("Sending feed_ploc stop");
						stdIn.write(RunAnalytics.FEED_PLOC_STOP.getBytes());
						stdIn.flush();
					} catch (IOException ioe) {
						LOG.error(RunAnalytics.UIPY + " Error sending " + RunAnalytics.FEED_PLOC_STOP + ". Message: " + ioe.getMessage());
					}

					// Sent after the stop command, in a separate try, so a failed first write does
					// not prevent it.
					try {
						LOG.info("Sending q");
						stdIn.write(RunAnalytics.SEND_Q.getBytes());
						stdIn.flush();
						stdIn.close();
					} catch (IOException ioe) {
						LOG.error(RunAnalytics.UIPY + " Error sending " + RunAnalytics.SEND_Q + ". Message: " + ioe.getMessage());
					}
					//Sleep to give enough time for destroy/kill to succeed
					Thread.sleep(10000);
				}
				if (p != null) {
					LOG.info("Destroying uicli process");
					p.destroy();
				}
				if (pid != null) {
					List<String>	kill = new ArrayList<String>();
					kill.add(File.separator + "bin" + File.separator + "kill");
					kill.add("-9");
					kill.add(pid.toString());
					LOG.info("Explicit kill of uicli");
					Runtime.getRuntime().exec(kill.toArray(new String[kill.size()]));
				}
				// Clearing uiState here makes any later Stopui run, including the shutdown hook
				// registered by runUi, log and return without sending commands.
				ra.uiReinit();
				status = true;
			} else {
				LOG.error(RunAnalytics.UIPY + " not started by Application. Ignored");
			}
		} catch(Throwable t){
			LOG.error("Exception stopping uicli. Message:" + t.getMessage(), t);
		}
		LOG.info(this.getName() + " Shutdown Sequence completed ...");
	}

}
