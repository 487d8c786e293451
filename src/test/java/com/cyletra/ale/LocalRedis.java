/*
 * JUnit rule that starts two redis-server processes on adjacent loopback ports before a test and
 * stops them after it. before() picks the port pair, starts both servers, waits until each accepts
 * connections, then sets the redis system properties to the first port.
 */
package com.cyletra.ale;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/**
 * Test rule: two real redis-server processes on loopback, on a free port P and on P+1 (the
 * second database of location and rssi), with the redis.*.port settings pointed at them.
 */
public class LocalRedis extends ExternalResource {

    private Process first;
    private Process second;
    private int port;

    public int getPort() {
        return port;
    }

    @Override
    protected void before() throws Throwable {
        // Binding port 0 lets the system pick a free port P; the loop repeats until P+1 is free as
        // well.
        do {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
        } while (!free(port + 1));
        first = start(port);
        second = start(port + 1);
        for (String store : new String[] {"other", "location", "rssi"}) {
            System.setProperty("redis." + store + ".host", "127.0.0.1");
            System.setProperty("redis." + store + ".port", String.valueOf(port));
        }
        System.setProperty("redis.port", String.valueOf(port));
    }

    @Override
    protected void after() {
        first.destroy();
        second.destroy();
    }

    private static boolean free(int port) {
        try (ServerSocket s = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Process start(int port) throws Exception {
        // --save with an empty value and --appendonly no keep the servers from writing data files;
        // their output goes to /dev/null.
        Process p = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectErrorStream(true)
                .redirectOutput(new java.io.File("/dev/null")).start();
        // Tries for up to 100 × 50 ms, about 5 s, until the port accepts a connection.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("redis-server did not start on " + port);
    }
}
