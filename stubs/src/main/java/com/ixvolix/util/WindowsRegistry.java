/*
 * Stand-in replacement of the maker's WindowsRegistry (a plain stand-in: there is no registry
 * here). A value is read from the system property "com.ixvolix.util.WindowsRegistry.<value name>",
 * e.g. -Dcom.ixvolix.util.WindowsRegistry.AutoConfigURL=http://host/proxy.pac; the key path is not
 * used.
 */
package com.ixvolix.util;

import java.nio.charset.StandardCharsets;

public class WindowsRegistry {

    public static final int HKEY_CURRENT_USER = 0x80000001;

    /** A handle for the key; any key opens. */
    public int openKey(int hkey, String path) {
        return hkey;
    }

    /** The value's bytes, or null when it is not set. */
    public byte[] readValue(int handle, String name) {
        String value = System.getProperty(WindowsRegistry.class.getName() + "." + name);
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }
}
