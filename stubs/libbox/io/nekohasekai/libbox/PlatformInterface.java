// Stand-in for sing-box's libbox (not served by any registry here).
package io.nekohasekai.libbox;

/**
 * The CommandServer stub calls only openTun and the two default interface monitor methods, while
 * libbox calls the others as its service needs them.
 */
public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    void clearDNSCache() throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

    boolean useProcFS() throws Exception;

    boolean usePlatformAutoDetectInterfaceControl() throws Exception;

    StringIterator systemCertificates() throws Exception;

    boolean includeAllNetworks() throws Exception;

    LocalDNSTransport localDNSTransport() throws Exception;

    WIFIState readWIFIState() throws Exception;

    boolean underNetworkExtension() throws Exception;

    void sendNotification(Notification notification) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
}
