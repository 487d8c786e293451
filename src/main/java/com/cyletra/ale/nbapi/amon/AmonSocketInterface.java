/*
 * Fills an AmonPacket with one received message and reports whether it succeeded.
 */
package com.cyletra.ale.nbapi.amon;

public interface AmonSocketInterface {
	
    boolean receivePacket(AmonPacket pkt);
}
