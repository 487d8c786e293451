/*
 * Reads AMON messages on its own thread from an AmonUDSSocketInterface and feeds them to an
 * AmonDecoder through a Reactor processor. start launches messageHandler, which loops on
 * receivePacket into one reused AmonPacket and checks the lengths. It then passes each payload to
 * sendMsgToDecodeManager, which copies it into a pre-allocated AmonRawMessage slot and commits it
 * for amonDecoder. Nothing is received until start is called.
 */
package com.cyletra.ale.nbapi.amon;

import com.cyletra.ale.nbapi.feed.util.MathUtils;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.processor.Operation;
import reactor.core.processor.Processor;
import reactor.core.processor.spec.ProcessorSpec;
import reactor.function.Supplier;

public class AmonReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(AmonReceiver.class);
    
    private static final int RECV_BUFFER_SIZE = 65536;

	private final Processor<AmonRawMessage> processor;
	
	private final AmonDecoder amonDecoder;

    private final AmonUDSSocketInterface amonSocket;


    public AmonReceiver(final AmonUDSSocketInterface amonSocket) {
    	//this is used to schedule work
    	int dataBufferSize = MathUtils.roundToPower2(256 * Runtime.getRuntime().availableProcessors());
    	amonDecoder = new AmonDecoder();

    	this.amonSocket = amonSocket;

    	processor = new ProcessorSpec().dataSupplier(new Supplier<AmonRawMessage>() {
    		@Override
    		public AmonRawMessage get() {
    			return new AmonRawMessage();
    		}
    	}).consume(amonDecoder)
    			.dataBufferSize(dataBufferSize).get();

    	LOG.error("Amon receiver started with buffer of  " + dataBufferSize);
    }

    public void start() {
        Thread t = new Thread(new Runnable() {
                                  @Override
                                  public void run() {
                                      messageHandler();
                                  }
                              });
        // A daemon thread does not keep the JVM alive, so the process has to be held open
        // elsewhere.
        t.setDaemon(true);
        t.setName("Amon Decoder");
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }
    
        private void messageHandler() {
        try {
        	byte[] receiveData = new byte[RECV_BUFFER_SIZE];
            AmonPacket pkt = new AmonPacket(receiveData);

           int payloadOffset;
           int len;
           InetAddress fromIp;
           
           int counter = 0;
           long start = 0;
           
            while (true) {
            	// After every 1000 received packets this logs the milliseconds since the first of
            	// them, then clears both values so the next received packet restarts the timer.
            	if (counter == 1000) {
            		long now = System.currentTimeMillis();
            		LOG.debug(" Time to receive " + counter + " msgs " + (now - start));
            		start = 0;
            		counter = 0;
            	}

            	if (amonSocket.receivePacket(pkt)) {
            		if (start == 0) {
            			start = System.currentTimeMillis();
            		}
            		counter++;
            		payloadOffset = pkt.getAmonPayloadOffset();
            		len = pkt.getLength() - payloadOffset;
            		fromIp = pkt.getAddress();
            		// len is negative when a message is shorter than its header offset, for
            		// example length 30 with offset 44 gives -14; such messages are logged and
            		// skipped.
            		if (len < 0 || pkt.getLength() > receiveData.length) {
            			LOG.debug("Amon msg dropped: length=" + pkt.getLength() + " payloadOffset=" + payloadOffset);
            			continue;
            		}
            		LOG.debug("Amon msg received: from=" + fromIp.getHostAddress() +" len=" +len);
            		// receiveData is overwritten by the next receivePacket, so the payload is
            		// copied out before the loop continues.
            		sendMsgToDecodeManager(receiveData, payloadOffset, len, fromIp);
            	}
            }
        } catch (Exception e) {
            // Any exception ends the loop and the thread once it is logged; nothing restarts it.
            LOG.error("Caught exception:", e);
        }        
    }


    private void sendMsgToDecodeManager(byte[] buffer, int offset, int len, InetAddress fromIp) {
	Operation<AmonRawMessage> op = processor.prepare();
    AmonRawMessage rawMsg = op.get();
    byte[] bufferCopy = rawMsg.getByteArray();
    try {
    	// Copies the payload to index 0 of the slot's array. If the range is out of bounds,
    	// System.arraycopy leaves the array unchanged, the error is logged and the slot is still
    	// committed.
    	System.arraycopy(buffer, offset, bufferCopy, 0, len);
    } catch (ArrayIndexOutOfBoundsException ex) {
    	LOG.error("SendMsgToDecoderManager : ArrayIndexOutOfBoundsExcception: offset" + offset + "\tlen" + len);
    }
    rawMsg.set(bufferCopy, fromIp);
    op.commit();
}


	public AmonDecoder getAmonDecoder() {
		return amonDecoder;
	}


	/**
	 * For testing only
	 */
	public static void main(String[] args) throws Exception {
		// Binds a socket file inside the /tmp/.sock directory, builds a receiver on it, then waits
		// for one byte on standard input.
		AmonSocketUDS amonSocketUds = new AmonSocketUDS("/tmp/.sock");
		AmonReceiver amonReceiver = new AmonReceiver(amonSocketUds);
		System.in.read();
	}
}
