/*
 * Answers questions about the current connection from ConnectivityManager and TelephonyManager at
 * call time and keeps no cached results. The link-based getters share one path: getActiveNetwork
 * picks the network by API level, getLinkProperties reads its properties, and each getter reduces
 * them to a string or flag. init must run before getCellSubType can report anything.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.akamai.android.sdk.util.AnaUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;

/**
 * Facts about the active network, read fresh on every call. Each getter returns "" or false when
 * the answer is unknown (no network, an old platform or a refused permission); callers then fall
 * back to NetworkInfo or to the system resolver.
 */
class AkaNetUtils {

    private final ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    AkaNetUtils(ConnectivityManager cm) {
        connectivityManager = cm;
    }

    /**
     * The cell generation needs the TelephonyManager; until this runs it is reported as unknown.
     */
    void init(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The active network from API 23; on API 21 and 22, the connected network of the active
     * NetworkInfo's type. Null below API 21 or when offline.
     */
    private Network getActiveNetwork() {
        // Network objects exist only from API 21, and a missing ConnectivityManager leaves nothing
        // to ask.
        if (connectivityManager == null || Build.VERSION.SDK_INT < 21) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            return connectivityManager.getActiveNetwork();
        }
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        if (active != null) {
            // API 21 and 22 lack getActiveNetwork, so the network is found by matching the active
            // NetworkInfo's type against the connected networks. With two connected networks of
            // that type, the first one listed wins.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null && info.isConnected() && info.getType() == active.getType()) {
                    return network;
                }
            }
        }
        return null;
    }

    private LinkProperties getLinkProperties() {
        // Any exception from the platform calls is treated as no network, so the getters fall back
        // to their empty answers.
        try {
            Network network = getActiveNetwork();
            return network == null ? null : connectivityManager.getLinkProperties(network);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first DNS server of the active network, e.g. "192.168.1.1".
     */
    String getLocalDns() {
        LinkProperties lp = getLinkProperties();
        if (lp != null) {
            List<InetAddress> servers = lp.getDnsServers();
            if (servers != null && !servers.isEmpty()) {
                // Only the first server is reported, as its numeric address text.
                return servers.get(0).getHostAddress();
            }
        }
        return "";
    }

    /**
     * True when the active network has an IPv6 address beyond link-local and loopback.
     */
    boolean isIPv6Supported() {
        LinkProperties lp = getLinkProperties();
        if (lp != null) {
            for (LinkAddress linkAddress : lp.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                // Example: a network with only fe80::1 and ::1 reports false, and one that also
                // has a global address such as 2001:db8::5 reports true. IPv4 addresses never
                // count.
                if (address instanceof Inet6Address && !address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * "wifi", "cell" or "".
     */
    String getNetworkType() {
        try {
            Network network = getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                // Wi-Fi is checked first, so a network with both transports reports "wifi";
                // Ethernet and other transports give "".
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "wifi";
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return "cell";
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The cell generation as AnaUtils.getNetworkGen names it ("2G", "3G", "3.5G", "4G"), or "".
     */
    String getCellSubType() {
        try {
            if (telephonyManager != null) {
                // API 24 added getDataNetworkType, which reports the data connection's type; older
                // releases use getNetworkType.
                int type = Build.VERSION.SDK_INT >= 24 ? telephonyManager.getDataNetworkType() : telephonyManager.getNetworkType();
                if (type != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    return AnaUtils.getNetworkGen(type);
                }
            }
        } catch (Exception e) {
            // READ_PHONE_STATE is needed from API 30
        }
        return "";
    }
}
