/*
 * Runs main in a child JVM for each case, with a chosen set of SOLAR_ variables and an optional -D
 * option, and compares what it prints with the expected SSL mode, version and connection type.
 * Each variable is first removed from the inherited environment, so a value set on the machine
 * that runs the tests cannot leak in; unset in the table means the variable stays absent.
 */
package com.obnedor.client.webservicelocator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The bootstrap settings, read once per JVM from the environment that the launcher hands the
 * client, or from system properties: each case runs in a JVM of its own (main below).
 */
class WebServiceConfigurationTest {

    /** Prints what WebServiceConfiguration read: SSL mode, version and connection type. */
    public static void main(String[] args) {
        // Printed without a newline so the parent can compare the whole output as one string.
        System.out.print(WebServiceConfiguration.getBootstrapSslMode() + " " + WebServiceConfiguration.getBootstrapVersion()
                + " " + WebServiceConfiguration.getBootstrapConnectionType());
    }

    /**
     * From the rows: v1.0 gives AVAILABLE, and v1.1 gives REQUIRED when the at-home value home
     * comes from the environment or from -Dcom.obnedor.bootstrap.at.home, and SUPPORT_MODE in its
     * other rows. Version Development gives SUPPORT_MODE even with v7.7. With no version variable
     * the version property is used, and with neither the version prints N/A and the mode UNKNOWN.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "unset", value = {
        "v1.0  | unset | 9.1.0       | unset | https: | AVAILABLE 9.1.0 https:",
        "v1.1  | home  | 9.1.0       | unset | https: | REQUIRED 9.1.0 https:",
        "v1.1  | ''    | 9.1.0       | unset | http:  | SUPPORT_MODE 9.1.0 http:",
        "v1.1  | unset | 9.1.0       | unset | http:  | SUPPORT_MODE 9.1.0 http:",
        "v1.1  | unset | 9.1.0       | -Dcom.obnedor.bootstrap.at.home=home | https: | REQUIRED 9.1.0 https:",
        "unset | unset | Development | unset | unset  | SUPPORT_MODE Development null",
        "v7.7  | unset | Development | unset | unset  | SUPPORT_MODE Development null",
        "unset | unset | unset       | -Dcom.obnedor.solar.bootstrap.version=9.2.0 | unset | UNKNOWN 9.2.0 null",
        "v7.7  | unset | unset       | unset | unset  | UNKNOWN N/A null" })
    void readsTheLaunchersSettings(String sslMode, String atHome, String version, String jvmOption,
            String connectionType, String expected) throws Exception {
        // The child uses the same java binary and class path as the test JVM, so it finds main
        // below and WebServiceConfiguration.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        if (jvmOption != null) {
            command.add(jvmOption);
        }
        command.add(WebServiceConfigurationTest.class.getName());
        // The child's stderr goes to the test's own stderr, so stdout holds only the printed
        // result.
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        Map<String, String> env = builder.environment();
        String[][] settings = { { "SOLAR_BOOT_SSL_MODE", sslMode }, { "SOLAR_AT_HOME", atHome },
                { "SOLAR_BOOT_VER", version }, { "SOLAR_BOOT_CONN_TYPE", connectionType } };
        for (String[] setting : settings) {
            env.remove(setting[0]);
            if (setting[1] != null) {
                env.put(setting[0], setting[1]);
            }
        }
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        // The exit status is checked first, so a crash in the child shows as a crash and not as a
        // wrong string.
        assertEquals(0, process.waitFor());
        assertEquals(expected, output);
    }
}
