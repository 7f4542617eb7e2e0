/*
 * Stand-in replacement of the maker's class Registry: the shared random source, handed on to the
 * JDK's java.security.SecureRandom.
 */
package com.ixvolix.security.provider;

import java.security.SecureRandom;

public class Registry {

    private static SecureRandom random;

    public static synchronized SecureRandom getSecureRandom() {
        if (random == null) {
            random = new SecureRandom();
        }
        return random;
    }
}
