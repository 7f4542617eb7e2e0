/*
 * Works out one Proxy for the application when it is constructed. It first reads a proxy
 * auto-config script URL from the current user's Internet Settings registry key, downloads that
 * script, appends the bundled pacutils.js helpers and runs FindProxyForURL in Nashorn. If that
 * gives nothing, the JVM's default java.net.ProxySelector is asked about a fixed http URI and its
 * first entry is kept. The result is stored once and only read back by getProxy. Failures along
 * the way are printed, and that step then counts as finding no proxy.
 */
package com.ixvolix.api;

import com.ixvolix.util.WindowsRegistry;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Proxy Auto Config reader.
 *
 */
public class ProxySelector {

    /**
     * Proxy settings.
     */
    private Proxy proxy;

    /**
     * Constructor.
     */
    public ProxySelector() {
        // Enable usage of System Proxies.
        Properties props = System.getProperties();
        // Set before the default selector is queried below, so that selector may report the
        // operating system's proxy settings.
        props.setProperty("java.net.useSystemProxies", "true");
        props.setProperty("http.proxySet", "true");

        // Reference to configuration url.
        String configUrl = null;

        // Try to read the URL where proxy configuration script is located.
        try {
            final WindowsRegistry registry = new WindowsRegistry();
            final byte[] url = registry.readValue(registry.openKey(WindowsRegistry.HKEY_CURRENT_USER,
                "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"), "AutoConfigURL");
            if (url != null) {
                // The registry value arrives as raw bytes decoded with the platform charset, and
                // trim strips trailing characters up to and including space, such as a terminating
                // NUL.
                configUrl = new String(url).trim();
            }
        }
        catch (final Exception e) {
            // Any registry failure leaves configUrl null, so only the system selector fallback
            // runs.
            System.out.println("ProxySelector: " + e.toString());
        }

        // Read the script and create the proxy.
        if (configUrl != null) {
            this.proxy = getAutoConfigProxy(configUrl);
        }

        // Try to read settings for proxy established by system itself.
        if (this.proxy == null) {
            // Reached when there is no script URL or the script path returned null. Proxy.NO_PROXY
            // from a DIRECT result is non-null and skips this fallback.
            final java.net.ProxySelector ps = java.net.ProxySelector.getDefault();
            try {
                // One fixed http URI stands for every destination, and only the first proxy in the
                // list is kept.
                final List<Proxy> plist = ps.select(new URI("http://java.sun.com/"));
                if (plist != null && plist.size() > 0) {
                    this.proxy = plist.get(0);
                }
            }
            catch (final Exception e) {
                System.out.println("ProxySelector: " + e.toString());
            }
        }
    }

    /**
     * Get proxy settings.
     * @return Proxy.
     */
    public Proxy getProxy() {
        return proxy;
    }

    /**
     * Get AutoConfigProxy from autoconfig URL.
     * @param configUrl Configuration URL.
     * @return Proxy.
     */
    private Proxy getAutoConfigProxy(final String configUrl) {
        Proxy p = null;

        if (configUrl != null) {
            try {
                final URL url = new URL(configUrl);
                URLConnection con = null;
                InputStream is;
                con = url.openConnection();
                is = con.getInputStream();
                if (is != null) {
                    // Read script.
                    byte[] b = is.readAllBytes();
                    is.close();
                    String script = new String(b).trim();

                    // Append utils.
                    is = ProxySelector.class.getResourceAsStream("pacutils.js");
                    b = is.readAllBytes();
                    script += new String(b).trim();

                    // Process the script. Of the Java classes it may reach only InetAddress
                    // (dnsResolve and myIpAddress).
                    final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine(
                        className -> className.equals("java.net.InetAddress"));
                    engine.eval(script);
                    final Invocable inv = (Invocable) engine;

                    // Parse result.
                    String result = inv.invokeFunction("FindProxyForURL", "http://google.com.ua/",
                        "google.com.ua").toString().trim();
                    if (result.equals("DIRECT")) {
                        // Return None Proxy.
                        return Proxy.NO_PROXY;
                    }
                    else {
                        // Target hosts.
                        List<String> hostNames = new ArrayList<String>();
                        // Target ports.
                        List<Integer> hostPorts = new ArrayList<Integer>();

                        // Parse the string and separate proxies from string.
                        int position = result.indexOf("PROXY ");
                        // Walks entries such as "PROXY a:8080; PROXY b:3128": host "a", port 8080,
                        // rest " PROXY b:3128". Next comes host "b", and port 3128 is taken from
                        // the text after the last colon. A port that is not a number throws, and
                        // the outer catch returns null.
                        while (position != -1) {
                            final String proxy = result.substring(position + 6);
                            hostNames.add(proxy.substring(0, proxy.indexOf(":")));
                            result = proxy.substring(proxy.indexOf(":") + 1);
                            if (result.indexOf(";") != -1) {
                                hostPorts.add(Integer.valueOf(result.substring(0, result.indexOf(";"))));
                                result = result.substring(result.indexOf(";") + 1);
                            }
                            else {
                                hostPorts.add(Integer.valueOf(result));
                            }
                            position = result.indexOf("PROXY ");
                        }

                        // Check if only one proxy is available and return
                        // it without check.
                        if (hostNames.size() == 1) {
                            final InetSocketAddress address = InetSocketAddress
                                    .createUnresolved(hostNames.get(0), hostPorts.get(0));
                            p = new Proxy(Proxy.Type.HTTP, address);
                            return p;
                        }

                        // Return the first valid proxy.
                        for (int i = 0; i < hostNames.size(); i++) {
                            // Check the host.
                            try {
                                final String host = hostNames.get(i);
                                // Names starting with a dash are never passed to the ping command.
                                if (host.startsWith("-")) {
                                    continue;
                                }
                                String[] command;
                                // A single echo request: Windows ping counts with -n, other
                                // systems with -c.
                                if (System.getProperty("os.name").startsWith("Windows")) {
                                    command = new String[] {"ping", "-n", "1", host};
                                }
                                else {
                                    command = new String[] {"ping", "-c", "1", host};
                                }
                                final Process pr = Runtime.getRuntime().exec(command);
                                // Blocks until ping ends. Exit code 0 means the host replied, and
                                // the first host that replies wins.
                                pr.waitFor();
                                if (pr.exitValue() == 0) {
                                    p = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(hostNames.get(i),
                                        hostPorts.get(i)));
                                    return p;
                                }
                            }
                            catch (final Exception e) {
                                // An error on one host moves on to the next candidate instead of
                                // ending the search.
                                System.out.println("ProxySelector: " + e.toString());
                            }
                        }
                    }
                }
            }
            catch (final Exception e) {
                System.out.println("ProxySelector: " + e.toString());
            }
        }
        return p;
    }

}
