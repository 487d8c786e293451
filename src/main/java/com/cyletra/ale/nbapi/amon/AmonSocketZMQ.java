/*
 * Subscribes over ZeroMQ to messages whose first frame starts with amon_msg, and copies the third
 * frame of each message into the packet's buffer.
 */
package com.cyletra.ale.nbapi.amon;

import com.cyletra.ale.nbapi.feed.util.ZmqContext;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZMQ;

public class AmonSocketZMQ implements AmonSocketInterface {
    private static final Logger LOG = LoggerFactory.getLogger(AmonSocketZMQ.class);

    private final ZMQ.Socket subscriber = ZmqContext.getCurrent().socket(ZMQ.SUB);
	private static InetAddress localhost;
	
    static {
    	try {
			// Resolved once for the class; if it fails, localhost stays null and packets get a
			// null address.
			localhost = InetAddress.getByName("localhost");
		} catch (UnknownHostException e) {
			LOG.error("Caught exception:",e);
		}
    }

	public AmonSocketZMQ(String endpoint) {
        subscriber.connect(endpoint);
        subscriber.subscribe("amon_msg".getBytes());
	}

	@Override
	public boolean receivePacket(AmonPacket pkt) {
        byte[] receiveBuffer = pkt.getBuffer();
        
        // skip the address and contents frames
        subscriber.recvStr(0);
        subscriber.recv(0);
        // The frame is written from index 0 and the payload offset is left alone, so a fresh
        // AmonPacket reports 0.
        int length = subscriber.recv(receiveBuffer, 0, receiveBuffer.length, 0);
        // A length of zero or less returns false and leaves the packet unchanged.
        if (length > 0) {
        	pkt.setLength(length);
        	pkt.setAddress(localhost);
        	return true;
        }
        return false;
	}
}
