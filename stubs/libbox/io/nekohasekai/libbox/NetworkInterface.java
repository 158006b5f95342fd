// Stand-in for sing-box's libbox (not served by any registry here).
package io.nekohasekai.libbox;

/**
 * Only the name can be read back here, while the gomobile binding of libbox also has getters for
 * the other fields.
 */
public class NetworkInterface {
    private String name;
    private int index;
    private StringIterator dnsServer;
    private int type;
    private int mtu;
    private StringIterator addresses;
    private int flags;
    private boolean metered;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}
