package com.cyletra.ale.nbapi.launch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs external commands and keeps the results of the last call. Each exec or shexec replaces all
 * six lists.
 */
public class WrapperProc {
	private static Logger LOG = LoggerFactory.getLogger(WrapperProc.class);
	private static final String ETC = File.separator + "etc" + File.separator;
	private static final String SCPTDIR = ETC + "init.d" + File.separator;
	private static final String BINSH = File.separator + "bin" + File.separator + "sh";
	private static final String SBIN = File.separator + "sbin" + File.separator;
	
	private List<String> inpStrFilters = new ArrayList<String>();
	private List<String> inpStrOutputs = new ArrayList<String>();
	private List<String> inpStrErrors = new ArrayList<String>();
	private List<String> errStrFilters = new ArrayList<String>();
	private List<String> errStrOutputs = new ArrayList<String>();
	private List<String> errStrErrors = new ArrayList<String>();
	
	

	public WrapperProc() {
	}
	
	public void reset() {
		inpStrFilters = new ArrayList<String>();
		inpStrOutputs = new ArrayList<String>();
		inpStrErrors = new ArrayList<String>();
		errStrFilters = new ArrayList<String>();
		errStrOutputs = new ArrayList<String>();
		errStrErrors = new ArrayList<String>();
	}
	
	/**
	 * execute shell command
	 * @param cmd
	 * @param envp
	 * @param dir
	 * @param args
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void shexec(String[] cmd, String[] envp, File dir, String... args) throws IOException, InterruptedException {
		// Joins cmd with spaces into one /bin/sh -c string, so redirection and pipes work. {"ls",
		// "-l"} becomes "/bin/sh -c ls -l ".
		StringBuffer buf = new StringBuffer();
		if ( cmd == null || cmd.length == 0) {
			throw new IllegalArgumentException("Command required");
		}
		for (int i = 0; i < cmd.length; i++) {
			buf.append(cmd[i]);
			buf.append(" ");
		}
		String[] cmdLst = { BINSH, "-c", buf.toString() };
		buf.setLength(0);
		for (String s : cmdLst) {
			buf.append(s).append(" ");
		}
		LOG.info("Executing Command: " + buf.toString());
		Process p = Runtime.getRuntime().exec(cmdLst, envp, dir);
		// input stream (type 1)
		RTStrmDump is = new RTStrmDump(p.getInputStream(), RTStrmDump.OUTSTRM);
		// error stream (type 2)
		RTStrmDump es = new RTStrmDump(p.getErrorStream(), RTStrmDump.ERRSTRM);
		// The same filter strings go to both the stdout and stderr readers.
		if ( args != null && args.length > 0) {
			is.addFilter(args);
			es.addFilter(args);
		}
		// initialize and start threads to empty the streams
		is.start();
		es.start();
		// wait for the child to terminate
		p.waitFor();
		inpStrFilters = is.getFiltered();
		inpStrOutputs = is.getOutputs();
		inpStrErrors = is.getErrors();
		errStrFilters = es.getFiltered();
		errStrOutputs = es.getOutputs();
		errStrErrors = es.getErrors();
	}

	/**
	 * Execute command
	 * @param cmd
	 * @param envp
	 * @param dir
	 * @param args
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void exec(String[] cmd, String[] envp, File dir, String... args) throws IOException, InterruptedException {
		if ( cmd == null || cmd.length == 0) {
			throw new IllegalArgumentException("Command required");
		}
		Process p = Runtime.getRuntime().exec(cmd, envp, dir);
		// input stream (type 1)
		RTStrmDump is = new RTStrmDump(p.getInputStream(), RTStrmDump.OUTSTRM);
		// error stream (type 2)
		RTStrmDump es = new RTStrmDump(p.getErrorStream(), RTStrmDump.ERRSTRM);
		if ( args != null && args.length > 0) {
			is.addFilter(args);
			es.addFilter(args);
		}
		// initialize and start threads to empty the streams
		is.start();
		es.start();
		// wait for the child to terminate
		p.waitFor();
		inpStrFilters = is.getFiltered();
		inpStrOutputs = is.getOutputs();
		inpStrErrors = is.getErrors();
		errStrFilters = es.getFiltered();
		errStrOutputs = es.getOutputs();
		errStrErrors = es.getErrors();
	}
	
	/**
	 * Restart service
	 * @param cmd
	 * @param envp
	 * @param dir
	 * @param args
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void execRestart(String cmd, String[] envp, File dir,
			String... args) throws IOException, InterruptedException {
		if ( cmd == null || cmd.length() == 0) {
			throw new IllegalArgumentException("Command required");
		}
		// run the init script directly so the name is not interpreted by a shell
		String[] cmdStr = { SCPTDIR+cmd, "restart" };
		//make a call
		exec(cmdStr, envp, dir, args);
	}
	
	/**
	 * Append an iptables rule accepting or rejecting the given port
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void ipTables(String protocol, String port, boolean accept) throws IOException, InterruptedException {
		
		// arguments are passed separately so they are not interpreted by a shell
		String[] iptbl;
		if ( accept ) {
			// -A appends, so calling twice with the same arguments adds two rules. tcp, 8080, true
			// gives "/sbin/iptables -A INPUT -p tcp --dport 8080 -j ACCEPT".
			iptbl = new String[] { SBIN+"iptables", "-A", "INPUT", "-p", protocol, "--dport", port, "-j", "ACCEPT" };
		} else {
			iptbl = new String[] { SBIN+"iptables", "-A", "INPUT", "-p", protocol, "--dport", port, "-j", "REJECT" };
		}
		exec(iptbl,null, null,(String[]) null);
	}
	
	/**
	 * Save the iptables rules
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void ipSave() throws IOException, InterruptedException {
		String[] ipsav = new String[1];
		// The '>' redirection needs a shell, which is why this goes through shexec instead of
		// exec.
		ipsav[0] = SBIN+"iptables-save > "+ETC+"sysconfig"+File.separator+"iptables";
		shexec(ipsav,null, null,(String[]) null);
	}

	/**
	 * return all outputs
	 * @return
	 */
	public List<String> getAllResults() {
		// Order: stdout outputs, stdout errors, stderr outputs, stderr errors. Null or empty lists
		// are skipped.
		List<String> tmp = new ArrayList<String>();
		if ( inpStrOutputs != null && !inpStrOutputs.isEmpty() ) {
			tmp.addAll(inpStrOutputs);
		}
		if ( inpStrErrors != null && !inpStrErrors.isEmpty() ) {
			tmp.addAll(inpStrErrors);
		}
		if ( errStrOutputs != null && !errStrOutputs.isEmpty() ) {
			tmp.addAll(errStrOutputs);
		}
		if ( errStrErrors != null && !errStrErrors.isEmpty() ) {
			tmp.addAll(errStrErrors);
		}
		return tmp;
	}
	
	/**
	 * return all filtered
	 * @return
	 */
	public List<String> getAllFiltered() {
		List<String> tmp = new ArrayList<String>();
		if ( inpStrFilters != null && !inpStrFilters.isEmpty()) {
			tmp.addAll(inpStrFilters);
		}
		if ( errStrFilters != null && !errStrFilters.isEmpty()) {
			tmp.addAll(errStrFilters);
		}
		return tmp;
	}
}
