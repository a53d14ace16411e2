/*
 * Publishes the example Greeter over plain http and checks four things: the locator builds a
 * working proxy, reports http: as not secure, points the proxy at the published address and
 * fetches the WSDL into the temp folder only once. A second test shows that setServiceTimeout
 * limits a call on a proxy that the locator returned.
 */
package com.obnedor.client.webservicelocator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnedor.client.webservicelocator.example.Greeter;
import com.obnedor.client.webservicelocator.example.LocatorExample;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.Test;

/** Plain http: the SSL probe fails over to http. A JVM of its own. */
class HttpLocatorTest {

    /**
     * Files in java.io.tmpdir whose names match ecl*.xml, taken as the locator's cached WSDLs; the
     * test compares their count before and after a lookup.
     */
    static File[] cachedWsdls() {
        return new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.matches("ecl.*\\.xml"));
    }

    @Test
    void locatesAndCallsTheServiceOverHttp() throws Exception {
        int port = LocatorExample.freePort();
        Endpoint endpoint = LocatorExample.publish("http", port);
        try {
            // Counted before the first lookup, because matching files from earlier runs count too.
            int wsdlsBefore = cachedWsdls().length;
            Greeter greeter = WebServiceLocator.findServiceEndpoint("localhost", port, Greeter.class);
            assertEquals("The example server got: hi", greeter.greet("hi"));
            assertEquals("http:", WebServiceLocator.getServerConnectionType());
            assertFalse(WebServiceLocator.isServerConnectionSecure());

            Map<String, Object> context = ((BindingProvider) greeter).getRequestContext();
            assertEquals("http://localhost:" + port + "/example/greeter", context.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));

            File[] wsdls = cachedWsdls();
            // Exactly one new file after the first lookup, and a second lookup with the same
            // arguments must add none.
            assertEquals(wsdlsBefore + 1, wsdls.length);
            WebServiceLocator.findServiceEndpoint("localhost", port, Greeter.class);
            assertEquals(wsdls.length, cachedWsdls().length, "the WSDL is fetched once");
            assertTrue(Files.readString(wsdls[0].toPath()).contains("GreeterService"));
        } finally {
            endpoint.stop();
        }
        assertEquals("http://host/ws", WebServiceLocator.createUrlString("http://", "host", 80, "ws"));
    }

    @WebService(serviceName = "GreeterService", portName = "GreeterPort", targetNamespace = Greeter.NAMESPACE,
            endpointInterface = "com.obnedor.client.webservicelocator.example.Greeter")
    public static class SlowGreeter implements Greeter {
        @Override
        public String greet(String text) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the interrupt is not lost when the call returns
                // early.
                Thread.currentThread().interrupt();
            }
            return text;
        }
    }

    @Test
    void theServiceTimeoutEndsASlowCall() throws Exception {
        int port = LocatorExample.freePort();
        Endpoint endpoint = Endpoint.publish("http://localhost:" + port + "/example/greeter", new SlowGreeter());
        try {
            Greeter greeter = WebServiceLocator.findServiceEndpoint("localhost", port, Greeter.class);
            // 500 ms against a 3000 ms server delay: the call must fail, and in under 2 s, so the
            // failure comes from the timeout and not from the server finishing.
            WebServiceLocator.setServiceTimeout(greeter, 500);
            long start = System.nanoTime();
            WebServiceException err = assertThrows(WebServiceException.class, () -> greeter.greet("hi"));
            assertTrue(System.nanoTime() - start < 2_000_000_000L, err.toString());
        } finally {
            endpoint.stop();
        }
    }
}
