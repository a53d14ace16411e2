/*
 * Echoes the caller's text behind a fixed prefix, under the service and port names that the
 * Greeter client annotation expects.
 */
package com.obnedor.client.webservicelocator.example;

import javax.jws.WebService;

/** The example server's implementation of Greeter. */
@WebService(serviceName = "GreeterService", portName = "GreeterPort", targetNamespace = Greeter.NAMESPACE,
        endpointInterface = "com.obnedor.client.webservicelocator.example.Greeter")
public class GreeterService implements Greeter {
    @Override
    public String greet(String text) {
        // Tests compare the whole answer, so a change to this prefix breaks their expected
        // strings.
        return "The example server got: " + text;
    }
}
