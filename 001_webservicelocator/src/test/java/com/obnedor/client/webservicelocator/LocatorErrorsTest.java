/*
 * Checks the locator's two error messages, both thrown as the framework's WebServiceException and
 * not the javax.xml.ws one. An interface whose @WebService names no namespace and no name is
 * refused as invalid, and a port with no listener gives an error that names the requested
 * interface.
 */
package com.obnedor.client.webservicelocator;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnedor.client.webservicelocator.example.Greeter;
import com.obnedor.client.webservicelocator.example.LocatorExample;
import com.obnedor.framework.webserviceutilities.WebServiceException;

import javax.jws.WebService;

import org.junit.jupiter.api.Test;

/** What the locator refuses, and a server that is not there. A JVM of its own. */
class LocatorErrorsTest {

    @WebService
    interface Unnamed {
        String greet(String text);
    }

    @Test
    void refusesAnInterfaceWithoutNamespaceOrName() {
        WebServiceException err = assertThrows(WebServiceException.class,
                () -> WebServiceLocator.findServiceEndpoint("localhost", 1, Unnamed.class));
        assertTrue(err.getMessage().startsWith("Invalid Web Service Interface."), err.getMessage());
    }

    @Test
    void reportsAServerThatDoesNotListen() throws Exception {
        // A port that was free a moment ago, with no server published on it.
        int port = LocatorExample.freePort();
        WebServiceException err = assertThrows(WebServiceException.class,
                () -> WebServiceLocator.findServiceEndpoint("localhost", port, Greeter.class));
        assertTrue(err.getMessage().startsWith("Error locating web service: " + Greeter.class.getName()), err.getMessage());
    }
}
