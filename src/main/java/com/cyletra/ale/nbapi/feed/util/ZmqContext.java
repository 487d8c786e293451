package com.cyletra.ale.nbapi.feed.util;

import org.zeromq.ZMQ;

/**
 * The one ZeroMQ context of the process; every socket of the feed is made from it.
 */
public final class ZmqContext {

    private static final ZMQ.Context CONTEXT = ZMQ.context(1);

    private ZmqContext() {
    }

    public static ZMQ.Context getCurrent() {
        return CONTEXT;
    }
}
