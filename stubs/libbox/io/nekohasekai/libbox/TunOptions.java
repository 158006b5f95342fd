// Stand-in for sing-box's libbox (not served by any registry here).
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds its values from the tun inbound JSON alone and offers only the MTU, auto route, DNS
 * address and the address and route lists, while libbox's TunOptions has more getters, such as
 * strict route and package filters.
 */
public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final String dnsServerAddress;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteRange = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteRange = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteExcludeAddress = new ArrayList<>();

    // Made from a "tun" inbound; the DNS server is the host after the first address (IPv4 first).
    TunOptions(JSONObject inbound) throws Exception {
        // A missing mtu gives 0 here, where sing-box fills in its default MTU.
        mtu = inbound.optInt("mtu");
        autoRoute = inbound.optBoolean("auto_route");
        split(inbound.opt("address"), inet4Address, inet6Address);
        split(inbound.opt("route_address"), inet4RouteRange, inet6RouteRange);
        split(inbound.opt("route_exclude_address"), inet4RouteExcludeAddress, inet6RouteExcludeAddress);
        List<RoutePrefix> first = inet4Address.isEmpty() ? inet6Address : inet4Address;
        dnsServerAddress = first.isEmpty() ? "" : nextHost(first.get(0).address());
    }

    // Takes an array or a single string of "address/prefix" entries.
    private static void split(Object value, List<RoutePrefix> inet4, List<RoutePrefix> inet6) throws Exception {
        JSONArray items = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
        if (value instanceof String) {
            items.put(value);
        }
        for (int i = 0; i < items.length(); i++) {
            String item = items.getString(i);
            boolean v6 = item.contains(":");
            int slash = item.indexOf('/');
            String address = slash < 0 ? item : item.substring(0, slash);
            int prefix = slash < 0 ? (v6 ? 128 : 32) : Integer.parseInt(item.substring(slash + 1));
            (v6 ? inet6 : inet4).add(new RoutePrefix(address, prefix));
        }
    }

    private static String nextHost(String address) throws Exception {
        byte[] bytes = InetAddress.getByName(address).getAddress();
        for (int i = bytes.length - 1; i >= 0 && ++bytes[i] == 0; i--) {
        }
        return InetAddress.getByAddress(bytes).getHostAddress();
    }

    public int getMtu() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public StringBox getDnsServerAddress() {
        return new StringBox(dnsServerAddress);
    }

    public RoutePrefixIterator getInet4Address() {
        return new RoutePrefixIterator(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return new RoutePrefixIterator(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return new RoutePrefixIterator(inet4RouteRange);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return new RoutePrefixIterator(inet6RouteRange);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return new RoutePrefixIterator(inet4RouteExcludeAddress);
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return new RoutePrefixIterator(inet6RouteExcludeAddress);
    }
}
