/*
 * Runs MonBootstrapTask once against a Python stub controller that is configured through the lc1
 * to lc5 system properties. It records every nb_event and topic that arrives at
 * CENbMessageService's receiver. A loop first picks a refused port whose Controller iterates
 * first, and that port goes to lc1. lc2 points at the stub, lc3 points at the stub under a name
 * missing from its certificate, and lc4 and lc5 stay cleared. The twelve topics must then arrive
 * in a fixed order from the one working controller. clear runs before setup and again in finally,
 * so no lc property outlives the test.
 */
package com.cyletra.ale.nbapi.bootstrap;

import static org.junit.Assert.assertEquals;

import com.cyletra.ale.nbapi.feed.CENbMessageService;
import com.cyletra.ale.nbapi.feed.NbEventMessageReceiver;
import com.cyletra.ale.proto.Schema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.springframework.objenesis.ObjenesisStd;

/**
 * Against stubs/controller_mon.py: one controller unreachable (visited first), one the
 * stand-in, one the stand-in by a name its certificate lacks (refused), lc4 and lc5 unset.
 */
public class MonBootstrapTaskTest {

    @Test
    public void eventsOfTheReachableControllerArriveWhenOthersAreUnsetOrFail() throws Exception {
        // Port "0" lets the stub pick a free port, and the JSON file is the data it serves.
        Process stub = new ProcessBuilder("python3", "stubs/controller_mon.py", "0", "stubs/controller_mon_data.json")
                .redirectError(new File("/dev/null")).start();
        try {
            // The first stdout line is split on spaces, and its second word is the stub's port.
            int port = Integer.parseInt(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().split(" ")[1]);
            // the JVM trusts the stand-in's self-signed certificate through a trust store
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setCertificateEntry("stub", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new FileInputStream("/tmp/ale-stubs/stub.crt")));
            // The trust store goes to a temporary file, and the TLS system properties below point
            // the JVM at it.
            File trust = File.createTempFile("trust", ".p12");
            ks.store(new FileOutputStream(trust), "changeit".toCharArray());
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

            // a free port that the controllers' HashSet, filled lc1 first, visits before the stand-in's
            int dead;
            // Each pass takes a free port and releases it, then builds a two-element HashSet of
            // Controllers. The loop ends only when the Controller with the refused port comes out
            // of the iterator first, because that order depends on how Controller hashes.
            do {
                try (ServerSocket s = new ServerSocket(0)) {
                    dead = s.getLocalPort();
                }
            } while (new HashSet<>(Arrays.asList(new LocationServerConfig.Controller("127.0.0.1", dead, "", "", ""),
                    new LocationServerConfig.Controller("127.0.0.1", port, "", "", ""))).iterator().next().port != dead);
            // Leftover lc properties are removed first, so lc4 and lc5 are surely unset; lc1 and
            // lc2 are then given hosts with surrounding spaces, and lc2's events are still
            // expected.
            clear();
            set(1, " 127.0.0.1 ", dead);
            set(2, " 127.0.0.1 ", port);
            set(3, "localhost", port);

            final List<Schema.nb_event> events = new ArrayList<>();
            final List<String> topics = new ArrayList<>();
            // Objenesis builds the service without running any constructor, so only the receiver
            // set next is in place.
            CENbMessageService service = new ObjenesisStd().newInstance(CENbMessageService.class);
            // Topic and built event are appended together, so the same index in topics and events
            // refers to one event.
            service.setNbEvtMsgRecv(new NbEventMessageReceiver() {
                @Override
                public void receive(Schema.nb_event.Builder b, String topic, long creationTsInMillis) {
                    topics.add(topic);
                    events.add(b.build());
                }
            });
            // The second argument is null, and the lists are read as soon as run returns.
            new MonBootstrapTask(service, null).run();

            // The twelve topics are grouped by type: two access points, three radios, three
            // virtual APs, two stations and two applications, which fixes the indices used below.
            assertEquals(Arrays.asList("access_point", "access_point", "radio", "radio", "radio", "virtual_access_point",
                    "virtual_access_point", "virtual_access_point", "station", "station", "application", "application"), topics);
            assertEquals("hall-ap", events.get(0).getAccessPoint().getApName());
            // Indices 2 and 3 are the first two radios, and their HT types must differ as shown.
            assertEquals(Schema.radio.ht_type.HTT_VHT_40MZ, events.get(2).getRadio().getHt());
            assertEquals(Schema.radio.ht_type.HTT_VHT_80MZ, events.get(3).getRadio().getHt());
            // Index 8 is the first station, and index 10 is the first application.
            assertEquals("bob", events.get(8).getStation().getUsername());
            assertEquals(72, events.get(10).getApplication().getAppId());
        } finally {
            // The stub is killed and every lc property cleared even when an assertion fails.
            stub.destroy();
            clear();
        }
    }

    /**
     * All five keys of each of the five slots are cleared, 25 properties in all.
     */
    private static void clear() {
        for (int i = 1; i <= 5; i++) {
            for (String k : new String[] {"ipaddress", "port", "username", "password", "cert"}) {
                System.clearProperty("lc" + i + "." + k);
            }
        }
    }

    /**
     * Every slot gets the same credentials and uses the stub certificate file as its cert.
     */
    private static void set(int n, String host, int port) {
        System.setProperty("lc" + n + ".ipaddress", host);
        System.setProperty("lc" + n + ".port", String.valueOf(port));
        System.setProperty("lc" + n + ".username", "admin");
        System.setProperty("lc" + n + ".password", "admin123");
        System.setProperty("lc" + n + ".cert", "/tmp/ale-stubs/stub.crt");
    }
}
