/*
 * Stand-in replacement of the maker's own RSA private key type (no members are called). JDK and
 * Bouncy Castle RSA keys are java.security.interfaces.RSAPrivateKey and never reach this branch.
 */
package com.ixvolix.security.crypto.pkcs.pkcs1;

import java.security.PrivateKey;

public interface RSAPrivateKey extends PrivateKey {
}
