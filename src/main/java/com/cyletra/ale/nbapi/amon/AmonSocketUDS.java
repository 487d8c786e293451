/*
 * Receives AMON messages over a Unix domain socket bound to 9001.sock in the given directory. Each
 * accepted connection gives one read into the packet buffer, after which the connection is closed
 * and the payload is marked as starting after a 76-byte header.
 */
package com.cyletra.ale.nbapi.amon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmonSocketUDS implements AmonUDSSocketInterface {
	private static final Logger LOG = LoggerFactory.getLogger(AmonSocketUDS.class);
	protected final static int papi_hdr_len = 76;
	
	private AFUNIXServerSocket amonUdsSock;
	

	public AmonSocketUDS(String socketFilePath) {
		
		  File socketFile  = new File(new File(socketFilePath),"9001.sock");
    	// A leftover socket file would make the bind fail, so it is deleted first.
    	if(socketFile.exists()){
    		LOG.error("Socket File exists close it");
    		socketFile.delete();
    	}
		try{
			amonUdsSock = AFUNIXServerSocket.newInstance();
			amonUdsSock.bind(new AFUNIXSocketAddress(socketFile, 0));
    	    LOG.error("Connected: " + amonUdsSock);
    	}
    	catch(IOException e){
    		LOG.error("socket connect exception" + e);
    		// receivePacket then throws and ends the receive loop, as AmonSocketUDP does
    		amonUdsSock = null;
    	}
	}
	
	public boolean receivePacket(AmonPacket amonPkt) {
		boolean success = false;
		byte[] receiveBuf = amonPkt.getBuffer();
		int length = 0;
		try {
			// one message per accepted connection
			Socket sock = amonUdsSock.accept();
			InputStream in = sock.getInputStream();
			// One read fills at most the whole buffer. It returns -1 if the client closes without
			// sending, and length stays 0 if accept or read throws.
			length = in.read(receiveBuf);
			sock.close();
		} catch (IOException e) {
			LOG.error("Unexpected error  ",e);
		}
		
			// A Unix socket peer has no IP address, so every message is attributed to loopback.
			amonPkt.setAddress(InetAddress.getLoopbackAddress());
			amonPkt.setLength(length);
			amonPkt.setAmonPayloadOffset(papi_hdr_len);
			// Success needs all 76 header bytes, so -1, 0 or a 50-byte read all return false.
			success = length >= papi_hdr_len;
		return success;
	}
}
