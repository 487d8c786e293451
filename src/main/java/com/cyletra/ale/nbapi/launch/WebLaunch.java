/*
 * Prepares and drives a standalone Tomcat installation from the command line. main hands the
 * arguments to parseArgs, which can load a property file into system properties and then start
 * and/or stop the server. Starting resolves the installation root through setCatalinaBase and
 * rebuilds conf/server.xml and conf/context.xml from templates under conf/backup, swapping
 * placeholder tokens for ports and directories. It then runs Tomcat's Bootstrap on a separate
 * thread. Both start and stop set catalina.base first and then pause for WAIT_TIME.
 */
package com.cyletra.ale.nbapi.launch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Bootstrap;
import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class WebLaunch {
	/**
	 * Defaults for the HTTP connector and shutdown ports, used when the webapp.port or
	 * tomcatshut.port system properties are unset.
	 */
	private static final int DEF_CONN_PORT = 9090;
	private static final int DEF_SHUT_PORT = 9005;
	private static final String BACKUP = "backup";
	private static final String CONF = "conf";
	private static final String SERVER_XML = "server.xml";
	private static final String CONTEXT_XML = "context.xml";
	private static final String STOP = "stop";
	private static final String START = "start";
	private static final String PROPERTY = "property";
	private static final String HELP = "help";
	private static final String LOGS = "logs";
	private static final String WORK = "work";
	private static final String USER_DIR = "user.dir";
	/**
	 * TOMCAT_HOME is read first as an environment variable and then as a system property;
	 * TOMCAT_DIR is appended to whichever root wins.
	 */
	private static final String TOMCAT_HOME = "TOMCAT_HOME";
	private static final String TOMCATSHUT_PORT = "tomcatshut.port";
	private static final String TOMCAT_DIR = "apachetomcat";
	/**
	 * The five placeholder names below are literal tokens searched for in the template files and
	 * replaced with the configured values.
	 */
	private static final String TOMCAT_SHUTPORT = "TOMCAT_SHUTPORT";
	private static final String CONNECTOR_PORT = "CONNECTOR_PORT";
	private static final String LOGDIR = "LOGDIR";
	private static final String WORKDIR = "WORKDIR";
	private static final String WEBROOTDIR = "WEBROOTDIR";
	private static final String WEBUI_PREFIX = "WEBUI_PREFIX";
	private static final String WEBAPP_PORT = "webapp.port";
	private static final String WEBAPP_DIR = "webapp.dir";
	private static final String WEBAPP = "webapp";
	private static final String MAIN = "main";
	private static final String SRC = "src";
	private static final String RW = "rw";
	private static final String US_ASCII = "US-ASCII";
	/**
	 * Template locations under conf/backup; the files at SERVER_REL_PATH and CONTEXT_REL_PATH are
	 * rebuilt from them on every start.
	 */
	private static final String SERVER_BACKUP_PATH = CONF + File.separator + BACKUP + File.separator + SERVER_XML;
	private static final String CONTEXT_BACKUP_PATH =  CONF + File.separator + BACKUP + File.separator + CONTEXT_XML;
	private static final String SERVER_REL_PATH = CONF + File.separator + SERVER_XML;
	private static final String CONTEXT_REL_PATH =  CONF + File.separator + CONTEXT_XML;
	/**
	 * Pause in milliseconds (30 seconds) after issuing start or stop.
	 */
	private static final long WAIT_TIME = 30000;
	private static final int SUCCESS = 0;
	private static final int FAILURE = -1;

	private void init(String tomcatHome, String shutdownPort,
			String connectorPort, String webRoot, String logDir, String workDir) throws IOException {
		File serverSrc = new File( tomcatHome + File.separator + SERVER_BACKUP_PATH);
		File serverDest = new File( tomcatHome + File.separator + SERVER_REL_PATH);
		File contextSrc = new File(tomcatHome  + File.separator + CONTEXT_BACKUP_PATH);
		File contextDest = new File(tomcatHome + File.separator  + CONTEXT_REL_PATH);

		// Deleting first matters because RandomAccessFile in "rw" mode does not truncate an
		// existing file, so a shorter result written over an old file would keep its trailing
		// bytes. The delete result is ignored, so a missing file is fine.
		serverDest.delete();
		contextDest.delete();
		
		// Both files get the same substitutions; a token absent from a template simply matches
		// nothing.
		updateServerConf(serverSrc, serverDest, tomcatHome, shutdownPort,
				connectorPort, webRoot, logDir, workDir);
		updateServerConf(contextSrc, contextDest, tomcatHome, shutdownPort,
				connectorPort, webRoot, logDir, workDir);
	}

	private String setCatalinaBase() {
		String tomcatHome = System.getenv(TOMCAT_HOME);
		String userDir = System.getProperty(USER_DIR);

		// Falls back from environment variable to system property to the working directory; an
		// empty string counts as unset at each step.
		if (tomcatHome == null || tomcatHome.length() == 0) {
			tomcatHome = System.getProperty(TOMCAT_HOME);
		}
		if (tomcatHome == null || tomcatHome.length() == 0) {
			// assume current dir is root
			tomcatHome = userDir;
		}
		// With user.dir /opt/app and no TOMCAT_HOME, for example, the root becomes
		// /opt/app/apachetomcat.
		tomcatHome = new File(tomcatHome + File.separator + TOMCAT_DIR).getAbsolutePath();

		// catalina.base must be set before Bootstrap runs, for start and stop alike, so Tomcat
		// reads the conf, logs and work directories under this root.
		System.setProperty("catalina.base", tomcatHome);
		return tomcatHome;
	}

	public int startTomcat() throws IOException {
		String tomcatHome = setCatalinaBase();

		// WEBUI_PREFIX from the environment wins over the webapp.dir property, whose default is
		// the relative path src/main/webapp/, resolved against the working directory when made
		// absolute below.
		String webRoot = System.getenv(WEBUI_PREFIX);
		if (webRoot == null || webRoot.length() == 0) {
			webRoot = System.getProperty(WEBAPP_DIR, SRC + File.separator + MAIN + File.separator + WEBAPP + File.separator);
		}
		
		// Ports stay strings because they are only pasted into the XML; nothing here checks that
		// they are numeric.
		String shutdownPort = System.getProperty(TOMCATSHUT_PORT, String.valueOf(DEF_SHUT_PORT));
		String connectorPort = System.getProperty(WEBAPP_PORT, String.valueOf(DEF_CONN_PORT));
		String logDir = new File( tomcatHome + File.separator + LOGS).getAbsolutePath();
		String workDir = new File(tomcatHome + File.separator + WORK).getAbsolutePath();
		
		// The config must be rewritten before Bootstrap starts because Tomcat reads server.xml at
		// startup. A missing template makes FileInputStream throw, and the IOException leaves this
		// method before any launch.
		init(tomcatHome, shutdownPort,
				connectorPort, new File(webRoot).getAbsolutePath(), logDir, workDir);

		// launch tomcat
		try {
			// Bootstrap.main runs on its own thread so this method can return after the wait.
			// Exceptions thrown inside that thread do not reach the catch below, so SUCCESS only
			// reports that the thread started and the wait finished.
			Thread thread = new Thread(new Runnable() {
				@Override public void run() {
					Bootstrap.main(new String[] {START});
				}});
			thread.start();
			// give tomcat time to start
			Thread.sleep(WAIT_TIME);
			return SUCCESS;
		} catch ( Throwable t ) {
			System.err.println("Error starting tomcat. Message:" + t.getMessage());
			return FAILURE;
		}
	}

	public int stopTomcat() throws InterruptedException {
		setCatalinaBase();
		// Stop uses the catalina.base set just above to locate server.xml and the shutdown port in
		// it.
		Bootstrap.main(new String[] {STOP});
        Thread.sleep(WAIT_TIME);
		return SUCCESS;
	}

	private void updateServerConf(File srcFile, File destFile,
			String tomcatHome, String shutdownPort, String connectorPort,
			String webRoot, String logDir, String workDir) throws IOException {
		FileInputStream src = new FileInputStream(srcFile.getAbsolutePath());
		RandomAccessFile dest = new RandomAccessFile(destFile.getAbsolutePath(), RW);
		try {
			FileChannel fc = src.getChannel();
			// The whole template is memory-mapped and decoded as US-ASCII. A decoder from
			// newDecoder reports bad input by default, so a non-ASCII byte raises a
			// CharacterCodingException instead of being replaced.
			MappedByteBuffer buf = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			CharBuffer cbuf = Charset.forName(US_ASCII).newDecoder().decode(buf);
			Pattern p = Pattern.compile(TOMCAT_SHUTPORT);
			// quoteReplacement keeps backslashes in Windows paths or dollar signs from being read
			// as group references, so C:\tomcat\logs is inserted unchanged.
			String updated = p.matcher(cbuf).replaceAll(Matcher.quoteReplacement(shutdownPort));
			p = Pattern.compile(CONNECTOR_PORT);
			updated = p.matcher(updated).replaceAll(Matcher.quoteReplacement(connectorPort));
			p = Pattern.compile(WEBROOTDIR);
			updated = p.matcher(updated).replaceAll(Matcher.quoteReplacement(webRoot));
			p = Pattern.compile(LOGDIR);
			updated = p.matcher(updated).replaceAll(Matcher.quoteReplacement(logDir));
			p = Pattern.compile(WORKDIR);
			updated = p.matcher(updated).replaceAll(Matcher.quoteReplacement(workDir));
			// writeBytes writes only the low eight bits of each char, which matches the ASCII-only
			// text decoded above.
			dest.writeBytes(updated);
		} finally {
			src.close();
			dest.close();
		}

	}

	private static void parseArgs(String args[]) throws InterruptedException {
		Option helpOpt = new Option(HELP, "print this message");
		Option propertyFileOpt;
		OptionBuilder.withArgName("property file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("use given property file");
		propertyFileOpt = OptionBuilder.create(PROPERTY);
		Option startOpt = new Option(START, "Starts Tomcat");
		Option stopOpt = new Option(STOP, "Stops Tomcat");

		Options options = new Options();

		options.addOption(helpOpt);
		options.addOption(propertyFileOpt);
		options.addOption(startOpt);
		options.addOption(stopOpt);

		CommandLineParser parser = new BasicParser();
		CommandLine line;
		try {
			// parse the command line arguments
			line = parser.parse(options, args);
			if (line.hasOption(HELP)) {
				// print usage
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp(" ", options);
				System.exit(-1);
			}
			// Every key in the file becomes a system property before start or stop runs, so it can
			// set webapp.port, tomcatshut.port, webapp.dir or TOMCAT_HOME. The environment
			// variables TOMCAT_HOME and WEBUI_PREFIX still take precedence.
			if (line.hasOption(PROPERTY)) {
				Properties props = new Properties();
				FileInputStream fis = new FileInputStream(line.getOptionValue(PROPERTY));
				props.load(fis);
				
				Set<String> propSet = props.stringPropertyNames();
				for ( String propKey : propSet ) {
					System.setProperty(propKey, props.getProperty(propKey));
				}
				fis.close();
			}
			// start and stop are checked independently, so passing both starts and then stops the
			// server; each uses a fresh WebLaunch, which holds no state.
			if (line.hasOption(START)) {
				int status = new WebLaunch().startTomcat();
				if ( status == SUCCESS ) {
					System.err.println("Tomcat started");
				}
			}
			if (line.hasOption(STOP)) {
				int status =  new WebLaunch().stopTomcat();
				if ( status == SUCCESS ) {
					System.err.println("Tomcat stopped");
				}
			}
		} catch (Exception e) {
			// Any parse, file or launch failure is printed here and main returns normally.
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Throwable {
		parseArgs(args);
	}
}
