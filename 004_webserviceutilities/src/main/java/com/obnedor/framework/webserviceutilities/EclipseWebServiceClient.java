/*
 * Declares a type annotation kept at run time, so code can read its three names by reflection.
 * Each name is the empty string when not given.
 */
package com.obnedor.framework.webserviceutilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a web service interface with what a client needs to find its endpoint: the target
 * namespace, the service name in the WSDL and the name under which the WSDL is published. An
 * empty value leaves the choice to the javax.jws.WebService annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EclipseWebServiceClient {
    String targetNamespace() default "";

    String webServiceName() default "";

    String wsdlNameHint() default "";
}
