/*
 * Publishes Greeter over https with a freshly generated certificate that is in no trust store. The
 * locator must still pick https: but report the connection as not secure. The proxy's address
 * keeps the https scheme, and its conduit carries TLS client parameters with the locator's own
 * socket factory and hostname verifier, through which the call then succeeds.
 */
package com.obnedor.client.webservicelocator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obnedor.client.webservicelocator.example.Greeter;
import com.obnedor.client.webservicelocator.example.LocatorExample;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.junit.jupiter.api.Test;

/** https with a certificate that the JVM does not trust: insecure SSL. A JVM of its own. */
class UntrustedHttpsLocatorTest {

    @Test
    void fallsBackToTheUnsafeTrustManager() throws Exception {
        int port = LocatorExample.freePort();
        Endpoint endpoint = LocatorExample.publish("https-untrusted", port);
        try {
            Greeter greeter = WebServiceLocator.findServiceEndpoint("localhost", port, Greeter.class);
            assertEquals("https:", WebServiceLocator.getServerConnectionType());
            assertFalse(WebServiceLocator.isServerConnectionSecure());
            assertEquals("https://localhost:" + port + "/example/greeter",
                    ((BindingProvider) greeter).getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
            // Non-null here, unlike in the https-trusted case; this difference is what separates
            // the two modes.
            TLSClientParameters tls = ((HTTPConduit) ClientProxy.getClient(greeter).getConduit()).getTlsClientParameters();
            assertNotNull(tls.getSSLSocketFactory());
            assertNotNull(tls.getHostnameVerifier());
            // The call can succeed only through these parameters, because the JVM's default trust
            // store does not hold this certificate.
            assertEquals("The example server got: hi", greeter.greet("hi"));
        } finally {
            endpoint.stop();
        }
    }
}
