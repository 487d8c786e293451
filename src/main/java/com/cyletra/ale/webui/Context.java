/*
 * Defines the steps and state a site-fetch driver uses: ping, fetch, serialize, done.
 */
package com.cyletra.ale.webui;

interface Context {
    boolean doAutositeFetch();
    
    boolean doSerialize();
    
    State state();

    void setState(State state);

    boolean ping();

    boolean done();
}
