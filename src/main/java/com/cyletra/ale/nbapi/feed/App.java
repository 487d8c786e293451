/*
 * Creates a ZeroMQ SUB socket with a fixed identity, subscribes to every message through the empty
 * prefix, connects, prints a confirmation, then closes the socket and terminates the context
 * without receiving anything.
 */
package com.cyletra.ale.nbapi.feed;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.zeromq.ZMQ;

public class App 
{
    public static void main( String[] args ) throws FileNotFoundException, IOException
    {
        System.out.println( "Hello World!" );
  		ZMQ.Context  context = ZMQ.context(1);
  		//  Socket to talk to server
  		ZMQ.Socket  subscriber = context.socket(ZMQ.SUB);
		subscriber.setIdentity("nbapiSub".getBytes());
		subscriber.subscribe("".getBytes());
		subscriber.connect("tcp://10.100.102.177:7779");
  		System.out.println("Connected successfully");
  		subscriber.close();
  		context.term();
    }
}
