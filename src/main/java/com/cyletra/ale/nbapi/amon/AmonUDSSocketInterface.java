/*
 * Same contract as AmonSocketInterface; AmonReceiver takes it and AmonSocketUDS implements it.
 */
package com.cyletra.ale.nbapi.amon;

public interface AmonUDSSocketInterface {
    boolean receivePacket(AmonPacket pkt);
}
