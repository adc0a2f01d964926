/*
 * Scans the interfaces on every call and counts any interface that is up and not loopback as a
 * network. It never tests whether a server can be reached, and a SocketException counts as no
 * network.
 */
package com.Evlavel.Sounds.Notification.Effects.Music.Ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network to download from.
 */
public class NetworkChecker
{
    // True when a network interface other than loopback is up
    public static boolean isAvailable()
    {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
        }
        return false;
    }
}
