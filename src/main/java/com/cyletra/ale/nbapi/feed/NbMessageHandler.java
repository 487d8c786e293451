/*
 * Declares an empty public class with no members of its own.
 */
package com.cyletra.ale.nbapi.feed;

public class NbMessageHandler {

}
