package util;

import android.os.Build;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class VpnUtils {
    /**
     * "fe80::1%wlan0" with prefix 64 gives "fe80::1/64".
     */
    public static String formatAddress(InterfaceAddress interfaceAddress) {
        InetAddress address = interfaceAddress.getAddress();
        if (address == null) {
            return null;
        }
        String host = address.getHostAddress();
        int scope = host.indexOf('%');
        if (scope >= 0) {
            host = host.substring(0, scope);
        }
        return host + "/" + interfaceAddress.getNetworkPrefixLength();
    }

    /**
     * Protection is enforced only when it is requested, the tunnel is up and captures all traffic,
     * and the native side either filters or blocks.
     */
    public static Map<String, Object> protectionStatus(boolean requested, int sdk, boolean alwaysOn, boolean lockdown,
            boolean tunnelUp, boolean nativeEnabled, boolean blocked, boolean capture) {
        boolean enforced = requested && tunnelUp && capture && (nativeEnabled || blocked);
        String message;
        if (!requested) {
            message = "Protection is off.";
        } else if (!enforced) {
            message = "Protection is not enforced yet.";
        } else if (sdk >= Build.VERSION_CODES.Q && !(alwaysOn && lockdown)) {
            // Below API 29 the always-on and lockdown settings cannot be read, so no hint is given.
            message = "Protection is on. Turn on Always-on VPN and Block connections without VPN to keep it on.";
        } else {
            message = "Protection is on.";
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("enabled", requested);
        status.put("enforced", enforced);
        status.put("requiresAction", requested && !enforced);
        status.put("alwaysOn", alwaysOn);
        status.put("lockdown", lockdown);
        status.put("blocked", blocked);
        status.put("message", message);
        return status;
    }
}
