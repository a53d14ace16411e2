/*
 * Builds JAX-WS client proxies for annotated service interfaces against a given host and port. The
 * first lookup probes the server once to decide between plain HTTP, SSL with verified
 * certificates, and SSL that needed accept-all certificate handling; the result is kept in static
 * state that every later lookup shares. Each lookup downloads the WSDL into a cached temporary
 * file, creates the port from that file, and then pins the endpoint address and sets CXF timeouts.
 * When the probe found only the accept-all route working, the same socket factory and hostname
 * verifier are applied to both the WSDL download and the CXF conduit.
 */
package com.obnedor.client.webservicelocator;

import com.obnedor.framework.webserviceutilities.EclipseWebServiceClient;
import com.obnedor.framework.webserviceutilities.WebServiceException;
import com.intuit.dms.framework.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.jws.WebService;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.message.Message;
import org.apache.cxf.service.factory.ServiceConstructionException;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

public class WebServiceLocator {
    /**
     * We might not know yet if we are dealing with an SSL context.
     */
    private static Boolean isSsl = null;
    /**
     * The two flags are null until the probe runs. After it, isSsl selects https and isSecure
     * records whether certificate checks passed without the accept-all fallback; isSsl=true with
     * isSecure=false means that fallback is in use.
     */
    private static volatile Boolean isSecure = null;

    /**
     * A simple mutex-protected cache of wsdl files that should be good enough
     * for our purposes.
     */
    private static Hashtable<URL, File> wsdlCache = new Hashtable<URL, File>();
    /**
     * Held for the whole download in getWsdl, so two threads never fetch the same WSDL at once.
     */
    private static Object wsdlLock = new Object();

    /**
     * Look up a web server endpoint given a server address and port via namespace and name.
     * @param serverAddress
     * @param httpPort
     * @param serviceClass
     * @return
     * @throws WebServiceException
     */
    public static <E> E findServiceEndpoint(String serverAddress, int httpPort, Class<E> serviceClass) throws WebServiceException {
        LOGGER.debug("Looking up web service for " + serviceClass.getCanonicalName());

        // Each of these returns "" when its annotation data is missing. getWsdlUri also returns ""
        // when the namespace lacks the expected prefix, so any of these cases ends in the
        // invalid-interface exception below.
        String namespace = getNamespace(serviceClass);
        String serviceName = getServiceName(serviceClass);
        String wsdlUri = getWsdlUri(serviceClass);

        // check to see if anything was missed or defaulted
        if (!namespace.equals("") && !serviceName.equals("") && !wsdlUri.equals(""))
        {
            E endpoint = null;
            try
            {
                URL url;
                // The first call probes the server and decides the scheme for every later lookup
                // in this JVM.
                if (isSsl(serverAddress, httpPort))
                    url = new URL(createUrlString("https://", serverAddress, httpPort, wsdlUri + "?wsdl"));
                else
                    url = new URL(createUrlString("http://", serverAddress, httpPort, wsdlUri + "?wsdl"));
                // Only ServiceConstructionException is retried. With retries=3, a first failure
                // logs "Retries left=2", a second logs "Retries left=1", and a third brings the
                // count to 0 and rethrows; that exception is then wrapped below.
                int retries = 3;
                while(retries > 0) {
                	try {
		                File wsdl = getWsdl(url);
		                URL wsdlUrl = wsdl.toURI().toURL();
		                // The service is built from the downloaded local copy, so the SSL settings
		                // applied in getWsdl also cover the WSDL fetch.
		                Service service = Service.create(wsdlUrl, new QName(namespace, serviceName));
		                endpoint = service.getPort(serviceClass);
		                break;
                	} catch(ServiceConstructionException err) {
                		if(--retries > 0) {
                			LOGGER.error("Failure opening webservice connection.  Retries left=" + retries);
                			continue;
                		}
                		throw err;
                	}
                }
            }
            catch (Exception | Error e)
            {
                // Anything thrown by the probe, the download or port creation is wrapped here,
                // including the Error that isSsl raises for unexpected I/O.
                throw new WebServiceException("Error locating web service: " + serviceClass.getName() +
                    ".  Please contact system adminstrator", e);
            }

            //
            // force the web service port to use the specified server address so that
            // we don't get inappropriate redirection by the service container
            //
            if (endpoint instanceof BindingProvider)
            {
                BindingProvider bp = (BindingProvider) endpoint;
                bp.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                    createUrlString(getServerConnectionType() + "//", serverAddress, httpPort, wsdlUri));

                Client client = ClientProxy.getClient(endpoint);
                HTTPConduit http = (HTTPConduit) client.getConduit();
                HTTPClientPolicy hcp = new HTTPClientPolicy();
                // CXF takes these in milliseconds: 30 seconds to connect and eight hours to
                // receive.
                hcp.setConnectionTimeout(30000);
                hcp.setReceiveTimeout(28800000);
                http.setClient(hcp);
                if(Boolean.parseBoolean(System.getProperty("com.obnedor.cxf.ignoreRedirect", "false"))) {
                	hcp.setAutoRedirect(false);
                }
                // This applies only when the probe needed the accept-all route; a verified SSL or
                // plain HTTP connection keeps the default TLS settings.
                if (isSsl && !isSecure) {
                    TLSClientParameters parameters = new TLSClientParameters();
                    parameters.setSSLSocketFactory(getUnsafeSocketFactory());
                    parameters.setHostnameVerifier(getUnsafeHostnameVerifier());
                    http.setTlsClientParameters(parameters);
                }
                return endpoint;
            }
            else
            {
                throw new WebServiceException("Web Service Endpoint is not BindingProvider " +
                    "so the endpoint address could not be set: " + serviceClass.getName() +
                    ".  Check that the client implementation is using pure Java 6 or greater web service libraries.");
            }
        }
        else
        {
            throw new WebServiceException("Invalid Web Service Interface. " +
                "Please check the WebService annotation metadata to " +
                "ensure Web Service is configured correctly:\n" +
                "Service Interface: " + serviceClass.getName() + "\n" +
                "namespace: " + namespace + "\n" +
                "serviceName: " + serviceName + "\n" +
                "wsdlUri: " + wsdlUri
            );
        }
    }

    /**
     * Returns the local copy of a WSDL, keyed by the full URL including "?wsdl". A cached file is
     * reused only while it still exists on disk; otherwise the WSDL is downloaded again into a new
     * temporary file.
     */
    private static synchronized File getWsdl(URL wsdlUrl) throws WebServiceException {
        synchronized (wsdlLock) {
            File wsdl = wsdlCache.get(wsdlUrl);
            if (wsdl != null && wsdl.exists()) {
                return wsdl;
            }
            try {
                // Each download gets its own temporary file, which is removed when the JVM exits.
                wsdl = File.createTempFile("ecl", ".xml");
                wsdl.deleteOnExit();
            } catch (IOException err) {
                throw new WebServiceException("Error negotiating server connection", err);
            }
            try {
                URLConnection conn = wsdlUrl.openConnection();
                // This mirrors the probe's outcome, so the download succeeds against the same
                // servers the probe accepted.
                if (isSsl && !isSecure && conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection)conn).setSSLSocketFactory(getUnsafeSocketFactory());
                    ((HttpsURLConnection)conn).setHostnameVerifier(getUnsafeHostnameVerifier());
                }
                try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                     FileOutputStream out = new FileOutputStream(wsdl)) {
                    byte data[] = new byte[16 * 1024];
                    int bytesRead;
                    while ((bytesRead = in.read(data, 0, data.length)) != -1)
                    {
                        out.write(data, 0, bytesRead);
                    }
                }
            } catch (IOException err) {
                // The query string is stripped from the URL for the error message.
                throw new WebServiceException("Error negotiating server connection for " + wsdlUrl.toString().split("\\?")[0], err);
            }

            // Only a fully copied file is cached; a failed download throws before this point and
            // leaves no entry.
            wsdlCache.put(wsdlUrl, wsdl);
            return wsdl;
        }
    }

    @Deprecated
    public static HostnameVerifier getUnsafeHostnameVerifier() {
        // Accepts every host name, whatever the session.
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) { return true; }
        };
    }

    /**
     * Both check methods return without throwing, so every certificate chain is accepted. The
     * constructor refuses to build one once the probe has set isSecure to true, which makes
     * getUnsafeSocketFactory throw IllegalStateException in that state.
     */
    private final static class NaieveTrustManager implements X509TrustManager {
        private NaieveTrustManager() {
            if (isSecure != null && isSecure) throw new IllegalStateException();
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
            // no-op
        }
        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
            // no-op
        }
    }

    @Deprecated
    public static SSLSocketFactory getUnsafeSocketFactory() throws WebServiceException {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Each call builds a new TLS context whose only trust manager is the accept-all one,
            // with no key managers.
            TrustManager[] trustAllCerts = new TrustManager[] { new NaieveTrustManager() };
            sc.init(null, trustAllCerts, new SecureRandom());

            // Create an ssl socket factory with our all-trusting manager
            return sc.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException err) {
            throw new WebServiceException("Error negotiating server connection", err);
        }
    }

    private static boolean isSsl(String serverAddress, int httpPort) throws MalformedURLException, IOException {
        // isSecure is set after isSsl, so once it is known both are
        if (isSecure == null) {
            synchronized (WebServiceLocator.class) {
                // A thread that waited on the lock returns the earlier thread's answer instead of
                // probing again.
                if (isSsl != null) return isSsl;
                try {
                    URL testUrl = new URL("https://"+serverAddress+":"+httpPort+"/DoYouSpeakSSL");
                    // A normal certificate check runs here. Reaching the lines after this try
                    // without an exception means the content was read over trusted SSL.
                    testUrl.getContent();
                } catch (SSLHandshakeException err) {
                    LOGGER.error("Secure SSL initilization failed, treating as insecure SSL", err);
                    // try it again, although it should work and return an "expected" error
                    URL testUrl = new URL("https://"+serverAddress+":"+httpPort+"/DoYouSpeakSSL");
                    try {
                        URLConnection conn = testUrl.openConnection();
                        if (conn instanceof HttpsURLConnection) {
                            ((HttpsURLConnection)conn).setSSLSocketFactory(getUnsafeSocketFactory());
                            ((HttpsURLConnection)conn).setHostnameVerifier(getUnsafeHostnameVerifier());
                        }
                        try (InputStream is = conn.getInputStream();
                             BufferedInputStream in = new BufferedInputStream(is)) {
                            byte data[] = new byte[16 * 1024];
                            int bytesRead;
                            // The body is only drained; reaching its end shows that the connection
                            // works.
                            while ((bytesRead = in.read(data, 0, data.length)) != -1)
                            {
                            }
                        }
                    } catch (SSLHandshakeException | SocketException errb) {
                        LOGGER.error("Insecure SSL initilization failed, treating as obscured HTTP", 
                            new Error("SSL or related fault", errb));
                        // Even the accept-all handshake failed, so the server is treated as plain
                        // HTTP.
                        isSsl = false;
                        isSecure = false;
                        return isSsl;
                    } catch (FileNotFoundException e) {
                        // expected: the server answered over insecure SSL
                    } catch (WebServiceException errb) {
                        throw new Error("Error negotiating server connection", errb);
                    }
                    // Reached after a 404 or a full read over the accept-all route: SSL is
                    // available but not verified.
                    isSsl = true;
                    isSecure = false;
                    return isSsl;
                } catch (SSLException | SocketException err) {
                    // SSLHandshakeException is caught by the earlier clause; this one takes the
                    // remaining SSL and socket errors.
                    LOGGER.warn("Failure incurred while negotiating SSL at https://" + serverAddress +":"+httpPort + " - assuming HTTP");
                    isSsl = false;
                    isSecure = false;
                    return isSsl;
                } catch (FileNotFoundException expected) {
                    // The probe path does not exist on the server, so the 404 proves that a
                    // verified TLS session was set up.
                    LOGGER.info("https://" + serverAddress +":"+httpPort + " supports secure SSL");
                    isSsl = true;
                    isSecure = true;
                    return isSsl;
                } catch (IOException err) {
                    // Other I/O failures stop the lookup rather than guessing a scheme.
                    throw new Error("Error negotiating server connection", err);
                }
                // getContent returned normally, so SSL is treated as verified.
                LOGGER.info("Unexpected non-error while testing for SSL, assuming SSL valid");
                isSsl = true;
                isSecure = true;
            }
        }
        return isSsl;
    }

    /**
     * Set the timeout for the web service.
     * @param serviceEndpoint
     * @param timeout
     */
    public static void setServiceTimeout(Object serviceEndpoint, int timeout)
    {
        // set request timeout
        if (serviceEndpoint instanceof BindingProvider)
        {
            ((BindingProvider)serviceEndpoint).getRequestContext().put(
                Message.RECEIVE_TIMEOUT, timeout);
        }
    }

    /**
     * Get the target namespace of the web service
     * @param serviceClass
     * @return
     */
    private static String getNamespace(Class<?> serviceClass)
    {
        // The targetNamespace of EclipseWebServiceClient wins when it is non-empty; otherwise the
        // one from WebService is used, and "" if neither annotation is present.
        String namespace = null;

        // check to see if the namespace was specified in the EclipseWebServiceClient annotation
        EclipseWebServiceClient wscAnnotation = serviceClass.getAnnotation(EclipseWebServiceClient.class);
        if (wscAnnotation != null)
        {
            namespace = wscAnnotation.targetNamespace();

            // return if found
            if (namespace != null && !namespace.isEmpty())
            {
                return namespace;
            }
        }

        // check for the namespace in the WebService annotation
        WebService wsAnnotation = serviceClass.getAnnotation(WebService.class);
        if (wsAnnotation != null)
        {
            namespace = wsAnnotation.targetNamespace();
        }

        // set to blank if neither were specified
        return (namespace == null) ? "" : namespace;
    }

    /**
     * Return the service name of the web service
     * @param serviceClass
     * @return
     */
    private static String getServiceName(Class<?> serviceClass)
    {
        String serviceName = null;

        // check to see if the service name was specified in the EclipseWebServiceClient annotation
        EclipseWebServiceClient wscAnnotation = serviceClass.getAnnotation(EclipseWebServiceClient.class);
        if (wscAnnotation != null)
        {
            // As with the namespace, a non-empty value here overrides WebService.name().
            serviceName = wscAnnotation.webServiceName();

            // return if found
            if (serviceName != null && !serviceName.isEmpty())
            {
                return serviceName;
            }
        }

        // check for the service name in the WebService annotation
        WebService wsAnnotation = serviceClass.getAnnotation(WebService.class);
        if (wsAnnotation != null)
        {
            serviceName = wsAnnotation.name();
        }

        // set to blank if neither were specified
        return (serviceName == null) ? "" : serviceName;
    }

    /**
     * Build the URI so that we can determine the wsdl location
     *
     * @param serviceClass
     * @return
     */
    private static String getWsdlUri(Class<?> serviceClass)
    {
        String namespace = null;
        String serviceName = null;
        String uri = null;

        // allow the EclipseWebServiceClient annotation to override the namespace
        EclipseWebServiceClient wscAnnotation = serviceClass.getAnnotation(EclipseWebServiceClient.class);
        // When EclipseWebServiceClient is present, its targetNamespace and wsdlNameHint are used
        // as they are, with no fallback to WebService, so an empty hint yields "".
        if (wscAnnotation == null)
        {
            namespace = getNamespace(serviceClass);
            serviceName = getServiceName(serviceClass);
        }
        else
        {
            // check for namespace and service name in the annotation
            namespace = wscAnnotation.targetNamespace();
            serviceName = wscAnnotation.wsdlNameHint();
        }

        // make sure we found the required info
        if (namespace != null && namespace.startsWith("http://www.obnedor.com")
            && serviceName != null && !serviceName.equals(""))
        {
            // The path is the namespace from index 25 onward, a slash, and then the service name.
            uri = String.format("%s/%s", namespace.substring(25), serviceName);
        }
        else
        {
            uri = "";
        }

        return uri;
    }

    /**
     * Create the url string for the given connection type, server address, and context path.
     * @param protocol
     * @param serverAddress
     * @param contextPath
     * @return
     */
    public static String createUrlString(String protocol, String serverAddress, int httpPort, String contextPath)
    {
        StringBuilder url = new StringBuilder(protocol);
        url.append(serverAddress);
        if (httpPort != 80) url.append(":").append(httpPort);
        if (!contextPath.startsWith("/")) url.append("/");
        url.append(contextPath);
        return url.toString();
    }

    /**
     * Return http or https based on server connection settings
     * @return
     */
    public static String getServerConnectionType()
    {
        // This reads the probe result, so it needs findServiceEndpoint to have run first; before
        // that isSsl is null.
        return isSsl ? "https:" : "http:";
    }

    public static boolean isServerConnectionSecure() {
        // True only when the probe verified certificates without the accept-all fallback.
        return isSsl && isSecure;
    }

    /**
     * Shared by the probe, the retry loop and the lookup logging.
     */
    static final Logger LOGGER = Logger.getLogger(WebServiceLocator.class);
}
