/*
 * Drains a process stream on its own thread, logging each non-empty line and sorting it into lists
 * that the caller reads afterwards. The type picks the debug-log prefix, the capture mode picks
 * whether a line goes to outputs, errors or both, and the filter set picks which lines are also
 * copied into filtered. Only run fills the lists, so a caller should start the thread and join it
 * before reading them.
 */
package com.cyletra.ale.nbapi.launch;

import com.cyletra.ale.nbapi.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTStrmDump extends Thread {

	private static Logger LOG = LoggerFactory.getLogger(RTStrmDump.class);

	/**
	 * Capture modes: CAPOUT keeps lines in outputs, CAPERR keeps them in errors, and CAPALL or any
	 * other value keeps them in both.
	 */
	public final static int 		CAPALL 		= 0;
	public final static int 		CAPOUT 		= 1;
	public final static int 		CAPERR 		= 2;

	/**
	 * Stream types are used only to pick the log prefix in run; NONE or an unknown value logs
	 * nothing.
	 */
	public final static int 		NONE 		= 0;
	public final static int 		OUTSTRM 	= 1;
	public final static int 		ERRSTRM 	= 2;

	public final static String      OUTTYPE 	= "OUT";
	public final static String      ERRTYPE 	= "ERR";

	private InputStream	is;
	private int			type 			= NONE;
	private int			capture 		= CAPALL;
	private Set<String> strSet;

	private List<String> filtered 		= null;
	private List<String> outputs 		= null;
	private List<String> errors 		= null;

	/**
	 * With no type given, the stream is treated as stderr, lines are captured to both lists, and
	 * no filters are set.
	 */
	RTStrmDump(InputStream is){
		this.is 		= is;
		this.type 		= ERRSTRM;
		this.capture 	= CAPALL;
		this.strSet 	= new HashSet<String>();
		this.outputs 	= new ArrayList<String>();
		this.errors  	= new ArrayList<String>();
		this.filtered   = new ArrayList<String>();
	}

	RTStrmDump(InputStream is, int type) {
		this.is 		= is;
		this.type   	= type;
		this.capture 	= CAPALL;
		this.strSet 	= new HashSet<String>();
		this.outputs 	= new ArrayList<String>();
		this.errors  	= new ArrayList<String>();
		this.filtered   = new ArrayList<String>();
	}
	
	RTStrmDump(InputStream is, int type, int capture) {
		this.is 		= is;
		this.type 		= type;
		this.capture	= capture;
		this.strSet 	= new HashSet<String>();
		this.outputs 	= new ArrayList<String>();
		this.errors  	= new ArrayList<String>();
		this.filtered   = new ArrayList<String>();
	}

	RTStrmDump(InputStream is, int type, int capture, String... args) {
		this.is 		= is;
		this.type 		= type;
		this.capture	= capture;
		this.strSet 	= new HashSet<String>();
		this.outputs 	= new ArrayList<String>();
		this.errors  	= new ArrayList<String>();
		this.filtered   = new ArrayList<String>();
		if (args != null && args.length > 0) {
			for (String arg : args) {
				this.strSet.add(arg);
			}
		}
	}

	/**
	 * Replaces the whole filter set rather than adding to it, so calling it with no arguments
	 * stops all filtering.
	 */
	public void addFilter(String... args) {
		this.strSet = new HashSet<String>();
		if (args != null && args.length > 0) {
			for (String arg : args) {
				this.strSet.add(arg);
			}
		}
	}
	
	/**
	 * Returns the same list that run appends to, not a snapshot.
	 */
	public List<String> getFiltered() {
		return filtered;
	}

	public List<String> getOutputs() {
		return outputs;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void run(){
		BufferedReader br=null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String s=null;
			while((s=br.readLine())!=null){
				if(s!=null && s.length()!=0){
					s 	= Utils.replace(s, "\n", "");

					// An exact match is added once; otherwise the line is added once for each
					// filter string it contains, so with filters {"ERROR","fail"} the line "ERROR:
					// fail" lands in filtered twice.
					if (strSet.contains(s)){
						filtered.add(s);
					} else {
						for (String str : strSet) {
							if (s.indexOf(str) != -1) {
								filtered.add(s);
							}
						}
					}
					
					switch(type) {
						case OUTSTRM:
							LOG.debug(OUTTYPE + ">" + s);
							break;
						case ERRSTRM:
							LOG.debug(ERRTYPE + ">" + s);
							break;
						default:
							break;
					}
					switch(capture) {
						case CAPOUT:
							outputs.add(s);
							break;
						case CAPERR:
							errors.add(s);
							break;
						default:
							outputs.add(s);
							errors.add(s);
							break;
					}
					Thread.yield();
				}
			}
		} catch (Throwable t) {
			// Any read failure ends the loop, and lines captured before it stay in the lists.
			LOG.error("Got Exception. Message:" + t.getMessage(), t);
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
