package com.obnedor.client.webservicelocator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnedor.client.webservicelocator.example.Greeter;
import com.obnedor.client.webservicelocator.example.LocatorExample;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.Test;

/** Plain http: the SSL probe fails over to http. A JVM of its own. */
class HttpLocatorTest {

    static File[] cachedWsdls() {
        return new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.matches("ecl.*\\.xml"));
    }

    @Test
    void locatesAndCallsTheServiceOverHttp() throws Exception {
        int port = LocatorExample.freePort();
        Endpoint endpoint = LocatorExample.publish("http", port);
        try {
            int wsdlsBefore = cachedWsdls().length;
            Greeter greeter = WebServiceLocator.findServiceEndpoint("localhost", port, Greeter.class);
            assertEquals("The example server got: hi", greeter.greet("hi"));
            assertEquals("http:", WebServiceLocator.getServerConnectionType());
            assertFalse(WebServiceLocator.isServerConnectionSecure());

            Map<String, Object> context = ((BindingProvider) greeter).getRequestContext();
            assertEquals("http://localhost:" + port + "/example/greeter", context.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
            WebServiceLocator.setServiceTimeout(greeter, 1234);
            assertEquals(1234, context.get("com.sun.xml.internal.ws.request.timeout"));

            File[] wsdls = cachedWsdls();
            assertEquals(wsdlsBefore + 1, wsdls.length);
            WebServiceLocator.findServiceEndpoint("localhost", port, Greeter.class);
            assertEquals(wsdls.length, cachedWsdls().length, "the WSDL is fetched once");
            assertTrue(Files.readString(wsdls[0].toPath()).contains("GreeterService"));
        } finally {
            endpoint.stop();
        }
        assertEquals("http://host/ws", WebServiceLocator.createUrlString("http://", "host", 80, "ws"));
    }
}
