package com.garnorio.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the machine this runs on.
 */
public final class HostUtil {

    private HostUtil() {
    }

    /**
     * Returns this machine's host name, or "localhost" when it cannot be resolved.
     */
    public static String getHostName() {
        try {
            // This fails when the machine's own name does not resolve; callers still get a name.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
