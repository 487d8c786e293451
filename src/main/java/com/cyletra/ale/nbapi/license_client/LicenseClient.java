/*
 * Keeps the license state reported by a local license server. start() launches a daemon thread
 * that subscribes on a ZeroMQ SUB socket and decodes each message by a character shift and then
 * Base64. It reads a numeric status code and a timestamp from the message and passes the code
 * through setLicenseStatusStr into setLicenseStatus. The static status and the volatile blocked
 * flag are shared with other threads through getLicenseStatus and isFeedBlocked. A poll that times
 * out with no message sets the blocked status. When bypass is enabled, no receiver thread is
 * started.
 */
package com.cyletra.ale.nbapi.license_client;

import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.util.MsgUtil;
import com.cyletra.ale.nbapi.feed.util.ZmqContext;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.tomcat.util.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZMQ;

/*
 * Receives heartbeat messages from the local license server over a zmq SUB
 * socket and keeps the shared license status. When no heartbeat arrives within
 * the poll time, the license is treated as blocked.
 */
public class LicenseClient {

    final static Logger LOG = LoggerFactory.getLogger(LicenseClient.class);
    private String host;
    private int port;
    /**
     * Starts as hb_Dhak. setLicenseStatus ignores hb_Dhak, so the value can change from it but
     * never back to it. Reads and writes go through the class-level lock of the synchronized
     * accessors.
     */
    private static MsgUtil.LicenseHeartbeatMessage MainLicenseStatus_shared = MsgUtil.LicenseHeartbeatMessage.hb_Dhak;
    /**
     * Volatile because isFeedBlocked() reads it without the lock while the receiver thread writes
     * it. Only four status codes change it; any other code leaves its previous value.
     */
    private static volatile boolean isFeedBlocked = false ;   //default is unblocked
    /**
     * Set once in the static initializer and read by start() to decide whether to launch the
     * receiver thread.
     */
    private static boolean licensingBypass = false;
    private static Counter totalLicMsgCount;


    static {
        try {
            // The environment variable is checked first. The system property is consulted only
            // when the variable is absent or not "true" (case-insensitive). For example, env
            // "TRUE" enables bypass, and env "false" with property "true" also enables it.
            String env_param = System.getenv("ALE_LICENSING_BYPASS");
            if ((env_param != null) && (env_param.equalsIgnoreCase("true"))) {
                licensingBypass = true;
            } else {
                env_param = System.getProperty("ale.licensing.bypass");
                if ((env_param != null) && (env_param.equalsIgnoreCase("true"))) {
                    licensingBypass = true;
                }
            }
        } catch (Exception e) {
            LOG.error("Caught exception:", e);
        }
        
        // Runs during class initialization, so CENbMessageService.metricsRegistry must already be
        // non-null when this class loads. Otherwise class initialization fails.
        totalLicMsgCount = CENbMessageService.metricsRegistry.counter(MetricRegistry.name(LicenseClient.class,
				"Total-IncomingLicenseMsgCount"));
    }

    /**
     * Repeated codes and hb_Dhak return early, so the blocked flag is touched only on a real
     * transition. Codes outside the switch change the stored status but not the flag. For example,
     * after hb_EvalDone sets the flag to true, a following hb_ALSOnline keeps it true.
     */
    public static synchronized void setLicenseStatus(MsgUtil.LicenseHeartbeatMessage code) {
         if (code == MsgUtil.LicenseHeartbeatMessage.hb_Dhak) {
             return ;
         }

         if ( MainLicenseStatus_shared == code )
         {
             return ;
         }
        
        MainLicenseStatus_shared = code;

        switch(code) {
            case hb_EvalStarted:
            case hb_LimitOk:
                isFeedBlocked = false ;
                break ;

            case hb_LICENSE_BLOCKED:
            case hb_EvalDone:
                isFeedBlocked = true ;
                break ;

            default: break ;
        }
    }
    /**
     * Synchronized on the same class lock as setLicenseStatus, so the receiver thread's latest
     * write is visible to the reader.
     */
    public static synchronized MsgUtil.LicenseHeartbeatMessage getLicenseStatus(){
        return MainLicenseStatus_shared;
    }
    public static boolean isFeedBlocked() {
        return isFeedBlocked;
    }

    /**
     * Each call creates a new daemon thread, so the thread does not keep the JVM alive. The
     * counter is incremented once per started thread, before the receive loop begins.
     */
    public void start() {
        if (licensingBypass == false) {
            Thread t;
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    totalLicMsgCount.inc();
                    receiveMsgs();
                }
            });
            t.setDaemon(true);
            t.setName("License_Client");
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }

    // Shifts every character of the message up by 4
    protected static String unMungeStr(String msg) {
        // Walks indices 0 to length-1 and writes each shifted char into a new array of the same
        // length. An empty string returns an empty string, and a null argument throws
        // NullPointerException at msg.length().
        int newCharIndex = 0;
        int msgLength;

        char[] msgArray;
        char[] newMsgArray;

        msgLength = msg.length();
        msgArray = msg.toCharArray();
        newMsgArray = new char[ msgLength ];

        while (msgLength > 0) {
            msgLength --;
            // The int sum is cast back to char, so values past the top of the char range wrap
            // around. For example, 'a' becomes 'e'.
            newMsgArray[newCharIndex] = (char) (msgArray[newCharIndex] + 4);

            newCharIndex ++;
        }

        return new String(newMsgArray);

    }

    // Maps the numeric status code sent by the license server to a heartbeat status
    public static void setLicenseStatusStr(String licenseStatusStr) {
        // parseInt throws NumberFormatException on non-numeric text, and the exception propagates
        // to the caller. Code 10 leaves the status unchanged. Code 31 maps to hb_LicenseExceeded,
        // which changes the stored status but not the blocked flag. Unknown codes such as 99 are
        // reported to both stderr and the log and change nothing.
        switch (Integer.parseInt(licenseStatusStr)) {
            case 10: break;

            case 11: setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_LimitOk);
                break;

            case 20: setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_ThresholdXNotice);
                break;

            case 21: setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_ThresholdOkNotice);
                break;

            case 31: setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_LicenseExceeded);
                break;

            case 41: setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_EvalStarted);
                break;

            case 51: setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_NewLimitExceeded);
                break;

            case 61: setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_EvalDone);
                break;
                
            case 71: 
               setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_ALSOnline);
                break;

            case 81:
               setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_ALSDieing);
                break;

            case 91: 
                setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_LICENSE_BLOCKED);
                break;
            default :
                System.err.println("ERROR: Invalid heartbeat status code from license_server: " + licenseStatusStr) ;
                LOG.error("ERROR: Invalid heartbeat status code from license_server: " + licenseStatusStr);
                break;
        }
        return;
    }

    // Reverses the character shift, then decodes the Base64 payload
    public static String Decrypt(String strToDecrypt) throws Exception {
        // The shift must be reversed before Base64 decoding. The decoded bytes become a String
        // using the platform default charset.
        String decStr = unMungeStr(strToDecrypt);
        return new String(Base64.decodeBase64(decStr));
    }

    /**
     * Runs forever on the License_Client thread. Each exception raised while handling a message is
     * printed, and the loop goes on to the next poll.
     */
    protected void receiveMsgs() {
        boolean warnedThreshold = false; // whether the threshold warning has been logged
        ZMQ.Socket zmqLicenseSock = null;
        try {
            // Subscribing to an empty prefix makes the SUB socket accept every message published
            // on the endpoint.
            zmqLicenseSock = ZmqContext.getCurrent().socket(ZMQ.SUB);
            zmqLicenseSock.setIdentity("licenseSub".getBytes());
            zmqLicenseSock.subscribe("".getBytes());
            zmqLicenseSock.connect("tcp://127.0.0.1:6996");
            System.out.println("Connected to ALE License Server successfully");
            LOG.info("Connected to ALE License Server successfully");
            // 310000 ms is 310 seconds.
            long pollTime = 310000; // must be longer than the heartbeat interval of the
                                    // license server, otherwise polls time out and the
                                    // license gets blocked
            String topic;
            String decMsg;
            ZMQ.PollItem licenseItem[] = { new ZMQ.PollItem(zmqLicenseSock, ZMQ.Poller.POLLIN) };
            // Starts one millisecond after the epoch, so the first parsed timestamp is not
            // reported as out of sequence.
            Date prevTimestamp = new Date(1);

            // Starts equal to the initial shared status, so the first real status change gets
            // logged.
            MsgUtil.LicenseHeartbeatMessage oldStatus = MsgUtil.LicenseHeartbeatMessage.hb_Dhak;
            while (true) {
                try {
                    // The poll returns the number of ready items. Zero means the timeout elapsed.
                    // A negative result matches neither branch and the loop simply polls again.
                    int rc = ZMQ.poll(licenseItem, pollTime);
                    if (rc == 0) {
                        // no heartbeat within the poll time
                        setLicenseStatus(MsgUtil.LicenseHeartbeatMessage.hb_LICENSE_BLOCKED);
                        LOG.error("\t" + (new Date()).toString() + "\tA zmq connections timed out. License to"
                                + " REST query revoked.\n");
                        // The loop re-polls while the status stays blocked. Only hb_EvalStarted or
                        // hb_LimitOk later clears the flag.
                        continue;
                    } else if (rc > 0) {
                        topic = zmqLicenseSock.recvStr();
                        decMsg = Decrypt(topic);
                        StringTokenizer toks = new StringTokenizer(decMsg);

                        // message: "<status code> <timestamp>"
                        setLicenseStatusStr(toks.nextToken(" "));

                        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

                        // nextToken() reuses the last delimiter, a space. The status is already
                        // applied before this line, so a missing or malformed timestamp still
                        // leaves the new code in effect, and the resulting exception is caught
                        // below.
                        Date newTimeStamp = dateFormat.parse(toks.nextToken());

                        // An out-of-order timestamp is only logged. The message still counts, and
                        // prevTimestamp moves back to it.
                        if (newTimeStamp.before(prevTimestamp)) {
                            LOG.error("*** General Licensing sequence error. Ignoring for now." + "\n");
                        }

                        MsgUtil.LicenseHeartbeatMessage newStatus = getLicenseStatus();
                        // Messages are logged only when the status differs from the last one seen,
                        // so a steady stream of identical codes produces no output.
                        if (newStatus != oldStatus) {
                            printLicenseMessage(newStatus, warnedThreshold);
                        }
                        prevTimestamp = newTimeStamp;
                        oldStatus = newStatus;
                    }
                } catch (Exception e) {
                    System.err.println(e);
                }
            }
        } finally {
            // Reached when socket setup throws, or when an Error escapes the loop, which catches
            // only Exception.
            if (zmqLicenseSock != null) {
                zmqLicenseSock.close();
            }
        }
    }

    /**
     * Chooses the log level and text for each status. hb_LicenseExceeded and hb_NewLimitExceeded
     * produce no output.
     */
    private static void printLicenseMessage(MsgUtil.LicenseHeartbeatMessage newStatus, Boolean warnedThreshold) {
        switch (newStatus) {
            case hb_ALSOnline :
                LOG.info("ALE License Server sent status: " + newStatus);
                LOG.info("ALE License Server is now online."+"\n");
                break;
            case hb_ALSDieing :
                LOG.warn("ALE License Server sent status: " + newStatus);
                LOG.warn("ALE License Server is shutting down."+"\n");
                break;
            case hb_EvalStarted:
                LOG.warn("ALE License Server sent status: " + newStatus);
                LOG.info("ALE Evaluation license period started."+"\n");
                break;
            case hb_EvalDone:
                LOG.warn("ALE License Server sent status: " + newStatus);
                LOG.warn("ALE Evaluation license period has now ended."+"\n");
                break;
            case hb_LICENSE_BLOCKED:
                LOG.error("ALE License Server sent status: " + newStatus);
                LOG.error("ALE license has expired. More than licensed number of APs are still sending"
                        + "\ndata to ALE and no evaluation license is present."
                        + " NbApi zmq message feed and REST API queries serviced by "
                        + "ALE are now blocked.\n"
                        + " Please check ALE License Server log file /opt/ale/var/log/license_server/current"
                        + " or Web UI for more details."+"\n");

                break;
            case hb_LimitOk:
                LOG.info("ALE License Server sent status: " + newStatus);
                LOG.info("Number of APs sending data to ALE are within ALE licensed AP limit.");

                break;
            case hb_LicenseExceeded:
            case hb_NewLimitExceeded: 
                break;

            case hb_Dhak:
                // Logs when the count is 1 or a multiple of 200. For example, it logs at 1, 200
                // and 400 and is silent at 2 and 201.
                if (totalLicMsgCount.getCount() % 200 == 0 || totalLicMsgCount.getCount() == 1)
                    LOG.info("ALE License Server sent " + totalLicMsgCount.getCount() + "th heartbeat");
                
                totalLicMsgCount.inc();
                
                break;

            case hb_ThresholdXNotice:
                if (!warnedThreshold) {
                    LOG.warn("ALE License Server sent status: " + newStatus);
                    LOG.warn("ALE license nearing limit. 98% of purchased ALE licenses already in use"
                            + " (based on number of APs sending data)."+"\n"
                            + "Please check ALE License Server log file " 
                            + "/opt/ale/var/log/license_server/current"
                            + " or Web UI for details.");                    
                    warnedThreshold = true;
                }
                break;

            case hb_ThresholdOkNotice:                
                LOG.info("ALE License Server sent status: " + newStatus);
                LOG.info("License limit threshold OK. Number of APs are back "
                        + "to within 98% ALE licensed AP limit.");
                
                warnedThreshold = false;
                break;
    
            default: LOG.error("Unidentified status code '"+newStatus+"' from license_server" + "\n");
                     break;
        } 
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
