package com.cyletra.ale.nbapi.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyletra.ale.nbapi.feed.CEEvent;
import com.cyletra.ale.nbapi.feed.INbMsgHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Job F8 against stubs/peer_ale.py: one peer in /mswitch/nbapi/nbapi.properties, fetched and
 * stored once, then removed and its objects deleted.
 */
public class ALEBootstrapTest {
    static final Path NBAPI = Paths.get("/mswitch/nbapi/nbapi.properties");

    @Test
    public void peerObjectsAreStoredEachWithItsOwnFieldsThenDeletedWhenThePeerIsRemoved() throws Exception {
        byte[] saved = Files.readAllBytes(NBAPI);
        Process stub = new ProcessBuilder("python3", "stubs/peer_ale.py", "0", "stubs/peer_ale_data.json")
                .redirectError(new File("/dev/null")).start();
        try {
            String port = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().split(" ")[1];
            Properties p = new Properties();
            p.setProperty("mm.mac", "00:0b:86:00:00:01");
            for (int i = 1; i <= 5; i++) {
                p.setProperty("ale.server.ipaddress." + i, i == 1 ? "127.0.0.1:" + port : "none");
                p.setProperty("ale.server.username." + i, "admin");
                p.setProperty("ale.server.password." + i, "peerpass");
            }
            write(p);

            final List<CEEvent> stored = new ArrayList<>();
            ALEBootstrap task = new ALEBootstrap(null, new INbMsgHandler() {
                @Override
                public void handleMessages() {
                }

                @Override
                public void addMessage(Object event) {
                    stored.add((CEEvent) event);
                }
            });
            task.run();

            assertEquals(7, stored.size());
            String ts = String.valueOf(Files.getLastModifiedTime(Paths.get("stubs/peer_ale_data.json")).toMillis() / 1000);
            for (CEEvent e : stored) {
                assertEquals(e.getTopic(), ts, e.getMap().get("timestamp"));
                assertEquals(0, e.getOperation());
            }
            assertEquals("10.0", stored.get(3).getMap().get("grid_size"));
            assertNull(stored.get(4).getMap().get("grid_size"));
            assertEquals("(1.0,1.0),(10.0,1.0),(10.0,8.0)", stored.get(5).getMap().get("point_list"));
            assertEquals("(2.0,3.0),(6.0,3.0)", stored.get(6).getMap().get("point_list"));
            assertEquals("false", read().getProperty("ale.configUpdate"));

            p.setProperty("ale.server.ipaddress.1", "none");
            write(p);
            stored.clear();
            task.run();
            assertEquals(7, stored.size());
            for (CEEvent e : stored) {
                assertEquals(2, e.getOperation());
            }
        } finally {
            stub.destroy();
            Files.write(NBAPI, saved);
        }
    }

    private static void write(Properties p) throws Exception {
        p.setProperty("ale.configUpdate", "true");
        try (FileOutputStream out = new FileOutputStream(NBAPI.toFile())) {
            p.store(out, null);
        }
    }

    private static Properties read() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(NBAPI.toFile())) {
            p.load(in);
        }
        return p;
    }
}
