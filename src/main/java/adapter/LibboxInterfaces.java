/*
 * Adapts a list of libbox network interfaces to libbox's iterator interface, forwarding hasNext
 * and next to one iterator taken from the list at construction.
 */
package adapter;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;
import java.util.List;

public final class LibboxInterfaces implements NetworkInterfaceIterator {
    public final Iterator<NetworkInterface> iterator;

    public LibboxInterfaces(List<NetworkInterface> interfaces) {
        this.iterator = interfaces.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final NetworkInterface next() {
        // Check hasNext first; past the end, the list iterator's own exception propagates
        // unchanged.
        return this.iterator.next();
    }
}
