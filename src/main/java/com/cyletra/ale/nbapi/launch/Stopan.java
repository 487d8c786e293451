/*
 * Stops the analytics process started by RunAnalytics, either as a thread started by stopAn or as
 * a JVM shutdown hook. run writes "uiserver stop" and then "q" to the process's stdin, closes it
 * and waits 10 seconds. It then destroys the process and runs kill -9 on the recorded pid before
 * clearing the shared state with anReinit. Because anReinit clears anState, a later run, such as
 * the hook at exit after an explicit stop, finds nothing to do.
 */
package com.cyletra.ale.nbapi.launch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stopan extends Thread{

	private static Logger LOG = LoggerFactory.getLogger(Stopan.class);
	/**
	 * Becomes true only at the end of a complete stop; an exception, or a process not started by
	 * the application, leaves it false.
	 */
	private boolean status = false;

	protected Stopan(String name){
		super(name);
	}

	/**
	 * Returns once run has set status to true, which happens only on the path where shutdown
	 * completes, or has ended without it, then with false.
	 */
	protected boolean stopAn() throws InterruptedException {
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
			if (ra.getAnState()) {
				// These values are read before anReinit clears the fields they come from.
				OutputStream stdIn 		= ra.getAnIn();
				Integer 	 pid 		= ra.getAnpid();
				Process 	 p   	  	= ra.getAnproc();
				if(stdIn!=null){
					try {
						LOG.info("Sending uiserver stop");
						stdIn.write(RunAnalytics.UISERVER_STOP.getBytes());
						stdIn.flush();
					} catch (IOException ioe) {
						LOG.error(RunAnalytics.LSPY + " Error sending " + RunAnalytics.UISERVER_STOP + ". Message: " + ioe.getMessage());
					}

					try {
						LOG.info("Sending q");
						stdIn.write(RunAnalytics.SEND_Q.getBytes());
						stdIn.flush();
						stdIn.close();
					} catch (IOException ioe) {
						LOG.error(RunAnalytics.LSPY + " Error sending " + RunAnalytics.SEND_Q + ". Message: " + ioe.getMessage());
					}
					//Sleep to give enough time for destroy to succeed
					Thread.sleep(10000);
				}
				if (p 		!= null){
					LOG.info("Destroying ls_analytics process");
					p.destroy();
				}
				// The recorded pid is killed as well, whether or not destroy has already ended the
				// process.
				if (pid		!= null){
					List<String>	kill = new ArrayList<String>();
					kill.add(File.separator + "bin" + File.separator + "kill");
					kill.add("-9");
					kill.add(pid.toString());
					LOG.info("Explicit kill of ls_analytics");
					Runtime.getRuntime().exec(kill.toArray(new String[kill.size()]));
				}
				ra.anReinit();
				status = true;
			} else {
				LOG.error(RunAnalytics.LSPY + " not started by Application. Ignored");
			}
		} catch(Throwable t){
			LOG.error("Exception stopping ls_analytics. Message:" + t.getMessage(), t);
		}
		LOG.info(this.getName() + " Shutdown Sequence completed ...");
	}

}
