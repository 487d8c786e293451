/*
 * Launches and tracks two Python processes, the analytics script and the UI client, through one
 * shared instance. checkNStart looks for running copies through checkProc, and only if neither is
 * found does startProc launch the analytics script and then the UI client. Each runs on a daemon
 * thread that starts the process, records its pid, sends a start command on its stdin and blocks
 * until the process exits. Stopan and Stopui read the flags, pids and stdin streams those threads
 * set, send stop commands, kill the process and call the matching reinit method. stopProc drives
 * both stoppers, and a shutdown hook registered at each launch does the same at JVM exit.
 */
package com.cyletra.ale.nbapi.launch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunAnalytics {

	private static Logger LOG = LoggerFactory.getLogger(RunAnalytics.class);

	public static final 	int 			BUFSZ 				= 8192;
	/**
	 * Commands written to the child processes' stdin; each ends in a newline so the script
	 * receives a complete line.
	 */
	private static final 	String 			UISERVER_START 		= "uiserver start" + "\n";
	protected static final 	String 			UISERVER_STOP  		= "uiserver stop"  + "\n";
	private static final 	String 			FEED_PLOC_START 	= "feed_ploc start"+ "\n";
	protected static final 	String 			SEND_Q  			= "q"  + "\n";
	protected static final 	String 			FEED_PLOC_STOP 		= "feed_ploc stop" + "\n";

	private static final	String 			BIN 				= File.separator + "bin" + File.separator;
	/**
	 * The working directory and script locations are fixed under /opt/ale, built with the platform
	 * file separator.
	 */
	private static String 					BASE 				= File.separator + "opt" + File.separator + "ale" + File.separator;
	private static String 					BINDIR 				= BASE + "bin";
	private static String 					HOMEDIR 			= BASE + "home"; 	
	private static final	String 			PFX					= "UI";
	private static final	String 			PID					= "pid";
	protected static final	String 			LSPY				= "ls_analytics.py";
	protected static final	String 			UIPY				= "uicli.py";
	
	private static List<String> LSANA = new ArrayList<String>();
	private static String [] UICLI = new String [] {BINDIR + File.separator + UIPY};
	/**
	 * Each holds one pipeline string that lists processes, keeps those matching the script name
	 * (LSPS also requires the -h flag), drops the grep line itself and prints the second column,
	 * the pid, one per line.
	 */
	private static String [] UIPS   = new String [] {BIN + "ps -ef|" + BIN + "grep " + UIPY + "|" + BIN + "grep -v grep|" + BIN + "awk -F' ' '{print $2}'"};
	private static String [] LSPS   = new String [] {BIN + "ps -ef|" + BIN + "grep " + "'" + LSPY + " -h" + "'" + "|" + BIN + "grep -v grep|" + BIN + "awk -F' ' '{print $2}'"};

	/**
	 * anState and uiState mark a process started by this instance and are cleared by the reinit
	 * methods; anstart and uistart are set once by the launch threads for startProc to poll, and
	 * no method here clears them.
	 */
	private volatile boolean 	anState 	= false;
	private volatile boolean 	uiState		= false;
	private volatile boolean 	anstart   	= false;
	private volatile boolean 	uistart   	= false;

	/**
	 * Zero means no known pid; these fields are volatile because launch threads write them while
	 * other threads read them.
	 */
	private volatile Integer 	uipid 		= 0;
	private volatile Integer 	anpid 		= 0;
	private Process 		uiproc 		= null;
	private Process 		anproc 		= null;
	private OutputStream 	uiIn 		= null;
	private OutputStream 	anIn 		= null;

	static {
		// The analytics command is the script path followed by -h 10.
		LSANA.add(BINDIR + File.separator + LSPY);
		LSANA.add("-h");
		LSANA.add("10");
	}
	/**
	 * Holder class: the instance is created on the first call to getInstance, and the JVM runs
	 * that class initialization only once.
	 */
	private static class ProcLoader {
		private final static RunAnalytics _instance = new RunAnalytics();
	}

	private RunAnalytics() {
		if (ProcLoader._instance != null) {
			return;
		}
	}

	public static RunAnalytics getInstance() {
		return ProcLoader._instance;
	}

	// Make singleton from deserialize operation.
	private RunAnalytics readResolve() {
		return ProcLoader._instance;
	}

	protected void anReinit() {
		this.anproc = null;
		this.anpid  = new Integer(0);
		this.anIn   = null;
		this.anState = false;
	}

	protected void uiReinit() {
		this.uiproc = null;
		this.uipid  = new Integer(0);
		this.uiIn	= null;
		this.uiState = false;
	}

	private void runUi() throws IOException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, InterruptedException{
		ProcessBuilder pb = new ProcessBuilder(UICLI);
		pb.directory(new File(HOMEDIR));
		this.uiproc = pb.start();
		// Reads the pid from a private field of the platform Process implementation; if that field
		// does not exist, getDeclaredField throws and the launch stops here, before any state flag
		// is set.
		Field f = this.uiproc.getClass().getDeclaredField(PID);
		if(f!=null){
			f.setAccessible(true);
			this.uipid   = (Integer)f.get(this.uiproc);
		}
		this.uiIn   = this.uiproc.getOutputStream();
		// The hook is a Stopui thread run at JVM exit, and it acts only if uiState is still true
		// at that point.
		Runtime.getRuntime().addShutdownHook(new Stopui(UIPY));

		DumpWriter is = new DumpWriter(this.uiproc.getInputStream(), "OUT");
		DumpWriter es = new DumpWriter(this.uiproc.getErrorStream(), "OUT");
		is.start();
		es.start();

		LOG.info("Sending feed_ploc start");
		this.uiIn.write(FEED_PLOC_START.getBytes());
		this.uiIn.flush();

		// These are set only after the start command has been flushed, so when startProc sees the
		// flag the process is up and has been told to start.
		this.uistart = true;
		this.uiState = true;

		// Blocks this launch thread for the life of the process, then waits for both readers to
		// drain the remaining output.
		this.uiproc.waitFor();
		is.join();
		es.join();
	}

	private void runAn() throws IOException, NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException, InterruptedException{
		ProcessBuilder pb = new ProcessBuilder(LSANA);
		pb.directory(new File(HOMEDIR));
		this.anproc = pb.start();
		Field f = this.anproc.getClass().getDeclaredField(PID);
		if(f!=null){
			f.setAccessible(true);
			this.anpid  = (Integer)f.get(this.anproc);
		}
		this.anIn  = this.anproc.getOutputStream();
		Runtime.getRuntime().addShutdownHook(new Stopan(LSPY));

		DumpWriter is = new DumpWriter(this.anproc.getInputStream(), "Out");
		DumpWriter es = new DumpWriter(this.anproc.getErrorStream(), "Err");
		is.start();
		es.start();

		LOG.info("Sending uiserver start");
		this.anIn.write(UISERVER_START.getBytes());
		this.anIn.flush();

		this.anstart = true;
		this.anState = true;

		this.anproc.waitFor();
		is.join();
		es.join();
	}

	public boolean getAnState() {
		return this.anState;
	}

	public boolean getUiState() {
		return this.uiState;
	}
	protected OutputStream getAnIn() {
		return this.anIn;
	}

	protected OutputStream getUiIn() {
		return this.uiIn;
	}

	public Integer getUipid() {
		return this.uipid;
	}

	public Integer getAnpid() {
		return this.anpid;
	}

	protected Process getUiproc() {
		return uiproc;
	}

	protected Process getAnproc() {
		return anproc;
	}

	/**
	 * Returns [analytics pid, ui pid]. If both processes were started here, the stored pids are
	 * used. Otherwise the ps pipelines are run and each output line that parses as an integer
	 * overwrites the stored pid, so the last match wins, and a pid stays unchanged when nothing
	 * matches.
	 */
	public List<Integer> checkProc() {
		List<Integer> pidList = new ArrayList<Integer>();
		if (anState && uiState) {
			// Both processes were started by the server
			pidList.add(anpid);
			pidList.add(uipid);
			return pidList;
		}
		// None of the servers may not have been started by ourselves. Check of they are already running ?
		try {
			WrapperProc p = new WrapperProc();
			p.shexec(LSPS, null, null, (String[]) null);
			List<String>	res 	= p.getAllResults();
			for(String s : res) {
				try {
					anpid = Integer.parseInt(s);
				} catch (Throwable t) {
				}
			}
			// Clears the results collected by the wrapper before it is reused for the second
			// pipeline.
			p.reset();
			p.shexec(UIPS, null, null, (String[]) null);
			res 	= p.getAllResults();
			for(String s : res) {
				try {
					uipid = Integer.parseInt(s);
				} catch (Throwable t) {
				}
			}
			p.reset();
		} catch (Throwable t) {
			LOG.error("Error Message:" + t.getMessage(), t);
		}
		if (anpid == null) anpid = new Integer(0);
		if (uipid == null) uipid = new Integer(0);
		pidList.add(anpid);
		pidList.add(uipid);
		return pidList;
	}

	/**
	 * Launches only when neither pid is positive; if exactly one is, for example analytics 101 and
	 * ui 0, it throws IllegalStateException. A launch failure is logged and the pids from
	 * checkProc are returned.
	 */
	public List<Integer>  checkNStart() {
		List<Integer> pidList = this.checkProc();
		if (anpid == null) anpid = new Integer(0);
		if (uipid == null) uipid = new Integer(0);

		// pidList already holds both pids from checkProc, for example [101, 202].
		if (anpid 	> 0 && uipid 	> 0){
			// Already started. Ignore
			return pidList;
		} else if ((anpid > 0 && uipid <= 0) || (anpid <= 0 && uipid > 0)) {
			LOG.error("Analytics in inconsistent state. Either [Analytics is running and ui not running] or [Analytics is not running and ui is running]");
			throw new IllegalStateException("Analytics in inconsistent state. Either [Analytics is running and ui not running] or [Analytics is not running and ui is running]");
		}
		try {
			pidList = this.startProc();
		} catch (Throwable t) {
			LOG.error("Error launching analytics. Message:" + t.getMessage(), t);
		}
		return pidList;
	}

	/**
	 * Starts analytics before the UI. Each wait is 5 seconds followed by up to 30 one-second polls
	 * of the start flag, so a process that never signals makes this give up after about 35 seconds
	 * and return an empty list.
	 */
	private List<Integer> startProc() throws InterruptedException {
		List<Integer> pidList = new ArrayList<Integer>();

		if (anState && uiState) {
			// Both processes were started by the server
			pidList.add(anpid);
			pidList.add(uipid);
			return pidList;
		}
		
		int		tryCnt = 0;

		Thread t1 = new Thread(new Runnable() {
			public void run() {
				try {
					runAn();
				} catch (Throwable t) {
					LOG.error("Error running ls_analytics.py. Message:" + t.getMessage(), t);
				}
			}
		});
		t1.setName(LSPY);
		// Daemon, so the launch thread, which stays blocked in waitFor, does not keep the JVM
		// alive.
		t1.setDaemon(true);
		t1.start();
		Thread.sleep(5000);
		while(!anstart){
			Thread.sleep(1000);
			if(++tryCnt>30){
				LOG.error("ls_analytics.py may not have started. Giving up after 30 seconds ...");
				return new ArrayList<Integer>(); // Give up. Return empty pid list
			}
		}

		tryCnt = 0;
		Thread t2 = new Thread(new Runnable() {

			public void run() {
				try {
					runUi();
				} catch (Throwable t) {
					LOG.error("Error running uicli.py. Message:" + t.getMessage(), t);
				}
			}
		});
		t2.setName(UIPY);
		t2.setDaemon(true);
		t2.start();
		Thread.sleep(5000);
		while(!uistart){
			Thread.sleep(1000);
			if(++tryCnt>30){
				LOG.error("uicli.py may not have started. Unknown error. Giving up after 30 seconds ...");
				return new ArrayList<Integer>();
			}
		}

		pidList.add(anpid);
		pidList.add(uipid);

		// A further pause before returning, taken after both start commands have been sent.
		Thread.sleep(5000);
		return pidList;
	}

	/**
	 * Returns [ui result, analytics result], and a process not started by this instance counts as
	 * stopped. The UI is stopped first, and each stop is followed by a 5-second pause.
	 */
	public List<Boolean> stopProc() throws InterruptedException {
		List<Boolean> stats = new ArrayList<Boolean>();
		if (uiState) {
			// The PFX prefix affects only the stopper thread's name, which appears in its log
			// lines.
			Stopui ui = new Stopui(PFX+UIPY);
			boolean ustat = ui.stopUi();
			if (!ustat) LOG.error("Failed to stop " + UIPY);
			stats.add(ustat);
			
			Thread.sleep(5000);
		} else {
			LOG.error(UIPY + " Process was not started by server. Ignored");
			stats.add(true);
		}
		if (anState) {
			Stopan an = new Stopan(PFX+LSPY);
			boolean astat = an.stopAn();
			if (!astat) LOG.error("Failed to stop " + LSPY);
			stats.add(astat);
			
			Thread.sleep(5000);
		} else {
			LOG.error(LSPY + " Process was not started by server. Ignored");
			stats.add(true);
		}
		return stats;
	}

	/**
	 * Joins lines without separators and logs them in chunks once more than BUFSZ (8192)
	 * characters have built up, and what is left when the stream ends.
	 */
	class DumpWriter extends Thread {
		InputStream is;
		String type;
		DumpWriter(InputStream is, String type){
			this.is = is;
			this.type = type;
		}

		public void run() {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(is));
				String line=null;
				StringBuffer buf = new StringBuffer();
				while((line=br.readLine())!=null){
					buf.append(line);
					// Lines are appended without separators, so each logged chunk is the joined
					// text of several lines.
					if(buf.length()>BUFSZ){
						LOG.info(type + ">" + buf.toString());
						buf.setLength(0);
					}
					Thread.yield();
				}
				if (buf.length() > 0) LOG.info(type + ">" + buf.toString());
			} catch (IOException ioe) {

			} finally  {
				try {
					if (br != null) {
						br.close();
					}
				} catch (Throwable t) {
				}
			}
		}
	}
}
