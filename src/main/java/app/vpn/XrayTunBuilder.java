/*
 * Builds and starts the Xray VPN tunnel when invoked. It configures a VpnService.Builder with
 * fixed addresses, full IPv4 and IPv6 default routes and two DNS servers. On Android 13 or later,
 * and only without protection requested, it excludes the remote address when that is a literal IP,
 * plus private and link-local ranges unless kill_switch is on. After establish it stores the
 * descriptor on the service, hands a duplicated fd to native Xray, runs the JSON config and checks
 * that Xray reports running. Any failure, checked or not, propagates out of invoke.
 */
package app.vpn;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import xray.XrayStatusQuery;

import com.torvivia.torvivia.TorviViaService;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Pattern;

public final class XrayTunBuilder implements kotlin.jvm.functions.Function0 {
    public final String configJson;
    public final String remoteAddress;
    public final TorviViaService service;

    public XrayTunBuilder(TorviViaService torviViaService, String remoteAddress, String configJson) {
        this.service = torviViaService;
        this.remoteAddress = remoteAddress;
        this.configJson = configJson;
    }

    @Override
    public final Object invoke() {
        try {
            boolean matchesLiteral;
            InetAddress inetAddress = null;
            InetAddress byName;
            int excludedCount = 0;
            // Read once: it both disables route exclusion below and is recorded as
            // protectionCapture once the interface is up.
            boolean protectionRequested = this.service.isProtectionRequested();
            VpnService.Builder builder = this.service.new Builder().setSession("Example VPN");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // setMetered exists from API 29, so older versions keep the platform default.
                builder.setMetered(false);
            }
            this.service.configureUnderlyingNetwork(builder, "XRAY");
            builder.setMtu(1400);
            builder.addAddress("172.19.0.1", 30);
            builder.addAddress("fd00::1", 64);
            // Zero-length prefixes for both families send all traffic into the interface unless
            // excluded later.
            builder.addRoute("0.0.0.0", 0);
            builder.addRoute("::", 0);
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("1.0.0.1");
            // Route exclusion on VpnService.Builder needs API 33, so earlier versions and
            // protection mode keep every route inside the tunnel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !protectionRequested) {
                Pattern pattern = Pattern.compile("^[0-9A-Fa-f:.]+$");
                String address = this.remoteAddress;
                if (pattern.matcher(address).matches()) {
                    try {
                        InetAddress resolved = InetAddress.getByName(address);
                        if (!Intrinsics.areEqual(resolved.getHostAddress(), address)) {
                            String hostAddress = resolved.getHostAddress();
                            matchesLiteral = Intrinsics.areEqual(hostAddress != null ? StringsKt.substringBefore(hostAddress, '%', hostAddress) : null, address);
                        } else {
                            matchesLiteral = true;
                        }
                        inetAddress = matchesLiteral ? resolved : null;
                    } catch (Exception e) {
                        this.service.appendLog("[XRAY] remote address is not a literal IP: " + e.getMessage());
                        inetAddress = null;
                    }
                } else {
                    this.service.appendLog("[XRAY] remote address is not a literal IP");
                }
                // Only a literal address gets a host exclusion, built by the PlatformApi helper
                // for its family, and it counts as one excluded route.
                if (inetAddress instanceof Inet4Address) {
                    PlatformApi.excludeRoute(builder, PlatformApi.hostPrefixV4((Inet4Address) inetAddress));
                    excludedCount = 1;
                } else if (inetAddress instanceof Inet6Address) {
                    PlatformApi.excludeRoute(builder, PlatformApi.hostPrefixV6((Inet6Address) inetAddress));
                    excludedCount = 1;
                }
                // With kill_switch off, four private and link-local base addresses are excluded
                // through the matching PlatformApi prefix helpers, and getByName parses these
                // literals without DNS. A literal IPv4 server with the switch off therefore logs
                // applied=5.
                if (!this.service.getPreferences().getBoolean("kill_switch", false)) {
                    byName = InetAddress.getByName("10.0.0.0");
                    PlatformApi.excludeRoute(builder, PlatformApi.prefix8(byName));
                    byName = InetAddress.getByName("172.16.0.0");
                    PlatformApi.excludeRoute(builder, PlatformApi.prefix12(byName));
                    byName = InetAddress.getByName("192.168.0.0");
                    PlatformApi.excludeRoute(builder, PlatformApi.prefix16(byName));
                    byName = InetAddress.getByName("fe80::");
                    PlatformApi.excludeRoute(builder, PlatformApi.prefix10(byName));
                    excludedCount += 4;
                }
                this.service.appendLog("[XRAY] excluded routes applied=" + excludedCount);
            }
            // establish returns null when the app has not been prepared for VPN use, and that case
            // is turned into an exception.
            ParcelFileDescriptor descriptor = builder.establish();
            if (descriptor == null) {
                throw new Exception("VpnService.Builder.establish() returned null — VPN permission not granted");
            }
            // The service keeps the original descriptor and the protection flag used for this
            // interface.
            this.service.tunDescriptor = descriptor;
            this.service.protectionCapture = protectionRequested;
            this.service.appendLog("[XRAY] openTun complete fd=" + descriptor.getFd() + " mtu=1400");
            // The duplicate is detached to a raw int for native code, leaving the service's
            // ParcelFileDescriptor open and separately owned.
            int nativeFd = ParcelFileDescriptor.dup(descriptor.getFileDescriptor()).detachFd();
            // The fd is handed over before the config runs, and the JSON call's string result is
            // validated by checkLibXrayResponse.
            XrayNativeExecutor.runXrayCall(new TunFdSetter(nativeFd));
            this.service.appendLog("[XRAY] TUN fd set serviceFd=" + descriptor.getFd() + " nativeFd=" + nativeFd);
            Object result = XrayNativeExecutor.runXrayCall(new XrayCallTask(1, this.configJson));
            TorviViaService.checkLibXrayResponse((String) result);
            this.service.appendLog("[XRAY] runXrayFromJSON returned");
            // Success needs the status query to return true, so a start that returns without that
            // state still fails.
            if (((Boolean) XrayNativeExecutor.runXrayCall(new XrayStatusQuery(6))).booleanValue()) {
                return kotlin.Unit.INSTANCE;
            }
            throw new Exception("LibXray did not report a running state after start");
        } catch (Throwable thrown) {
            // This rethrows checked exceptions, such as those from getByName or the ones thrown
            // above, from invoke() without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged, and the declared
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
