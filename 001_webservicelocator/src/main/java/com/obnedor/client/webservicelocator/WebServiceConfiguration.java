/*
 * Reads the bootstrap settings once, when the class is first loaded, and exposes them through
 * static getters. The version comes from an environment variable and then a system property,
 * defaulting to "N/A"; the connection type comes only from the environment. The SSL mode is worked
 * out eagerly in the static block and cached, so later calls to getBootstrapSslMode return the
 * same value.
 */
package com.obnedor.client.webservicelocator;

import java.util.Map;

/**
 * Return important configuration values to the client.
 */
public class WebServiceConfiguration {
    public static final String BOOTSTRAP_VERSION_ENV ="SOLAR_BOOT_VER";
    public static final String BOOTSTRAP_VERSION_PROPERTY ="com.obnedor.solar.bootstrap.version";
    public static final String BOOTSTRAP_SSL_ENV ="SOLAR_BOOT_SSL_MODE";
    public static final String BOOTSTRAP_CONNECTION_TYPE_ENV = "SOLAR_BOOT_CONN_TYPE";

    public static final String BOOTSTRAP_SECURITY_STATE = "SOLAR_AT_HOME";
    public static final String BOOTSTRAP_SECURITY_STATE_PROPERTY = "com.obnedor.bootstrap.at.home";

    /**
     * These fields must stay declared above the static block: initializers run in textual order,
     * so a null initializer placed after the block would wipe out the SSL mode it computes.
     */
    private static String bootstrapVersion = null;
    private static SslMode bootstrapSslMode = null;
    private static String bootstrapConnectionType = null;

    static {
        Map<String, String> env = System.getenv();
        bootstrapVersion = env.get(BOOTSTRAP_VERSION_ENV);
        if (bootstrapVersion == null) {
            bootstrapVersion = System.getProperty(BOOTSTRAP_VERSION_PROPERTY, "N/A");
        }
        bootstrapConnectionType = env.get(BOOTSTRAP_CONNECTION_TYPE_ENV);

        // pre-calculate SSL mode
        getBootstrapSslMode();
    }

    public enum SslMode {
      AVAILABLE,
      REQUIRED,
      SUPPORT_MODE,
      UNKNOWN
    };

    public static String getBootstrapConnectionType () {
        return bootstrapConnectionType;
    }

    public static SslMode getBootstrapSslMode() {
        if (bootstrapSslMode == null) {
            Map<String, String> env = System.getenv();
            String sslMode = env.get(BOOTSTRAP_SSL_ENV);

            // A null value is handled before the switch because switching on a null String throws.
            // bootstrapVersion is never null here, thanks to the "N/A" default, so
            // equalsIgnoreCase is safe. For example, with no SSL variable, a version of
            // "development" gives SUPPORT_MODE and "N/A" gives UNKNOWN.
            if (sslMode == null) {
                if (bootstrapVersion.equalsIgnoreCase("Development")) {
                    bootstrapSslMode = SslMode.SUPPORT_MODE;
                } else {
                    bootstrapSslMode = SslMode.UNKNOWN;
                }
            } else {
                switch (sslMode) {
                    case "v1.0":
                        /**
                         * we have major ssl support
                         */
                        bootstrapSslMode = SslMode.AVAILABLE;
                        break;
                    case "v1.1" :
                        /**
                         * SSL is required only when the security state variable (or property) is set.
                         */
                        String secState = env.get(BOOTSTRAP_SECURITY_STATE);
                        // The environment variable takes precedence over the system property, and
                        // an empty string counts as unset.
                        if (secState == null) {
                            secState = System.getProperty(BOOTSTRAP_SECURITY_STATE_PROPERTY);
                        }
                        if ((secState != null) && (!secState.isEmpty())) {
                            bootstrapSslMode = SslMode.REQUIRED;
                        } else {
                            bootstrapSslMode = SslMode.SUPPORT_MODE;
                        }
                        break;
                    // Any other value, such as "v2.0", is treated exactly as if the variable were
                    // absent.
                    default:
                        if (bootstrapVersion.equalsIgnoreCase("Development")) {
                            bootstrapSslMode = SslMode.SUPPORT_MODE;
                        } else {
                            bootstrapSslMode = SslMode.UNKNOWN;
                        }
                }
            }
        }
        return bootstrapSslMode;
    }

    public static String getBootstrapVersion() {
        return bootstrapVersion;
    }

}
