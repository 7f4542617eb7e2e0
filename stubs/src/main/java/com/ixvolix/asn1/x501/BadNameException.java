/*
 * Stand-in replacement of the maker's BadNameException: a plain java.lang.Exception, thrown by
 * Name(String) for a name Bouncy Castle cannot parse.
 */
package com.ixvolix.asn1.x501;

public class BadNameException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadNameException(String message) {
        super(message);
    }
}
