/*
 * Publishes Greeter over https with its certificate added to the JVM trust store. It then checks
 * that the locator picks https:, reports the connection as secure, gives the client conduit no TLS
 * client parameters of its own and still completes a call.
 */
package com.obnedor.client.webservicelocator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnedor.client.webservicelocator.example.Greeter;
import com.obnedor.client.webservicelocator.example.LocatorExample;

import javax.xml.ws.Endpoint;

import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.junit.jupiter.api.Test;

/** https with the certificate trusted through javax.net.ssl.trustStore. A JVM of its own. */
class TrustedHttpsLocatorTest {

    @Test
    void usesSecureSsl() throws Exception {
        int port = LocatorExample.freePort();
        Endpoint endpoint = LocatorExample.publish("https-trusted", port);
        try {
            Greeter greeter = WebServiceLocator.findServiceEndpoint("localhost", port, Greeter.class);
            assertEquals("https:", WebServiceLocator.getServerConnectionType());
            assertTrue(WebServiceLocator.isServerConnectionSecure());
            // With no TLS client parameters on the conduit, the call relies on the JVM's default
            // trust settings, which publish pointed at the generated trust store.
            assertNull(((HTTPConduit) ClientProxy.getClient(greeter).getConduit()).getTlsClientParameters());
            assertEquals("The example server got: hi", greeter.greet("hi"));
        } finally {
            endpoint.stop();
        }
    }
}
