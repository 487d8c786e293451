package com.cyletra.ale.nbapi.amon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmonSocketUDP implements AmonSocketInterface {
    private static final Logger LOG = LoggerFactory.getLogger(AmonSocketUDP.class);

    protected final static int papi_hdr_len = 44;

    private DatagramSocket serverSocket;

    public AmonSocketUDP(int amonPort) {
        try {
        serverSocket = new DatagramSocket(amonPort);
            serverSocket.setReceiveBufferSize(6 * 1024 * 1024); // 6MB
        } catch (SocketException e) {
            serverSocket = null;
            LOG.error("Caught exception:", e);
        }
	}

    /**
     * Waits for an incoming Amon msg packet.
     *
	 * Populates the given AmonPacket with data if successful.
     */
    public boolean receivePacket(AmonPacket amonPkt) {
    	if (serverSocket == null) {
    		throw new NullPointerException("Server socket is null");
    	}
        boolean success = false;
        byte[] receiveBuf = amonPkt.getBuffer();

        DatagramPacket pkt = new DatagramPacket(receiveBuf, receiveBuf.length);
        try {
            serverSocket.receive(pkt);
			// Extract what we need from the packet.  We do not want to
			// forward the entire UDP packet contents - need to skip the
			// PAPI header which is the first part of receiveBuf.
			amonPkt.setAddress(pkt.getAddress());
			amonPkt.setLength(pkt.getLength());
			amonPkt.setAmonPayloadOffset(papi_hdr_len);
			success = true;
        } catch (IOException e) {
            LOG.error("Caught exception:", e);
        }
        return success;
    }
}
