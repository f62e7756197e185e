/*
 * Drives ALPN through two reflected methods handed in by the caller: one sets the protocol names
 * on a socket's SSL parameters, the other reads the negotiated protocol back from the socket.
 * Reflection failures surface as assertion errors rather than checked exceptions.
 */
package tls;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import okhttp3.Protocol;
import okhttp3.internal.Util;
import okhttp3.internal.platform.Platform;

/**
 * Platform that sets and reads the application protocols through reflected methods.
 */
final class ReflectionPlatform extends Platform {
    final Method setApplicationProtocolsMethod;

    final Method getApplicationProtocolMethod;

    ReflectionPlatform(Method setApplicationProtocolsMethod, Method getApplicationProtocolMethod) {
        this.setApplicationProtocolsMethod = setApplicationProtocolsMethod;
        this.getApplicationProtocolMethod = getApplicationProtocolMethod;
    }

    @Override
    public void configureTlsExtensions(SSLSocket sslSocket, String hostname, List<Protocol> protocols) {
        try {
            SSLParameters sslParameters = sslSocket.getSSLParameters();

            // Enable ALPN.
            List<String> names = Platform.alpnProtocolNames(protocols);
            // The name array is wrapped in an Object[] so invoke passes it as the single argument
            // instead of spreading it as varargs; ["h2", "http/1.1"] arrives as one String[].
            setApplicationProtocolsMethod.invoke(sslParameters, new Object[]{
                    names.toArray(new String[names.size()])
            });

            // The protocol list reaches the socket only through this write-back of the parameters.
            sslSocket.setSSLParameters(sslParameters);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw Util.assertionError("unable to set ssl parameters", e);
        }
    }

    @Nullable
    @Override
    public String getSelectedProtocol(SSLSocket socket) {
        try {
            String protocol = (String) getApplicationProtocolMethod.invoke(socket);

            // An empty protocol means no application protocol is in use.
            if (protocol == null || protocol.equals("")) {
                return null;
            } else {
                return protocol;
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw Util.assertionError("unable to get selected protocols", e);
        }
    }
}
