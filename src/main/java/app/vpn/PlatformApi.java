/*
 * Static pass-through helpers that each wrap one Android framework call: IP prefixes,
 * package-query flags, back-gesture registration, surface and image-reader builder settings,
 * handwriting, VPN route exclusion and fence waiting. Several of these APIs exist only on newer
 * Android releases. The class keeps no state, and callers use it only through its static methods.
 */
package app.vpn;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.net.IpPrefix;
import android.net.VpnService;
import android.view.SurfaceControl;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public abstract class PlatformApi {
    /**
     * Builds a flags object with no flag bits set, for the PackageManager query overloads that
     * take ResolveInfoFlags instead of an int.
     */
    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0);
    }

    public static IpPrefix prefixOf(InetAddress address, int length) {
        return new IpPrefix(address, length);
    }

    /**
     * A /32 on IPv4 or a /128 on IPv6 covers exactly one address.
     */
    public static IpPrefix hostPrefixV4(Inet4Address address) {
        return new IpPrefix(address, 32);
    }

    public static IpPrefix hostPrefixV6(Inet6Address address) {
        return new IpPrefix(address, 128);
    }

    public static void registerBackCallback(
            OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Registers at default priority, so callbacks registered at a higher priority on the same
        // dispatcher run first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    // Intentionally empty.
    public static void keepWorkerThreadAlive() {}

    public static void setVisible(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void setUsageDefault(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void setImageFormatPrivate(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setMaxImagesSeven(ImageReader.Builder builder) {
        // Caps how many images the reader can hold acquired at once: seven here and four in the
        // next method.
        builder.setMaxImages(7);
    }

    public static void setMaxImagesFour(ImageReader.Builder builder) {
        builder.setMaxImages(4);
    }

    /**
     * Each length counts leading bits of the address. IpPrefix rejects a length longer than the
     * address with IllegalArgumentException, so prefix128 on an IPv4 address throws.
     */
    public static IpPrefix prefix8(InetAddress address) { return new IpPrefix(address, 8); }
    public static IpPrefix prefix10(InetAddress address) { return new IpPrefix(address, 10); }
    public static IpPrefix prefix12(InetAddress address) { return new IpPrefix(address, 12); }
    public static IpPrefix prefix16(InetAddress address) { return new IpPrefix(address, 16); }
    public static IpPrefix prefix32(InetAddress address) { return new IpPrefix(address, 32); }
    public static IpPrefix prefix128(InetAddress address) { return new IpPrefix(address, 128); }

    public static ImageReader.Builder imageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void disableHandwriting(android.view.View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }

    public static void awaitFence(SyncFence fence) {
        // Blocks the calling thread with no timeout until the fence signals.
        fence.awaitForever();
    }
}
