/*
 * Finds this host's address for reporting. getLocalIpByCache looks it up once through getLocalIp
 * and keeps it in a static field shared by all callers. getLocalIp walks the network interfaces
 * and takes the first IPv4 address that is not loopback, falling back to the address of the local
 * host name.
 */
package com.calvatro.cc.client.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpUtil {

    private static final Logger logger = LoggerFactory.getLogger(IpUtil.class);

    /**
     * Volatile so that a thread which sees a non-null value outside the lock also sees the fully
     * written string.
     */
    private static volatile String LOCAL_IP;

    /**
     * 本机第一个非回环IPv4地址,只查找一次
     */
    public static String getLocalIpByCache() {
        if(LOCAL_IP == null) {
            synchronized (IpUtil.class) {
                // Checked again inside the lock so two threads racing past the first check do only
                // one lookup; if getLocalIp returns null the field stays null and the next call
                // looks again.
                if(LOCAL_IP == null) {
                    LOCAL_IP = getLocalIp();
                }
            }
        }
        return LOCAL_IP;
    }

    private static String getLocalIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while(addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if(address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        // The result follows enumeration order, so on a host with several
                        // interfaces it is whichever qualifying address comes first.
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            logger.warn(e.getMessage(), e);
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logger.warn(e.getMessage(), e);
            return null;
        }
    }
}
