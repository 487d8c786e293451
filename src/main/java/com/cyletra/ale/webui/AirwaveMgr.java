/*
 * Runs an AirWave site fetch for each configured AirWave server and keeps each server's outcome in
 * the static awFetchResult map. init walks LocationServerConfig.getAirwaveSet() and, for each
 * server, creates an AirwaveSiteFetcher and runs ping, autoSiteFetch and serialize in that order,
 * stopping at the first step that returns false. Each step writes the fetcher's one FetchResult
 * back into the map, so the entry reflects the last step reached. The fetch and serialize steps
 * run Python in PYTHON_SRC_DIR through execHelper, which drains both output streams until the
 * process exits. done adds the server to the config and saves it, and delete removes it from both
 * map and config set.
 */
package com.cyletra.ale.webui;

import com.cyletra.ale.nbapi.bootstrap.LocationServerConfig;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirwaveMgr {

    private static final String PYTHON = "python";
    /**
     * This is read once from the environment at class load. It serves as the working directory of
     * every Python run and as the destination of moveFiles. AW_FETCH_SCRIPT appends a file name
     * with no separator, so the value needs a trailing one.
     */
    private static final String PYTHON_SRC_DIR = System.getenv("PYTHON_SRC_DIR");
    private static final String AW_FETCH_SCRIPT = PYTHON_SRC_DIR
            + "airwaveFetch.py";

    /**
     * The map is static, so every AirwaveMgr and fetcher shares it. It is keyed by the Airwave
     * config object itself, so lookups depend on that type's equals and hashCode, and it is a
     * plain HashMap.
     */
    static Map<LocationServerConfig.Airwave, FetchResult> awFetchResult = Maps.newHashMap();
    final static Logger LOG = LoggerFactory
            .getLogger(AirwaveMgr.class);
    
    /**
     * The else-if chain runs a step only if the one before returned true; for example, a failed
     * ping skips both Python runs. The final put repeats what the last step already stored.
     */
    public void init(){
        Set<LocationServerConfig.Airwave> airwaves = LocationServerConfig.getAirwaveSet();
        for(LocationServerConfig.Airwave aw : airwaves){
            AirwaveSiteFetcher awf = new AirwaveSiteFetcher(aw);
            if (!awf.ping()) {
                LOG.error("Ping failed for " + aw.host);
            }else if (!awf.autoSiteFetch()) {
                LOG.error("Sitefetch failed for " + aw.host);
            }else if (!awf.serialize()) {
                LOG.error("Sitefetch serialize failed for " + aw.host);
            }
            awFetchResult.put(aw, awf.fetchStatus);
        }
    }

    /**
     * Runs the site fetch steps for one AirWave server and records the results.
     */
    public class AirwaveSiteFetcher implements Context{
        /**
         * One result object is reused by every step. A later step overwrites output and error,
         * while status keeps a -1 or exit code until execHelper sets a new one.
         */
        FetchResult fetchStatus = new FetchResult();
        /**
         * Starts at SITE_FETCH. autoSiteFetch moves it to SERIALIZE and serialize moves it to
         * DONE, each only on success, and setState lets a Context caller change it.
         */
        State myState;
        LocationServerConfig.Airwave aw;
        public AirwaveSiteFetcher(LocationServerConfig.Airwave aw){
            this.aw = aw;
            myState = States.SITE_FETCH;
        }
        
        private boolean autoSiteFetch() {
            boolean result = false;

            try {
                // The server's host and credentials go to fetch() as arguments, not as code.
                String[] cmd = {PYTHON, "-c",
                        "import sys; from airwaveFetch import *; fetch(*sys.argv[1:])",
                        aw.host, aw.username, aw.password};
                // With python -c, sys.argv[0] is "-c", so sys.argv[1:] hands fetch exactly host,
                // username and password. A non-zero exit code does not throw, so moveFiles runs
                // and the step still returns true; only fetchStatus.status shows the code.
                execHelper(cmd);
                moveFiles();
                result = true;
                myState = States.SERIALIZE;
            } catch (IOException | InterruptedException e) {
                fetchStatus.status = -1;
                fetchStatus.error = e.getMessage();
                LOG.error(e.getMessage(), e);
            }
            awFetchResult.put(aw, fetchStatus);
            return result;
        }

        /**
         * Assigns rootDir in the -c script and then calls serialize() with no arguments, so
         * nothing in the command identifies which server was fetched.
         */
        private boolean serialize() {
            boolean result = false;

            try {
                String[] cmd = {PYTHON, "-c",
		                "from airwaveFetch import *; rootDir=\"/scratch/airwaveFetch/\";serialize()"};
                execHelper(cmd);
                result = true;
                myState = States.DONE;
            } catch (IOException | InterruptedException e) {
                fetchStatus.status = -1;
                fetchStatus.error = e.getMessage();
                LOG.error(e.getMessage(), e);
            }
            awFetchResult.put(aw, fetchStatus);
            return result;
        }

        /**
         * Moves files from the JVM's current directory into PYTHON_SRC_DIR. A file moves if its
         * name has no whitespace and ends in .jpg in any case, or if it starts with site, bldg,
         * campus or floor in lower case, then has at least one word character and ends in .xml in
         * any case. For example, floor12.XML matches, but floor.xml, floor-1.xml and Site1.xml do
         * not.
         */
        private void moveFiles() {
            File currentDir = new File(".");
            File srcDir = new File(PYTHON_SRC_DIR);

            final Pattern jpgPattern = Pattern.compile("([^\\s]+(\\.(?i)(jpg))$)");
            final Pattern siteXmlPattern = Pattern.compile("((site|bldg|campus|floor)\\w+(\\.(?i)(xml))$)");

            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.matches(siteXmlPattern.pattern()) || name.matches(jpgPattern.pattern());
                }
            };
            for (File f : currentDir.listFiles(filter)) {
                f.renameTo(new File(srcDir, f.getName()));
            }

        }

        /**
         * Output is collected while the script runs, so it cannot block on a full pipe. Each pass
         * reads up to 1024 chars from each stream that reports ready.
         */
        private void execHelper(String[] cmd) throws IOException, InterruptedException {
            // Start script
            StringBuffer output = new StringBuffer();
            StringBuffer error = new StringBuffer();

            // The null environment means the child inherits this process's environment, and
            // PYTHON_SRC_DIR is its working directory. python -c puts the working directory on
            // sys.path, which is where the import of airwaveFetch resolves.
            Process process = Runtime.getRuntime().exec(cmd, null, new File(PYTHON_SRC_DIR));
            Reader stdout = new InputStreamReader(process.getInputStream());
            Reader stderr = new InputStreamReader(process.getErrorStream());

            // Read the output until the script completes
            char[] buffer = new char[1024];
            boolean done = false;
            boolean stdoutclosed = false;
            boolean stderrclosed = false;
            while (!done) {
                boolean readSomething = false;

                // ready() guards each read so the loop never blocks on one stream while the other
                // pipe fills up.
                if (!stdoutclosed && stdout.ready()) {
                    readSomething = true;
                    int read = stdout.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        // End of file, stream is closed
                        readSomething = true;
                        stdoutclosed = true;
                    } else if (read > 0) {
                        readSomething = true;
                        output.append(buffer, 0, read);
                    }
                }

                if (!stderrclosed && stderr.ready()) {
                    int read = stderr.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        readSomething = true;
                        stderrclosed = true;
                    } else if (read > 0) {
                        readSomething = true;
                        error.append(buffer, 0, read);
                    }
                }

                // A pass that reads nothing ends the loop once exitValue succeeds and no output
                // written before the exit is left; otherwise it sleeps 100 ms and retries. An
                // interrupt during the sleep kills the process and is raised as IOException.
                if (!readSomething) {
                    try {
                        // exitValue throws IllegalThreadStateException while the script runs. Once
                        // it returns, its code becomes the status; for example, a script exiting
                        // with 2 leaves status 2, yet the calling step still returns true.
                        fetchStatus.status = process.exitValue();
                        done = !stdout.ready() && !stderr.ready();
                    } catch (IllegalThreadStateException itx) {
                        // cool down, process is not done yet...
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ix) {
                            process.destroy();
                            throw new IOException("Interrupted - processes killed");
                        }
                    }
                }
            }
            stdout.close();
            stderr.close();

            // The text collected here replaces the previous step's output and error rather than
            // adding to them.
            fetchStatus.output = output.toString();
            fetchStatus.error = error.toString();
        }

        /**
         * These Context methods let a caller drive the same steps by state: doAutositeFetch and
         * doSerialize delegate to the private steps, and state and setState expose myState.
         */
        @Override
        public boolean doAutositeFetch() {
            return autoSiteFetch();
        }

        @Override
        public boolean doSerialize() {
            return serialize();
        }

        @Override
        public State state() {
            return myState;
        }

        @Override
        public void setState(State state) {
            myState = state;
        }

        /**
         * Waits up to 5000 ms. An unresolvable or unreachable host, or an I/O error, sets status -1
         * with an error text.
         */
        @Override
        public boolean ping() {
            boolean result = false;

            try{
                InetAddress inet = InetAddress.getByName(aw.host);
                // A false result without an exception means no reply arrived within the timeout.
                // Only a successful reply resets the state to SITE_FETCH.
                result = inet.isReachable(5000);
                if(result){
                    myState = States.SITE_FETCH;
                } else {
                    fetchStatus.error = "Host is not reachable";
                    fetchStatus.status = -1;
                }
            } catch (IOException e) {
                fetchStatus.error = e.getMessage();
                fetchStatus.status = -1;
                LOG.error("Ping failed for " + aw.host, e);
            }
            awFetchResult.put(aw, fetchStatus);
            return result;
        }

        @Override
        public boolean done() {
            // Stores the current result, adds the server to the config's AirWave set and writes
            // the whole config, returning whether that save succeeded. The add changes nothing if
            // Airwave's equality already matches an entry.
            awFetchResult.put(aw, fetchStatus);
            LocationServerConfig.getAirwaveSet().add(aw);
            return LocationServerConfig.serializeLocationConf();
        }
        
        /**
         * Matches by host only. If several keys share a host, only the last one found in iteration
         * order is removed. The host also leaves the saved config's set, so the next save drops it.
         */
        public boolean delete(String host) {
            LocationServerConfig.Airwave node2Delete = null;
            for(LocationServerConfig.Airwave airwave : awFetchResult.keySet()){
                if (airwave.host.equals(host)){
                    node2Delete = airwave;
                }
            }
            if(node2Delete!=null){
                awFetchResult.remove(node2Delete);
                LocationServerConfig.getAirwaveSet().remove(node2Delete);
                return true;
            }else return false;
        }
        
        public FetchResult getAwFetchResult(LocationServerConfig.Airwave aw) {
            return awFetchResult.get(aw);
        }
        
        /**
         * Returns the map's live key view, so removing a key through it also removes that entry
         * from awFetchResult.
         */
        public Set<LocationServerConfig.Airwave> getAwFetchResults() {
            return awFetchResult.keySet();
        }
    }

    /**
     * Holds one fetcher's latest step: output and error carry the last script's text or an
     * exception message, and status is 0 until a step sets -1 or an exit code. reset clears those
     * three fields but leaves state. As a non-static inner class, it is created through an
     * AirwaveMgr instance, as the fetcher's field initializer does.
     */
    public class FetchResult {

        protected String output;
        String error;
        int status;
        int state;

        public String getError() {
            return error;
        }

        public int getStatus() {
            return status;
        }

        void reset() {
            output = "";
            error = "";
            status = 0;
        }

        /**
         * Joins the fields with no separators; for example, output ok, an empty error and status 0
         * print as "output okerror status 0".
         */
        public String toString() {
            return "output " + output + "error " + error + "status " + status;
        }
    }

    /**
     * Runs the fetch and serialize steps directly for one hard-coded server, skipping ping and the
     * config, then prints the resulting FetchResult. The new AirwaveMgr().new form is needed
     * because the fetcher is an inner class.
     */
    public static void main(String[] args) {
        try {
            LocationServerConfig.Airwave aw = new LocationServerConfig.Airwave();
            aw.host = "10.4.141.170";
            aw.username = "admin";
            aw.password = "admin";
            AirwaveSiteFetcher awf = new AirwaveMgr().new AirwaveSiteFetcher(aw);
            if(awf.autoSiteFetch()){
                if(!awf.serialize()){
                    LOG.error("Sitefetch serialize failed for " + aw.host);
                }
            } else {
                LOG.error("Sitefetch failed for " + aw.host);
            }
            System.out.println(awf.fetchStatus);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    }
