/*
 * Runs ALEBootstrap against Python stub peers listed in the nbapi properties file and records
 * every CEEvent it hands to a collecting INbMsgHandler. The test saves the file's bytes, rewrites
 * the peer list three times with write and calls run after each rewrite. The first run must store
 * seven objects stamped with the data file's modification time, even though three failing peers
 * come before the working one. The second run splits the data across two peers, and the third run
 * clears every slot and expects deletes. The finally block kills every stub and puts the saved
 * file back.
 */
package com.cyletra.ale.nbapi.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.INbMsgHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Against stubs/peer_ale.py: peers in /mswitch/nbapi/nbapi.properties, fetched and stored
 * once, then removed and their objects deleted unless a configured peer holds the same.
 */
public class ALEBootstrapTest {
    /**
     * This is the live system path, so the test overwrites the real configuration, and the finally
     * block has to restore it.
     */
    static final Path NBAPI = Paths.get("/mswitch/nbapi/nbapi.properties");
    /**
     * Every process started by stub is added here, so that the finally block can destroy it even
     * if a later step throws.
     */
    final List<Process> stubs = new ArrayList<>();

    @Test
    public void peerObjectsAreStoredEachWithItsOwnFieldsThenDeletedWhenThePeerIsRemoved() throws Exception {
        // The bytes are read before the first write, so the file can be restored whatever the test
        // leaves behind.
        byte[] saved = Files.readAllBytes(NBAPI);
        try {
            // Peer a serves the whole data file, and its address is reused below with the host
            // spelled localhost.
            String a = stub("stubs/peer_ale_data.json");
            // b holds a's campus and buildings, c its floors and geofences
            Path dir = Files.createTempDirectory("peers");
            // The file is parsed once, and c is a deep copy, so removing keys from b leaves c
            // untouched; each JSON then holds a different half of the top-level keys.
            JsonObject b = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/peer_ale_data.json")), "UTF-8")).getAsJsonObject();
            JsonObject c = b.deepCopy();
            b.remove("floor");
            b.remove("geo_fence");
            c.remove("campus");
            c.remove("building");
            Files.write(dir.resolve("b.json"), b.toString().getBytes("UTF-8"));
            Files.write(dir.resolve("c.json"), c.toString().getBytes("UTF-8"));
            // the JVM trusts the stand-ins' certificate through a trust store; the one made in dir is not trusted
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loading with null stream and password creates an empty keystore, which must happen
            // before setCertificateEntry can add the stub certificate.
            ks.load(null, null);
            ks.setCertificateEntry("stub", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new FileInputStream("/tmp/ale-stubs/stub.crt")));
            ks.store(new FileOutputStream(dir.resolve("trust.p12").toFile()), "changeit".toCharArray());
            // These default trust-store properties point the JVM's TLS at a store holding only the
            // stub certificate.
            System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // Binding port 0 takes a free ephemeral port, and closing the socket leaves nothing
            // listening there, so connections to dead are refused.
            int dead;
            try (ServerSocket s = new ServerSocket(0)) {
                dead = s.getLocalPort();
            }
            // an unreachable peer, one with an untrusted certificate and one by a name its certificate lacks go first
            write("127.0.0.1:" + dead, stub("stubs/peer_ale_data.json", dir.resolve("cert").toString()),
                    a.replace("127.0.0.1", "localhost"), a, "none");

            // Events are kept in delivery order, and the index checks below depend on that order.
            final List<CEEvent> stored = new ArrayList<>();
            // The first constructor argument is null, and handleMessages does nothing, so
            // addMessage alone collects; a non-CEEvent argument would fail with
            // ClassCastException.
            ALEBootstrap task = new ALEBootstrap(null, new INbMsgHandler() {
                @Override
                public void handleMessages() {
                }

                @Override
                public void addMessage(Object event) {
                    stored.add((CEEvent) event);
                }
            });
            // The assertions read stored straight after run returns, so the test expects run to
            // deliver its events on this thread.
            task.run();

            // All seven objects of the data file arrive from the one working peer.
            assertEquals(7, stored.size());
            // The expected stamp is the file's modification time in whole seconds, using integer
            // division; for example, 1700000000123 ms gives "1700000000".
            String ts = String.valueOf(Files.getLastModifiedTime(Paths.get("stubs/peer_ale_data.json")).toMillis() / 1000);
            for (CEEvent e : stored) {
                // The topic is used as the failure message, so a mismatch names the object type.
                assertEquals(e.getTopic(), ts, e.getMap().get("timestamp"));
                // Operation 0 is what the first two runs expect for stored objects, while the
                // third run expects 2 for deletes.
                assertEquals(0, e.getOperation());
            }
            // One object at index 3 carries a grid_size of "10.0", and the next one has none.
            assertEquals("10.0", stored.get(3).getMap().get("grid_size"));
            assertNull(stored.get(4).getMap().get("grid_size"));
            // Point lists are flattened to "(x,y)" pairs with one decimal place, joined by commas.
            assertEquals("(1.0,1.0),(10.0,1.0),(10.0,8.0)", stored.get(5).getMap().get("point_list"));
            assertEquals("(2.0,3.0),(6.0,3.0)", stored.get(6).getMap().get("point_list"));
            // write sets ale.configUpdate to "true", so reading "false" here shows that run
            // rewrote the flag in the file.
            assertEquals("false", read().getProperty("ale.configUpdate"));

            // a replaced by b and c: a's objects stay, as they hold them all
            write(stub(dir.resolve("b.json").toString()), stub(dir.resolve("c.json").toString()), "none", "none", "none");
            // The list is cleared before each later run, so every size check counts that run's
            // events only.
            stored.clear();
            task.run();
            // Peers b and c together hold the same seven objects as a, so all of them are stored
            // again with operation 0.
            assertEquals(7, stored.size());
            for (CEEvent e : stored) {
                assertEquals(0, e.getOperation());
            }

            // Every slot now holds "none", so no configured peer holds any of the earlier objects.
            write("none", "none", "none", "none", "none");
            stored.clear();
            task.run();
            // The same seven objects come back, this time with operation 2, as deletes.
            assertEquals(7, stored.size());
            for (CEEvent e : stored) {
                assertEquals(2, e.getOperation());
            }
        } finally {
            // Stubs are destroyed before the file is restored, and both steps run even when an
            // assertion fails.
            for (Process p : stubs) {
                p.destroy();
            }
            Files.write(NBAPI, saved);
        }
    }

    /** Starts a peer stand-in with these arguments after the port; returns its address. */
    private String stub(String... args) throws Exception {
        // Port "0" asks the stub to choose its own port, and the extra arguments go after it.
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/peer_ale.py", "0"));
        cmd.addAll(Arrays.asList(args));
        // The stub's stderr is discarded, while its stdout is read for the port.
        Process p = new ProcessBuilder(cmd).redirectError(new File("/dev/null")).start();
        stubs.add(p);
        // readLine blocks until the stub prints its first line; the second space-separated word is
        // taken as the port, and the host is always 127.0.0.1.
        return "127.0.0.1:" + new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().split(" ")[1];
    }

    /**
     * Exactly five slots are written from peers, so fewer than five arguments throws
     * ArrayIndexOutOfBoundsException; every slot gets the same credentials.
     */
    private static void write(String... peers) throws Exception {
        Properties p = new Properties();
        p.setProperty("mm.mac", "00:0b:86:00:00:01");
        for (int i = 1; i <= 5; i++) {
            p.setProperty("ale.server.ipaddress." + i, peers[i - 1]);
            p.setProperty("ale.server.username." + i, "admin");
            p.setProperty("ale.server.password." + i, "peerpass");
        }
        p.setProperty("ale.configUpdate", "true");
        try (FileOutputStream out = new FileOutputStream(NBAPI.toFile())) {
            // store replaces the whole file, so keys from the saved file are absent until the
            // finally block restores it.
            p.store(out, null);
        }
    }

    /**
     * The file is reloaded on each call, so the result reflects whatever run last wrote.
     */
    private static Properties read() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(NBAPI.toFile())) {
            p.load(in);
        }
        return p;
    }
}
