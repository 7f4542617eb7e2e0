/*
 * Tests ProxySelector.getProxy against PAC scripts served by a local HTTP server. Each case stores
 * a script in the shared pac field, points the AutoConfigURL property at the server and builds a
 * new selector. The tests check that the script's PROXY or DIRECT answer is used, that the JVM
 * default selector is used when no URL is set, and that the first proxy in a list that answers is
 * chosen.
 */
package com.ixvolix.api;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixvolix.testsupport.Pki;
import com.sun.net.httpserver.HttpServer;

/**
 * The PAC URL comes from the registry value AutoConfigURL, here the WindowsRegistry stand-in's
 * system property; the PAC file is served from 127.0.0.1.
 */
class ProxySelectorTest {

    private static final String AUTO_CONFIG_URL = "com.ixvolix.util.WindowsRegistry.AutoConfigURL";
    private static HttpServer server;
    /**
     * Volatile because the test thread writes it and the server's handler reads it when the PAC
     * file is requested.
     */
    private static volatile String pac;

    @BeforeAll
    static void serve() throws Exception {
        server = Pki.serve(Map.of("/proxy.pac", x -> pac.getBytes(StandardCharsets.US_ASCII)));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        // Clearing the property keeps the PAC URL from reaching later tests in the same JVM.
        System.clearProperty(AUTO_CONFIG_URL);
    }

    private static Proxy select(String script) {
        pac = script;
        // The URL uses the port the server actually listens on.
        System.setProperty(AUTO_CONFIG_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/proxy.pac");
        return new ProxySelector().getProxy();
    }

    private static Proxy http(String host, int port) {
        // An unresolved address makes equality compare only the host name and port, with no DNS
        // lookup.
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }

    @Test
    void thePacScriptChoosesTheProxyOrDirectAndWithoutItTheSystemDefault() throws Exception {
        // For the URL the selector asks about, the first script answers PROXY proxy.example:3128
        // and the second answers DIRECT, which maps to NO_PROXY.
        assertEquals(http("proxy.example", 3128), select("function FindProxyForURL(url, host) {\n"
                + "  if (dnsDomainIs(host, '.com.ua') && shExpMatch(url, 'http://*') && !isPlainHostName(host)) return 'PROXY proxy.example:3128';\n"
                + "  return 'DIRECT';\n}\n"));
        assertEquals(Proxy.NO_PROXY, select("function FindProxyForURL(url, host) {\n"
                + "  return isInNet(host, '10.0.0.0', '255.0.0.0') || dnsDomainIs(host, '.example') ? 'PROXY proxy.example:3128' : 'DIRECT';\n}\n"));

        // With no PAC URL set, the result must equal the first proxy the JVM default selector
        // gives for an http URL.
        System.clearProperty(AUTO_CONFIG_URL);
        assertEquals(java.net.ProxySelector.getDefault().select(new URI("http://java.sun.com/")).get(0), new ProxySelector().getProxy());
    }

    @Test
    void ofSeveralProxiesTheFirstThatAnswersPingIsChosen() throws Exception {
        String script = "function FindProxyForURL(url, host) { return '%s'; }";
        assertEquals(http("127.0.0.1", 3128), select(String.format(script, "PROXY nohost.invalid:8080; PROXY 127.0.0.1:3128")));
        // a host starting with "-" is skipped; when none answers, the system default is used
        assertEquals(java.net.ProxySelector.getDefault().select(new URI("http://java.sun.com/")).get(0),
                select(String.format(script, "PROXY -127.0.0.1:1; PROXY nohost.invalid:8080; DIRECT")));
    }
}
