/*
 * Stand-in replacement of the maker's own RSA public key type. JDK and Bouncy Castle RSA keys are
 * java.security.interfaces.RSAPublicKey and never reach the callers' branch for this type.
 */
package com.ixvolix.security.crypto.pkcs.pkcs1;

import java.math.BigInteger;
import java.security.PublicKey;

public interface RSAPublicKey extends PublicKey {

    BigInteger getPublicExponent();
}
