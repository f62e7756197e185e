/*
 * Plugs Conscrypt into OkHttp's platform hooks: the factory method returns an instance only when
 * the library is both on the classpath and usable, and each socket hook acts only on Conscrypt
 * sockets, leaving others untouched. SSL contexts come from a fresh Conscrypt provider that
 * supplies its own trust manager.
 */
package tls;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;

import org.conscrypt.Conscrypt;

/**
 * Platform using Conscrypt, if it is available.
 */
public final class ConscryptPlatform extends Platform {
    public static ConscryptPlatform buildIfAvailable() {
        try {
            // Probes for the class by name first, so a missing library yields null instead of
            // failing when Conscrypt is referenced below.
            Class.forName("org.conscrypt.Conscrypt");
        } catch (ClassNotFoundException e) {
            return null;
        }

        if (!Conscrypt.isAvailable()) {
            return null;
        }

        return new ConscryptPlatform();
    }

    private ConscryptPlatform() {
    }

    @Override
    public void configureSslSocketFactory(SSLSocketFactory socketFactory) {
        if (!Conscrypt.isConscrypt(socketFactory)) {
            return;
        }

        Conscrypt.setUseEngineSocket(socketFactory, true);
    }

    @Override
    public void configureTlsExtensions(SSLSocket sslSocket, String hostname,
                                   List<Protocol> protocols) {
        if (!Conscrypt.isConscrypt(sslSocket)) {
            return;
        }

        // Session tickets and the hostname are set only when a hostname is given; ALPN is set
        // either way.
        if (hostname != null) {
            Conscrypt.setUseSessionTickets(sslSocket, true);
            Conscrypt.setHostname(sslSocket, hostname);
        }

        // Enable ALPN.
        Conscrypt.setApplicationProtocols(sslSocket, (String[]) Platform.alpnProtocolNames(protocols).toArray(new String[0]));
    }

    @Override
    public SSLContext getSSLContext() {
        try {
            // Asks for TLSv1.3 first and falls back to generic TLS; if both fail, the thrown
            // exception carries the first failure as its cause.
            return SSLContext.getInstance("TLSv1.3", newProvider());
        } catch (NoSuchAlgorithmException e) {
            try {
                return SSLContext.getInstance("TLS", newProvider());
            } catch (NoSuchAlgorithmException e2) {
                throw new IllegalStateException("No TLS provider", e);
            }
        }
    }

    private static Provider newProvider() {
        return Conscrypt.newProviderBuilder()
                .provideTrustManager()
                .build();
    }

    @Nullable
    @Override
    public String getSelectedProtocol(SSLSocket socket) {
        // Non-Conscrypt sockets report no selected protocol.
        if (!Conscrypt.isConscrypt(socket)) {
            return null;
        }

        return Conscrypt.getApplicationProtocol(socket);
    }
}
