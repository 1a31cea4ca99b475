// Stands in for aSmack's org.jivesoftware.smack.AndroidConnectionConfiguration (not served by any
// registry): a Smack 3.2.1 ConnectionConfiguration for a host and port that trusts the platform's
// certificate store.
package org.jivesoftware.smack;

import java.io.File;
import java.security.KeyStore;

/**
 * The service name is the host. Certificates are checked against the trust store the platform
 * uses for every other TLS connection (the javax.net.ssl.trustStore settings); without those,
 * Smack's own default store stays in place.
 */
public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String host, int port) throws XMPPException {
        super(host, port);

        final String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore != null) {
            if (!new File(trustStore).canRead()) {
                throw new XMPPException("can't read trust store " + trustStore);
            }
            setTruststorePath(trustStore);
            setTruststoreType(System.getProperty("javax.net.ssl.trustStoreType",
                    KeyStore.getDefaultType()));
            final String password = System.getProperty("javax.net.ssl.trustStorePassword");
            if (password != null) {
                setTruststorePassword(password);
            }
        }
    }
}
