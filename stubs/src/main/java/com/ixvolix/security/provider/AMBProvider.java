/*
 * Stand-in replacement of the maker's "AMB" security provider. It hands every service on to
 * Bouncy Castle (all but CertificateFactory, so the JDK's X.509 factory stays in use).
 */
package com.ixvolix.security.provider;

import java.security.Provider;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AMBProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public AMBProvider() {
        super("AMB", "1.0", "AMB security provider (Bouncy Castle services)");
        for (Map.Entry<Object, Object> e : new BouncyCastleProvider().entrySet()) {
            String key = e.getKey().toString();
            if (!key.startsWith("CertificateFactory.") && !key.startsWith("Alg.Alias.CertificateFactory.")
                    && !key.startsWith("Provider.")) {
                put(key, e.getValue());
            }
        }
    }
}
