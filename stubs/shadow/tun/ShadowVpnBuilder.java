// Stand-in for the TUN device behind VpnService.Builder.establish() (Robolectric has no VPN system service).
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    // The last builder established; its fields (mAddresses, mRoutes, mConfig) are readable with ReflectionHelpers.
    public static VpnService.Builder lastBuilder;

    @RealObject
    private VpnService.Builder realBuilder;

    // The device is an empty temp file: Robolectric's ParcelFileDescriptor.dup copies the file's content.
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        lastBuilder = realBuilder;
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    // The String forms below use InetAddress.parseNumericAddress, which only Android's libcore has.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return realBuilder.addDnsServer(InetAddress.getByName(address));
    }

    // Registered as tun.ShadowVpnBuilder$DetachableDescriptor: the framework's detachFd() needs
    // FileDescriptor.getOwnerId$, which only Android's libcore has. Robolectric's dup(FileDescriptor)
    // keeps its descriptor only in mFd, so the number is read there; the caller now owns the fd.
    @Implements(ParcelFileDescriptor.class)
    public static class DetachableDescriptor extends ShadowParcelFileDescriptor {
        @RealObject
        private ParcelFileDescriptor realDescriptor;

        @Implementation
        protected int detachFd() {
            int fd = ReflectionHelpers.getField(ReflectionHelpers.<FileDescriptor>getField(realDescriptor, "mFd"), "fd");
            return fd >= 0 ? fd : getFd();
        }
    }
}
