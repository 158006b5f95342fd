/*
 * Drives MainActivity's torvivia/vpn method channel through Host, which plays both the UI and
 * Android. Each test sends calls and pumps the main looper, consent prompts, and service starts
 * and stops. It then checks the answer, the events that reached the UI and the service's static
 * state. A new Host per test resets the statics the service keeps. tearDown waits up to five
 * seconds per created service for its executor, so queued work ends before the next test.
 */
package com.torvivia.torvivia;

import static com.torvivia.torvivia.Host.CONFIG;
import static com.torvivia.torvivia.Host.XRAY_CONFIG;
import static com.torvivia.torvivia.Host.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.Map;

import libXray.LibXray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a method call of the UI (J1-J18), through the channel MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public final class MethodCallsTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * saveConfig must come first, because a start without a saved config fails, as the next test
     * shows. Both calls must answer true.
     */
    private void startSingbox() {
        assertEquals(true, host.call("saveConfig", args("config", CONFIG)).value);
        assertEquals(true, host.call("startVPN", args("mode", "singbox")).value);
    }

    @Test
    public void startSingboxOpensTunnelReportsStatusAndConnectsCommandClient() {
        startSingbox();
        assertNotNull(TorviViaService.instance.tunDescriptor);
        // The command client connects on the executor after the start answers, so the test pumps
        // until it appears instead of checking at once.
        host.until(() -> host.activity.manager.commandClient != null);
        // Status events carry the text and its code: Starting is 1, Started is 2, and Stopped is 0
        // in a later test.
        assertTrue(host.events.contains("torvivia/status {status=Starting, statusCode=1}"));
        assertTrue(host.events.contains("torvivia/status {status=Started, statusCode=2}"));
        assertNotNull(host.activity.manager.commandClient);
    }

    @Test
    public void startWithoutConfigFailsWithTheServiceMessageAndSecondStartIsBusy() {
        // send runs only the main looper's due work, so the first start is still pending when the
        // second arrives, and the second is refused with ALREADY_STARTING.
        Host.Answer first = host.send("startVPN", args("mode", "singbox"));
        assertEquals("ALREADY_STARTING", host.send("startVPN", args("mode", "singbox")).code);
        while (!first.done) host.pump();
        assertEquals("START_FAILED", first.code);
        assertEquals("No VPN configuration found. Please connect from the app.", first.message);
        assertEquals(first.message, host.call("getLastError", null).value);
    }

    @Test
    public void startXhttpRunsXrayOnTheTunnelAndNeedsTheSelectedTag() {
        host.call("setSharedDefault", args("key", "xray_config", "value", XRAY_CONFIG));
        // With the xray config saved but no selected outbound tag, the xhttp start fails.
        assertEquals("START_FAILED", host.call("startVPN", args("mode", "xhttp")).code);
        host.call("setSharedDefault", args("key", "xray_selected_outbound_tag", "value", "proxy"));
        assertEquals(true, host.call("startVPN", args("mode", "xhttp")).value);
        assertTrue(LibXray.getXrayState());
        assertNotNull(TorviViaService.instance.tunDescriptor);
        assertEquals(true, host.call("stopVPN", null).value);
        // LibXray's state is process-wide, and its stop finishes after stopVPN answers, so the
        // test polls until it clears.
        host.until(() -> !LibXray.getXrayState());
        assertFalse(LibXray.getXrayState());
    }

    @Test
    public void deniedConsentAnswersPermissionDenied() {
        // Host refuses the VPN consent prompt, so the start fails before any service exists.
        host.consent = false;
        host.call("saveConfig", args("config", CONFIG));
        assertEquals("PERMISSION_DENIED", host.call("startVPN", args("mode", "singbox")).code);
        assertNull(host.service);
    }

    @Test
    public void stopEndsTheTunnelOrAnswersAtOnce() {
        // With no session running, stop answers true at once.
        assertEquals(true, host.call("stopVPN", null).value);
        startSingbox();
        assertEquals(true, host.call("stopVPN", null).value);
        // Host destroys the service only once it sees it stopped, so the test pumps until then.
        host.until(() -> host.service == null);
        assertNull(host.service);
        assertFalse(TorviViaService.active);
        assertTrue(host.events.contains("torvivia/status {status=Stopped, statusCode=0}"));
    }

    @Test
    public void stopWithProtectionOnKeepsTheBlock() {
        assertEquals(true, host.call("setKillSwitch", args("enabled", true)).value);
        startSingbox();
        assertEquals(true, host.call("stopVPN", null).value);
        // With the kill switch on, stop only pauses protection and keeps the service and its tun
        // descriptor. The 100 ms give a teardown the chance to happen if it would.
        host.idle(100);
        assertNotNull(host.service);
        assertTrue(TorviViaService.protectionPaused);
        assertNotNull(TorviViaService.instance.tunDescriptor);
    }

    @Test
    public void statusVersionAndPingFollowTheSession() {
        assertEquals("Stopped", host.call("getVPNStatus", null).value);
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("getPlatformVersion", null).value);
        // Before any start there is no session to ping. After startSingbox, pingNE answers pong:1.
        assertEquals("NO_SESSION", host.call("pingNE", null).code);
        startSingbox();
        assertEquals("Started", host.call("getVPNStatus", null).value);
        assertEquals("pong:1", host.call("pingNE", null).value);
    }

    @Test
    public void killSwitchInstallsTheBlockAndTurnsOff() {
        // A call without arguments is INVALID_ARGS. Enabling with no session still starts the
        // service, which holds a tunnel and marks protection paused.
        assertEquals("INVALID_ARGS", host.call("setKillSwitch", null).code);
        assertEquals(true, host.call("setKillSwitch", args("enabled", true)).value);
        assertTrue(TorviViaService.protectionPaused);
        assertNotNull(TorviViaService.instance.tunDescriptor);
        assertEquals(true, host.call("setKillSwitch", args("enabled", false)).value);
        // Turning the switch off with no session stops that service, so the test pumps until Host
        // destroys it.
        host.until(() -> host.service == null);
        assertNull(host.service);
    }

    @Test
    public void killSwitchOnARunningServiceIsConfirmed() {
        startSingbox();
        assertEquals(true, host.call("setKillSwitch", args("enabled", true)).value);
        // On a running service the change is kept as the string true under kill_switch.
        assertEquals("true", host.call("getSharedDefault", args("key", "kill_switch")).value);
    }

    @Test
    public void killSwitchConsentPromptAndBusyChange() {
        // A null consent leaves the prompt unanswered, so the first change stays in flight and the
        // second gets PROTECTION_BUSY. Setting consent to false then lets Host refuse the prompt,
        // and the first change answers false rather than an error.
        host.consent = null;
        Host.Answer first = host.send("setKillSwitch", args("enabled", true));
        assertEquals("PROTECTION_BUSY", host.send("setKillSwitch", args("enabled", true)).code);
        host.consent = false;
        while (!first.done) host.pump();
        assertEquals(false, first.value);
    }

    @Test
    public void protectionStateComesFromTheRunningServiceOrAnInspection() {
        host.consent = null;
        // With the prompt unanswered, the state comes from an inspection: it is not enforced, and
        // no service is started for it.
        Map<?, ?> withoutConsent = (Map<?, ?>) host.call("getProtectionState", null).value;
        assertEquals(false, withoutConsent.get("enforced"));
        assertNull(host.service);
        host.consent = true;
        assertEquals(true, host.call("setKillSwitch", args("enabled", true)).value);
        // Once the kill switch has started the service, the state comes from it and reports both
        // enabled and enforced.
        Map<?, ?> running = (Map<?, ?>) host.call("getProtectionState", null).value;
        assertEquals(true, running.get("enabled"));
        assertEquals(true, running.get("enforced"));
    }

    @Test
    public void protectionSettingsOpenOrFail() {
        assertEquals(true, host.call("openProtectionSettings", null).value);
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // and the call reports this as SETTINGS_FAILED.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("SETTINGS_FAILED", host.call("openProtectionSettings", null).code);
    }

    @Test
    public void savedConfigComesBack() {
        // With nothing saved, getConfig answers {}. It reads the singbox_config shared default,
        // which saveConfig also updates. A saveConfig without a config answers false, not an
        // error.
        assertEquals("{}", host.call("getConfig", null).value);
        host.call("setSharedDefault", args("key", "singbox_config", "value", "{\"a\":1}"));
        assertEquals("{\"a\":1}", host.call("getConfig", null).value);
        assertEquals(true, host.call("saveConfig", args("config", CONFIG)).value);
        assertEquals(CONFIG, host.call("getConfig", null).value);
        assertEquals(false, host.call("saveConfig", null).value);
    }

    @Test
    public void clearRuntimeStateRemovesConfigsErrorsAndKeys() {
        host.call("saveConfig", args("config", CONFIG));
        host.call("setSharedDefault", args("key", "xray_config", "value", XRAY_CONFIG));
        // This xhttp start fails for lack of a selected tag, leaving a last error for
        // clearRuntimeState to remove.
        host.call("startVPN", args("mode", "xhttp"));
        assertFalse(((String) host.call("getLastError", null).value).isEmpty());
        assertEquals(true, host.call("clearRuntimeState", null).value);
        assertEquals("{}", host.call("getConfig", null).value);
        assertEquals("", host.call("getSharedDefault", args("key", "xray_config")).value);
        assertEquals("", host.call("getLastError", null).value);
        assertEquals("", host.call("getDebugLog", null).value);
    }

    @Test
    public void lastErrorAndDebugLogComeFromTheService() {
        assertEquals("", host.call("getLastError", null).value);
        assertEquals("", host.call("getDebugLog", null).value);
        host.call("startVPN", args("mode", "singbox"));
        // The failed start still shows in the debug log, proving the service received the START
        // action.
        assertTrue(((String) host.call("getDebugLog", null).value).contains("onStartCommand action=START"));
        assertEquals("No VPN configuration found. Please connect from the app.", host.call("getLastError", null).value);
    }

    @Test
    public void telemetryDirectoryExists() {
        assertTrue(new File((String) host.call("getTelemetryDirectory", null).value).isDirectory());
    }

    @Test
    public void notificationShowsTheNewTitleAndDescription() {
        assertEquals(true, host.call("setKillSwitch", args("enabled", true)).value);
        startSingbox();
        assertEquals(true, host.call("setNotificationTitle", args("title", "Tunnel")).value);
        assertEquals(true, host.call("setNotificationDescription", args("description", "Via exit-a")).value);
        // A null title changes nothing, so the notification keeps Tunnel.
        assertEquals(true, host.call("setNotificationTitle", null).value);
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tunnel", shown.extras.getString(Notification.EXTRA_TITLE));
        // The text is the description, then " · ", then the status text.
        assertEquals("Via exit-a · Connected", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void sharedDefaultsComeBack() {
        assertEquals(true, host.call("setSharedDefault", args("key", "kill_switch", "value", "true")).value);
        assertEquals("true", host.call("getSharedDefault", args("key", "kill_switch")).value);
        host.call("setSharedDefault", args("key", "kill_switch", "value", "TRUE"));
        // kill_switch reads back as a boolean: only the exact string true gives "true", so TRUE
        // reads as "false". Other keys such as app_language come back unchanged.
        assertEquals("false", host.call("getSharedDefault", args("key", "kill_switch")).value);
        host.call("setSharedDefault", args("key", "app_language", "value", "de"));
        assertEquals("de", host.call("getSharedDefault", args("key", "app_language")).value);
        // A set without a value answers false, and a get without a key answers an empty string.
        assertEquals(false, host.call("setSharedDefault", args("key", "k")).value);
        assertEquals("", host.call("getSharedDefault", null).value);
    }

    @Test
    public void networkTypeAndEventsComeFromTheMonitor() {
        // Until Host gives the active network capabilities, the type is none.
        assertEquals("none", host.call("getNetworkType", null).value);
        NetworkCapabilities capabilities = host.wifi("wlan0", NetworkCapabilities.NET_CAPABILITY_INTERNET);
        ConnectivityManager cm = host.activity.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        assertEquals("wifi", host.call("getNetworkType", null).value);
        // The test invokes each registered callback with the new capabilities. idle(10) then lets
        // the monitor's main-looper work emit the network event.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
        host.idle(10);
        // isValidated is false because only NET_CAPABILITY_INTERNET was added to the Wi-Fi
        // capabilities.
        assertTrue(host.events.contains(
                "torvivia/network {networkType=wifi, isExpensive=false, hasInternet=true, isValidated=false}"));
    }

    @Test
    public void selectOutboundReachesTheGroup() {
        // Without a connected command client the call is NOT_CONNECTED. A missing outboundTag is
        // INVALID_ARGS.
        assertEquals("NOT_CONNECTED", host.call("selectOutbound", args("groupTag", "proxy", "outboundTag", "exit-b")).code);
        assertEquals("INVALID_ARGS", host.call("selectOutbound", args("groupTag", "proxy")).code);
        startSingbox();
        host.until(() -> host.activity.manager.commandClient != null);
        assertEquals(true, host.call("selectOutbound", args("groupTag", "proxy", "outboundTag", "exit-b")).value);
        // An outbound outside the group answers SELECT_FAILED, the code ErrorCallbackTask gives
        // any kind other than 1 and 2.
        assertEquals("SELECT_FAILED", host.call("selectOutbound", args("groupTag", "proxy", "outboundTag", "exit-c")).code);
        // A resolved_mode of xhttp makes the group commands UNSUPPORTED even while the sing-box
        // client is connected.
        host.call("setSharedDefault", args("key", "resolved_mode", "value", "xhttp"));
        assertEquals("UNSUPPORTED", host.call("selectOutbound", args("groupTag", "proxy", "outboundTag", "exit-b")).code);
    }

    @Test
    public void urlTestReachesTheGroup() {
        assertEquals("NOT_CONNECTED", host.call("urlTest", args("groupTag", "proxy")).code);
        assertEquals("INVALID_ARGS", host.call("urlTest", null).code);
        startSingbox();
        host.until(() -> host.activity.manager.commandClient != null);
        assertEquals(true, host.call("urlTest", args("groupTag", "proxy")).value);
        // An unknown group answers URL_TEST_FAILED, ErrorCallbackTask's kind 2 code.
        assertEquals("URL_TEST_FAILED", host.call("urlTest", args("groupTag", "missing")).code);
        host.call("setSharedDefault", args("key", "resolved_mode", "value", "xhttp"));
        assertEquals("UNSUPPORTED", host.call("urlTest", args("groupTag", "proxy")).code);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method name answers notImplemented rather than an error.
        assertTrue(host.call("noSuchMethod", null).notImplemented);
    }
}
