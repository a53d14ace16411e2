/*
 * Declares the greeting contract that the example server implements and the locator builds clients
 * for. Both annotations name one namespace, so the server and the client agree on where the WSDL
 * lives.
 */
package com.obnedor.client.webservicelocator.example;

import com.obnedor.framework.webserviceutilities.EclipseWebServiceClient;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The example's service interface. The locator finds its WSDL at /example/greeter: the part of
 * the namespace after http://www.obnedor.com/ws, then the WSDL name hint.
 */
@WebService(name = "Greeter", targetNamespace = Greeter.NAMESPACE)
@EclipseWebServiceClient(targetNamespace = Greeter.NAMESPACE, webServiceName = "GreeterService",
        wsdlNameHint = "greeter")
public interface Greeter {
    /**
     * Used by both annotations here and by GreeterService, so the server side and the client side
     * always keep one namespace.
     */
    String NAMESPACE = "http://www.obnedor.com/ws/example";

    @WebMethod
    String greet(@WebParam(name = "text") String text);
}
