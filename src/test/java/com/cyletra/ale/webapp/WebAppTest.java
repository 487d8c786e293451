package com.cyletra.ale.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyletra.ale.nbapi.bootstrap.LocationServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each page's actions through the web app as deployed: src/main/webapp (web.xml, the Spring XML,
 * the JSP views) in a Tomcat on 127.0.0.1. Needs what the README's install steps set up: the
 * stand-ins in /opt/ale/bin and $PYTHON_SRC_DIR, stubs/appliance_web.py on port 80, htpasswd, ping.
 */
public class WebAppTest {
    static Tomcat tomcat;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets Tomcat pick a free port, which is read back once it has started.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
    }

    /**
     * A null body sends a plain GET; otherwise it posts the body with the given content type.
     * getInputStream throws for an error status, so any 4xx or 5xx fails the calling test.
     */
    static byte[] send(String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies one byte at a time until read returns -1 at end of stream.
        for (int n; (n = in.read()) != -1;) out.write(n);
        return out.toByteArray();
    }

    static String get(String path) throws Exception {
        return new String(send(path, null, null), "UTF-8");
    }

    static String post(String path, String form) throws Exception {
        return new String(send(path, "application/x-www-form-urlencoded", form.getBytes("UTF-8")), "UTF-8");
    }

    @Test
    public void pagesRender() throws Exception {
        for (String page : new String[] {"controller", "airwave", "rtls", "monitoring", "properties",
                "backup", "about", "changepass", "debugui"}) {
            // Every listed page must render a heading.
            assertTrue(page, get("/" + page).contains("<h1>"));
        }
    }

    @Test
    public void controllers() throws Exception {
        // p%22q decodes to p"q, which the get reply must return JSON-escaped as p\"q.
        String c = "controllerAddress=localhost&controllerPort=4343&controllerUsername=u&controllerPassword=p%22q";
        // Deleting first clears any entry left behind, so the add and the final empty list do not
        // depend on earlier state.
        post("/controller/delete", "controllerAddress=localhost");
        assertTrue(post("/controller/ping", c).contains("Host Reachable"));
        assertTrue(post("/controller/add", c).contains("\"status\":\"0\""));
        assertTrue(get("/controller/get").contains("\"controllerAddress\":\"localhost\""));
        assertTrue(get("/controller/get").contains("\"controllerPassword\":\"p\\\"q\""));
        post("/controller/delete", "controllerAddress=localhost");
        assertEquals("[]", get("/controller/get"));
    }

    @Test
    public void airwave() throws Exception {
        String a = "airwaveAddress=localhost&airwaveUsername=u&airwavePassword=p";
        // The steps run in this order, and each must report a numeric status 0, unlike the string
        // "0" the controller and rtls actions return.
        for (String step : new String[] {"ping", "fetch", "serialize", "done"}) {
            assertTrue(step, post("/airwave/" + step, a).contains("\"status\":0"));
        }
        // The serialize step writes site_localhost.xml into the PYTHON_SRC_DIR directory.
        assertTrue(new File(System.getenv("PYTHON_SRC_DIR"), "site_localhost.xml").exists());
        // Compared by equality against the saved set, with the last three fields null.
        LocationServerConfig.Airwave saved = new LocationServerConfig.Airwave("localhost", "u", "p", null, null, null);
        assertTrue(LocationServerConfig.getAirwaveSet().contains(saved));
        assertTrue(get("/airwave/get").contains("\"airwaveAddress\":\"localhost\""));
        post("/airwave/delete", "airwaveAddress=localhost");
        assertFalse(LocationServerConfig.getAirwaveSet().contains(saved));
        // no ping reaches 127.0.0.77: the README's test steps route it as unreachable
        assertTrue(post("/airwave/ping", "airwaveAddress=127.0.0.77&airwaveUsername=u&airwavePassword=p").contains("\"status\":-1"));
    }

    @Test
    public void rtls() throws Exception {
        assertTrue(post("/rtls/add", "rtlsEnable=true&rtlsPort=5070&rtlsSecret=s").contains("\"status\":\"0\""));
        // The port comes back as a number, and deleting by port leaves an empty message array.
        assertTrue(get("/rtls/get").contains("\"port\":5070"));
        post("/rtls/delete", "port=5070");
        assertTrue(get("/rtls/get").contains("\"message\":[]"));
    }

    @Test
    public void monitoringAndAbout() throws Exception {
        assertTrue(get("/monitoring/health").contains("\"processStatus\""));
        assertTrue(get("/monitoring/statusMeridian").contains("\"tunnel\""));
        assertTrue(get("/about/get").contains("\"mac\""));
    }

    @Test
    public void backupRestore() throws Exception {
        byte[] zip = send("/backup/download", null, null);
        // ISO-8859-1 maps each byte to one char, so the binary zip can be searched for a stored
        // entry path.
        assertTrue(new String(zip, "ISO-8859-1").contains("/opt/ale/html/.htpasswd"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A hand-built multipart body with boundary b sends the downloaded zip back unchanged as
        // the fileInput field.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"fileInput\"; filename=\"AleBackUp.zip\"\r\n\r\n").getBytes());
        body.write(zip);
        body.write("\r\n--b--\r\n".getBytes());
        String r = new String(send("/backup/upload", "multipart/form-data; boundary=b", body.toByteArray()), "UTF-8");
        assertTrue(r, r.contains("\"status\":\"0\""));
    }

    @Test
    public void changePassword() throws Exception {
        assertTrue(post("/changepass/applypass", "newpassword=a&verifypass=b").contains("do not match"));
        assertTrue(post("/changepass/applypass", "newpassword=&verifypass=").contains("cannot be empty"));
        // Mismatched and empty inputs are refused; the matching pair succeeds and sets the
        // password to admin.
        assertTrue(post("/changepass/applypass", "newpassword=admin&verifypass=admin").contains("\"status\":\"success\""));
    }

    @Test
    public void analytics() throws Exception {
        // The process is started, seen running and then stopped, so these calls must run in this
        // order.
        assertTrue(post("/debugui/start", "param=start").contains("\"status\":1"));
        assertTrue(get("/debugui/status").contains("\"procRunning\":1"));
        assertTrue(post("/debugui/stop", "param=stop").contains("\"status\":1"));
    }
}
