/*
 * Drives the app's manager and TorviViaService under Robolectric through the Host fixture. Tests
 * send method-channel calls and check the answer codes, messages, preferences, files and routes
 * that each rule produces. setUp builds a fresh Host and tearDown closes it. Some tests write
 * static service flags such as TorviViaService.active directly, so keeping tests apart depends on
 * what closing the Host resets. Timeouts are reached by advancing the main looper's clock, not by
 * waiting in real time.
 */
package com.torvivia.torvivia;

import static com.torvivia.torvivia.Host.CONFIG;
import static com.torvivia.torvivia.Host.XRAY_CONFIG;
import static com.torvivia.torvivia.Host.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Looper;
import android.util.Base64;

import app.network.NetworkMonitor;
import app.vpn.NetworkPathListener;
import app.vpn.ProtectionCheck;
import app.vpn.TorviViaManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import tun.ShadowVpnBuilder;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public final class RulesTest {
    private Host host;
    /**
     * Taken from the activity so tests can place their own Answer in pendingProtectionResult
     * before running a check.
     */
    private TorviViaManager manager;
    /**
     * The same preferences the manager reads, so edits made here change what the next call
     * decides.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        host = new Host();
        manager = host.activity.manager;
        preferences = manager.preferences;
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Writes UTF-8 text under the app's files directory and creates any missing parent folders
     * first. An empty text still creates the file, and errorsLogsAndConfigsAreReadInTheirOrder
     * needs that to show an empty config file is passed over.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(host.activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startAndStopTimeOutWhenTheServiceNeverAnswers() {
        // Makes VpnService.prepare report consent as already given, so the start goes straight to
        // waiting for the service, which never replies here.
        ShadowVpnService.setPrepareResult(null);
        // send returns an Answer that is filled in later; the tests that use call read the result
        // right away instead.
        Host.Answer start = host.send("startVPN", args("mode", "singbox"));
        // Moving the main looper 45 seconds ahead fires the start timeout, and only then is the
        // answer filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals("START_FAILED", start.code);
        assertEquals("VPN start timed out.", start.message);

        // Setting the flag by hand sends stopVPN down the stop path even though no service is
        // running.
        TorviViaService.active = true;
        Host.Answer stop = host.send("stopVPN", null);
        // While the first stop is still waiting, a second stop and a new start are each refused
        // with their own code.
        assertEquals("ALREADY_STOPPING", host.send("stopVPN", null).code);
        assertEquals("BUSY_STOPPING", host.send("startVPN", null).code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("STOP_FAILED", stop.code);
        assertEquals("VPN stop timed out.", stop.message);
    }

    @Test
    public void stopCancelsAPendingStartAndARunningStartIsReSignalled() {
        // With no consent answer the start stays pending, so the stop below has a pending start to
        // cancel and reports that cancellation to it.
        host.consent = null;
        Host.Answer start = host.send("startVPN", args("mode", "singbox"));
        assertEquals(true, host.call("stopVPN", null).value);
        assertEquals("VPN start cancelled.", start.message);

        host.consent = true;
        host.call("saveConfig", args("config", CONFIG));
        host.call("startVPN", args("mode", "singbox"));
        // The instance is kept so the test can show that a repeat start in the same mode answers
        // true and reuses the running service.
        Object running = TorviViaService.instance;
        assertEquals(true, host.call("startVPN", args("mode", "singbox")).value);
        assertEquals(running, TorviViaService.instance);
    }

    @Test
    public void protectionIsConfirmedOnlyByExplicitFlags() {
        Host.Answer answer = new Host.Answer();
        manager.pendingProtectionResult = answer;
        // When enforced and requiresAction are both true, protection is not confirmed.
        new ProtectionCheck(true, Map.of("enforced", true, "requiresAction", true), manager).run();
        assertEquals(false, answer.value);

        answer = new Host.Answer();
        manager.pendingProtectionResult = answer;
        // A map without the enforced key is not confirmed either, and kill_switch is left
        // unwritten.
        new ProtectionCheck(false, Map.of("enabled", false), manager).run();
        assertEquals(false, answer.value);
        assertFalse(preferences.contains("kill_switch"));

        answer = new Host.Answer();
        manager.pendingProtectionResult = answer;
        // Only when enabled and enforced are both given as false does the check answer true and
        // store kill_switch as false.
        new ProtectionCheck(false, Map.of("enabled", false, "enforced", false), manager).run();
        assertEquals(true, answer.value);
        assertEquals(false, preferences.getBoolean("kill_switch", true));
    }

    @Test
    public void networksAreScoredAndRepeatedReportsSkipped() throws Exception {
        // Needs a real interface on the test machine that is up and that NetworkMonitor counts as
        // physical; get() throws if there is none.
        String iface = Collections.list(java.net.NetworkInterface.getNetworkInterfaces()).stream()
                .filter(candidate -> isUp(candidate) && NetworkMonitor.isPhysicalInterface(candidate.getName()))
                .findFirst().get().getName();
        int[] validatedUnmetered = {NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED};
        // The same wifi registered under the name tun0 scores -1, because only a physical
        // interface name is scored.
        host.wifi("tun0", validatedUnmetered);
        Network network = host.activity.getSystemService(ConnectivityManager.class).getActiveNetwork();

        TorviViaService service = Robolectric.buildService(TorviViaService.class).create().get();
        service.singboxRunning = true;
        List<String> updates = new ArrayList<>();
        NetworkMonitor monitor = new NetworkMonitor(host.activity, null, new NetworkPathListener(service,
                (name, index, expensive, constrained) -> updates.add(name)));
        assertEquals(-1, monitor.scoreNetwork(network));
        NetworkCapabilities capabilities = host.wifi(iface, validatedUnmetered);
        assertEquals(39, monitor.scoreNetwork(network));
        // Adding the VPN transport sends the score back to -1. The transport is removed again so
        // that the callbacks below see a plain network.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        assertEquals(-1, monitor.scoreNetwork(network));
        shadowOf(capabilities).removeTransportType(NetworkCapabilities.TRANSPORT_VPN);

        NetworkMonitor.onNetworkCallback(monitor, network);
        // A second callback for an unchanged network is skipped, so only one update is recorded.
        NetworkMonitor.onNetworkCallback(monitor, network);
        assertEquals(List.of(iface), updates);
        monitor.unregisterCallback();
        // Unregistering clears the record of the last report, so the same network is reported
        // again.
        NetworkMonitor.onNetworkCallback(monitor, network);
        assertEquals(List.of(iface, iface), updates);
    }

    /**
     * Turns a SocketException into false so that the stream filter can call it.
     */
    private static boolean isUp(java.net.NetworkInterface candidate) {
        try {
            return candidate.isUp();
        } catch (java.net.SocketException e) {
            return false;
        }
    }

    @Test
    public void protectionCapturesAllRoutesAndOtherwiseServersAreExcluded() {
        host.call("saveConfig", args("config", CONFIG));
        // With protection requested, the builder gets the default route and the server host route
        // is left out.
        preferences.edit().putBoolean("protection_requested", true).commit();
        host.call("startVPN", args("mode", "singbox"));
        List<RouteInfo> routes = ReflectionHelpers.getField(ShadowVpnBuilder.lastBuilder, "mRoutes");
        assertFalse(routes.toString().contains("192.0.2.1/32"));
        assertTrue(routes.toString().contains("0.0.0.0/0"));

        host.call("setSharedDefault", args("key", "xray_config", "value", XRAY_CONFIG));
        host.call("setSharedDefault", args("key", "xray_selected_outbound_tag", "value", "proxy"));
        preferences.edit().putBoolean("protection_requested", false).commit();
        host.call("stopVPN", null);
        // Without protection, the xhttp start logs five excluded routes when killSwitch is false
        // and one when it is true.
        host.call("startVPN", args("mode", "xhttp", "killSwitch", false));
        assertTrue(((String) host.call("getDebugLog", null).value).contains("[XRAY] excluded routes applied=5"));
        host.call("stopVPN", null);
        host.call("startVPN", args("mode", "xhttp", "killSwitch", true));
        assertTrue(((String) host.call("getDebugLog", null).value).contains("[XRAY] excluded routes applied=1"));
    }

    @Test
    public void errorsLogsAndConfigsAreReadInTheirOrder() throws Exception {
        // Checks the order in which each file is read: the last error comes from the xray file,
        // the debug log from the sing-box file, and the config falls back to the stored preference
        // because the config file is empty.
        write("sing-box/last_error.txt", "sing-box failed");
        write("xray/last_error.txt", "xray failed");
        write("sing-box/debug_log.txt", "sing-box log");
        write("xray/debug_log.txt", "xray log");
        write("sing-box/config.json", "");
        preferences.edit().putString("singbox_config", "{\"stored\":true}").commit();
        assertEquals("xray failed", host.call("getLastError", null).value);
        assertEquals("sing-box log", host.call("getDebugLog", null).value);
        assertEquals("{\"stored\":true}", host.call("getConfig", null).value);

        write("xray/config.json", "{\"outbounds\":[{\"tag\":\"proxy\",\"settings\":{}}]}");
        // The shared xray config is set to an empty object, and the outbound carries no vnext, so
        // the start fails and names that outbound's tag.
        host.call("setSharedDefault", args("key", "xray_config", "value", "{}"));
        host.call("setSharedDefault", args("key", "xray_selected_outbound_tag", "value", "proxy"));
        assertEquals("Failed to start XHTTP: XHTTP outbound proxy is missing vnext",
                host.call("startVPN", args("mode", "xhttp")).message);
        // Supplying XRAY_CONFIG as the shared value lets the same start succeed.
        host.call("setSharedDefault", args("key", "xray_config", "value", XRAY_CONFIG));
        assertEquals(true, host.call("startVPN", args("mode", "xhttp")).value);
    }

    @Test
    public void xrayAnswersAreChecked() {
        // checkLibXrayResponse takes base64 JSON and throws in each case: the success flag is
        // missing, success is false with an error, or success is false with no error. A true
        // success flag returns normally.
        assertEquals("LibXray response is missing success flag",
                assertThrows(Exception.class, () -> TorviViaService.checkLibXrayResponse(encode("{\"data\":1}"))).getMessage());
        assertEquals("no route",
                assertThrows(Exception.class, () -> TorviViaService.checkLibXrayResponse(
                        encode("{\"success\":false,\"error\":\"no route\"}"))).getMessage());
        assertEquals("LibXray returned failure without an error message",
                assertThrows(Exception.class, () -> TorviViaService.checkLibXrayResponse(
                        encode("{\"success\":false}"))).getMessage());
        TorviViaService.checkLibXrayResponse(encode("{\"success\":true}"));
    }

    private static String encode(String json) {
        // With DEFAULT flags the output wraps long lines and ends with a newline, and the response
        // check accepts that form.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}
