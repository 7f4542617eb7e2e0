/*
 * Stand-in replacement of the maker's ASN1Exception: a plain java.lang.Exception.
 */
package com.ixvolix.asn1.exceptions;

public class ASN1Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public ASN1Exception(String message) {
        super(message);
    }
}
