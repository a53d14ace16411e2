/**
 * Declares the client locator module, exporting its package and requiring the JAX-WS, CXF HTTP,
 * logging and web service utility modules.
 */
module eclipse.client.WebServiceLocator {
	requires java.jws;
	requires java.xml.ws;
	requires java.xml;
	requires jdk.crypto.mscapi;
	requires org.apache.cxf.frontend.simple;
	requires org.apache.cxf.transport.http;
	requires eclipse.framework.Logging;
	requires eclipse.framework.WebServiceUtilities;
	exports com.obnedor.client.webservicelocator;
	uses java.security.Provider;
}
