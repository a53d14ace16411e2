/*
 * Runs a Greeter server and its client in one JVM. main takes a free port, publish starts the
 * server over the chosen transport, and then the locator is asked for a proxy on that same host
 * and port. For https, publish makes a fresh key pair with the JDK's keytool in a temporary folder
 * and hands it to CXF's Jetty engine for that port before the endpoint starts. The https-trusted
 * mode also builds a trust store from the exported certificate and points the JVM's trust store
 * properties at it. The tests reuse publish and freePort to start their own servers.
 */
package com.obnedor.client.webservicelocator.example;

import com.obnedor.client.webservicelocator.WebServiceLocator;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.xml.ws.Endpoint;

import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;

/**
 * The locator's example. It plays the application server: it publishes Greeter with CXF on
 * localhost, then finds it through WebServiceLocator as the client does, calls it with the text
 * and prints the answer and the connection that the locator chose.
 *
 * Usage: LocatorExample [http | https-untrusted | https-trusted] [text]
 *
 * https-untrusted serves a self-signed certificate that the JVM does not trust; https-trusted
 * serves the same kind of certificate and trusts it through javax.net.ssl.trustStore.
 */
public class LocatorExample {
    /**
     * One password for every keystore this class writes and reads, so keytool and keyManagers must
     * agree on it.
     */
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        // A first argument that does not start with https, such as ftp, serves plain http, and any
        // https value other than https-trusted, such as https-x, behaves like https-untrusted.
        String transport = args.length > 0 ? args[0] : "http";
        String text = args.length > 1 ? args[1] : "Hello";
        int port = freePort();
        // Published before the lookup because the locator reads the WSDL from the running server.
        Endpoint endpoint = publish(transport, port);
        try {
            Greeter greeter = WebServiceLocator.findServiceEndpoint("localhost", port, Greeter.class);
            System.out.println(greeter.greet(text));
            System.out.println("Connection type: " + WebServiceLocator.getServerConnectionType()
                    + ", secure: " + WebServiceLocator.isServerConnectionSecure());
        } finally {
            // Stops the server even when the lookup or the call throws.
            endpoint.stop();
        }
        // Reached only when the lookup and the call both returned, so exit status 0 means the
        // round trip worked.
        System.exit(0);
    }

    /** Publishes Greeter at /example/greeter on the port, over the transport. */
    public static Endpoint publish(String transport, int port) throws Exception {
        String scheme = "http";
        if (transport.startsWith("https")) {
            scheme = "https";
            // A new temporary folder on every call, so a repeated run never reuses an older key
            // store.
            Path folder = Files.createTempDirectory("locator-example");
            Path keyStore = folder.resolve("server.p12");
            // The certificate names localhost in both CN and SAN, which is the host the client
            // connects to; the validity is two days.
            keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD);
            TLSServerParameters tls = new TLSServerParameters();
            tls.setKeyManagers(keyManagers(keyStore));
            // Must run before Endpoint.publish, because the TLS parameters are registered for this
            // port and the Jetty engine on that port takes them up when the https endpoint starts
            // it.
            new JettyHTTPServerEngineFactory().setTLSServerParametersForPort(port, tls);
            if (transport.equals("https-trusted")) {
                Path certificate = folder.resolve("server.pem");
                Path trustStore = folder.resolve("trust.p12");
                // Exports the certificate as PEM text and imports it alone into a new PKCS12
                // store; -noprompt stops keytool waiting for a yes on stdin, which this process
                // never writes.
                keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", keyStore.toString(),
                        "-storepass", PASSWORD, "-file", certificate.toString());
                keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", certificate.toString(),
                        "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", PASSWORD);
                // These properties are JVM-wide, so they hold for every later TLS connection in
                // this JVM, the locator's included.
                System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            }
        }
        // The port in this URL is the one that the TLS parameters were registered for above.
        return Endpoint.publish(scheme + "://localhost:" + port + "/example/greeter", new GreeterService());
    }

    /**
     * Loads the PKCS12 store that keytool wrote and builds key managers from it with the
     * platform's default algorithm; the same password opens both the store and its private key.
     */
    static javax.net.ssl.KeyManager[] keyManagers(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        return factory.getKeyManagers();
    }

    /**
     * Runs the keytool of the running JDK from java.home, so no keytool has to be on the PATH.
     * stderr is merged into stdout and all output is read before waitFor, which keeps a full pipe
     * from blocking the child; a non-zero exit throws with that output.
     */
    static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed before returning,
     * so the caller can bind the number later.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
