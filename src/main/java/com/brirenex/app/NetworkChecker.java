/*
 * Answers whether any non-loopback network interface is up, as a local hint of connectivity rather
 * than a check that any server is reachable.
 */
package com.brirenex.app;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {
    private NetworkChecker() {
    }

    /** True when a network interface other than loopback is up. */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none, which counts as
            // unavailable.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
