package com.cyletra.ale.nbapi.launch;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class WebService {
	private static void parseArgs(String args[]) {
		Option helpOpt = new Option("help", "print this message");
		Option propertyFileOpt;
		OptionBuilder.withArgName("property file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("use given property file");
		propertyFileOpt = OptionBuilder.create("property");

		Options options = new Options();

		options.addOption(helpOpt);
		options.addOption(propertyFileOpt);

		CommandLineParser parser = new BasicParser();
		CommandLine line;
		try {
			// parse the command line arguments
			line = parser.parse(options, args);
			if (line.hasOption("help")) {
				// print usage
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp(" ", options);
				System.exit(-1);
			}
			// Loaded keys overwrite existing system properties, which is how a property file sets
			// webapp.port for main.
			if (line.hasOption("property")) {
				Properties props = new Properties();
				FileInputStream fis = new FileInputStream(line.getOptionValue("property"));
				props.load(fis);
				fis.close();
				
				Set<String> propSet = props.stringPropertyNames();
				for ( String propKey : propSet ) {
					System.setProperty(propKey, props.getProperty(propKey));
				}
			}
		} catch (ParseException exp) {
			System.err.println("Parsing failed. \u00a0Reason: "
					+ exp.getMessage());
			// Parse errors and unreadable property files end the process with status -1 before any
			// server is created.
			System.exit(-1);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	public static void main(String[] args) throws Exception {
		parseArgs(args);
		String webPort = System.getProperty("webapp.port", "8080");

		Tomcat tomcat = new Tomcat();
		// A non-numeric webapp.port makes Integer.valueOf throw NumberFormatException, which
		// propagates out of main.
		tomcat.setPort(Integer.valueOf(webPort));
		// Tomcat 9 adds its HTTP connector only when asked for it.
		tomcat.getConnector();
		XmlWebApplicationContext appContext = new XmlWebApplicationContext();
		// The two classpath XML files, separated by a space, are merged into one Spring context
		// that backs the servlet.
		appContext.setConfigLocation("classpath:spring/application-context.xml classpath:spring/restapi-servlet.xml");
		// The context serves path "/" with the temp directory as its document base; it only hosts
		// the servlet added below.
		Context apiCtx = tomcat.addContext("/", System.getProperty( "java.io.tmpdir" ));
	    Wrapper wrap = Tomcat.addServlet(apiCtx, "restapi", new DispatcherServlet(appContext));
	    // Load-on-startup 1 makes Tomcat create the servlet, and so refresh the Spring context,
	    // during start rather than on the first request.
	    wrap.setLoadOnStartup(1);
	    wrap.addMapping("/api/*");
	    tomcat.start();
	    // await blocks the main thread until the server receives its shutdown command, keeping the
	    // JVM alive.
	    tomcat.getServer().await();
	}
}
