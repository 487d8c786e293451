/*
 * Sets the web login password by running the system htpasswd tool against a fixed password file,
 * and reports the outcome as JSON. When the controller is constructed, it seeds the file with a
 * default root entry if the file is missing or empty. The GET endpoint only returns the page view.
 * The apply endpoint checks the two submitted fields and, once they agree, passes the new password
 * to the same private routine that does the seeding. That routine builds its command from the
 * shared static prefix and returns a three-entry map, which the endpoint copies into its reply.
 */
package com.cyletra.ale.webapp;

import com.cyletra.ale.nbapi.utils.Utils;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/changepass")
public class ChangePassword {
    private static Logger LOG = LoggerFactory
            .getLogger(ChangePassword.class);
    /**
     * initPassFile uses these whenever its user or password argument is null or empty, so the
     * constructor's seed entry is root with password admin.
     */
    static final String ROOT_USR = "root";
    static final String DEF_PASS = "admin";
    /**
     * Keys of both the map from initPassFile and the JSON reply; on validation failures ERRSTR is
     * also used as the error value.
     */
    static final String ERRSTR = "error";
    static final String STATUS = "status";
    static final String MSGSTR = "message";
    static final String SUCCESS = "success";
    static final String FAILURE = "failure";
    static final String EMPTY_PASS = "Password cannot be empty";
    static final String PASS_MISMATCH = "Passwords do not match";
    static final String PASS_FILE = File.separator + "opt" + File.separator
                                          + "ale" + File.separator + "html"
                                          + File.separator + ".htpasswd";
    /**
     * Fixed command prefix: -b takes the password from the command line and -c creates the file
     * anew, so each run leaves a file holding only the one user given.
     */
    static final List<String> PWCMD = new ArrayList<String>();
    static {
        PWCMD.add(File.separator + "usr" + File.separator + "bin"
                          + File.separator + "htpasswd");
        PWCMD.add("-b");
        PWCMD.add("-c");
        PWCMD.add(PASS_FILE);
    }

    public ChangePassword() {
        File f = new File(PASS_FILE);
        // A zero-length file counts as absent, so a file truncated to nothing is reseeded with the
        // defaults.
        if (!f.exists() || f.length() == 0) {
            initPassFile(null, null);
        }
    }

    /**
     * Runs htpasswd for usr and pass, substituting ROOT_USR and DEF_PASS for null or empty values,
     * and returns a map with keys error, message and status. Status is success only when an output
     * line contains the htpasswd notice; if the process runs but prints no such line, all three
     * values stay empty strings. Any Throwable, for example when the executable is absent, gives
     * status failure with the exception message as error.
     */
    private Map<String, String> initPassFile(final String usr,
                                                   final String pass) {
        Map<String, String> resMap = new HashMap<String, String>();
        String msgstr = "Adding password for user";
        List<String> cmd = new ArrayList<String>();
        // Copies the prefix into a fresh list; appending to PWCMD directly would pile arguments
        // onto every later call.
        cmd.addAll(PWCMD);
        if (usr == null || usr.length() == 0) {
            cmd.add(ROOT_USR);
        } else {
            cmd.add(usr);
        }
        if (pass == null || pass.length() == 0) {
            cmd.add(DEF_PASS);
        } else {
            cmd.add(pass);
        }
        String result = "";
        String error = "";
        String status = "";
        try {
            // Passing an array rather than one string keeps each value a separate argument with no
            // shell splitting, so a password containing spaces stays whole.
            Process p = Runtime.getRuntime().exec(cmd.toArray(new String[cmd
                    .size()]));
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(
                    p.getErrorStream()));
            String s;
            // read the output from the command
            while ((s = stdInput.readLine()) != null) {
                LOG.debug(s);
                if (s == null || s.length() == 0) {
                    continue;
                }
                s = Utils.replace(s, "\n", "");
                // Example: the line "Adding password for user root" matches, and the message
                // becomes that line passed to Utils.replace with Adding and Changed.
                if (s.indexOf(msgstr) != -1) {
                    result = Utils.replace(s, "Adding", "Changed");
                    status = SUCCESS;
                }
            }
            // get errors from the command
            while ((s = stdError.readLine()) != null) {
                // The same match runs on stderr, so the notice is found whichever stream the tool
                // writes it to; stdout is read to its end before stderr is read.
                LOG.debug(s);
                if (s == null || s.length() == 0) {
                    continue;
                }
                s = Utils.replace(s, "\n", "");
                if (s.indexOf(msgstr) != -1) {
                    result = Utils.replace(s, "Adding", "Changed");
                    status = SUCCESS;
                }
            }
            stdInput.close();
            stdError.close();
            // The wait comes after both streams reach end of input, and the exit code is not read,
            // so success rests only on the printed notice.
            p.waitFor();
        } catch (Throwable t) {
            error = t.getMessage();
            status = FAILURE;
            LOG.debug("Exception attempting to change password. Message:"
                              + t.getMessage(), t);
        }
        // All three keys are put on every path, so callers can read them without checking for
        // absence.
        resMap.put(ERRSTR, error);
        resMap.put(MSGSTR, result);
        resMap.put(STATUS, status);
        return resMap;
    }

    /**
     * Returns the view name changepass for the view resolver to render.
     */
    @RequestMapping(method = RequestMethod.GET)
    public String changePass() {
        System.err.println("change pass");
        return "changepass";
    }

    /**
     * Both fields must be non-empty and equal before anything runs, and the password is always
     * written for ROOT_USR. Spring rejects missing parameters before this method, so the null
     * checks only matter for empty strings. Example: newpassword abc with verifypass abd returns
     * {"error":"error","status":"failure","message":"Passwords do not match"}.
     */
    @RequestMapping(value = "/applypass", method = RequestMethod.POST)
    @ResponseBody
    public String changePassword(
            @RequestParam(value = "newpassword") String newpassword,
            @RequestParam(value = "verifypass") String verifypass) {
        JsonObject json = new JsonObject();
        if (newpassword == null || newpassword.length() == 0
                    || verifypass == null || verifypass.length() == 0) {
            json.addProperty(ERRSTR, ERRSTR);
            json.addProperty(STATUS, FAILURE);
            json.addProperty(MSGSTR, EMPTY_PASS);
            // The naming policy renames only reflected class fields, so the keys of this
            // JsonObject are written as they stand.
            return new GsonBuilder().serializeNulls()
                         .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                         .create().toJson(json);
        }
        if (!newpassword.equals(verifypass)) {
            json.addProperty(ERRSTR, ERRSTR);
            json.addProperty(STATUS, FAILURE);
            json.addProperty(MSGSTR, PASS_MISMATCH);
            return new GsonBuilder().serializeNulls()
                         .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                         .create().toJson(json);
        }
        // The map values are copied into the reply unchanged, so a run that printed no notice
        // gives an empty status and message.
        Map<String, String> pwMap = initPassFile(ROOT_USR, newpassword);
        json.addProperty(ERRSTR, pwMap.get(ERRSTR));
        json.addProperty(STATUS, pwMap.get(STATUS));
        json.addProperty(MSGSTR, pwMap.get(MSGSTR));
        return new GsonBuilder().serializeNulls()
                     .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                     .create().toJson(json);
    }
}
