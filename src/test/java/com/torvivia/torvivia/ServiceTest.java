/*
 * Exercises the entry points that Android itself calls: deep-link intents and permission results
 * on the activity, activity destroy, always-on and arm starts of TorviViaService, revoke, and the
 * libbox callbacks the service implements. Each test builds a fresh Host and closes it afterwards.
 * Starts and stops finish on other threads, so tests wait with host.until or host.idle before
 * checking results.
 */
package com.torvivia.torvivia;

import static com.torvivia.torvivia.Host.CONFIG;
import static com.torvivia.torvivia.Host.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.VpnService;

import app.vpn.NetworkPathListener;
import app.vpn.ProtectionStateListener;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import tun.ShadowVpnBuilder;

/** One test a job that Android starts (J19-J25): the activity's callbacks and the service's. */
@RunWith(RobolectricTestRunner.class)
public final class ServiceTest {
    private Host host;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        host = new Host();
        preferences = host.activity.manager.preferences;
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * A null action sends a null intent, the form the paused always-on case uses.
     */
    private void startService(String action) {
        host.startService(action == null ? null : new Intent(action));
    }

    @Test
    public void deepLinkCodeReachesTheUi() {
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("torvivia://activate")));
        // The bare activate link above produces no event; only this link, which carries a code,
        // reaches the UI, so exactly one event is recorded.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("torvivia://activate/K7")));
        host.idle(10);
        assertEquals(List.of("ui activate K7"), host.events);
    }

    @Test
    public void notificationPermissionResultIsALogEvent() {
        // The request code must match the one the activity checks; otherwise no log event is
        // emitted.
        host.activity.onRequestPermissionsResult(24602, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.idle(10);
        assertTrue(host.events.contains(
                "torvivia/logs {level=info, message=notification_permission_result, granted=true}"));
    }

    @Test
    public void destroyReleasesTheManagerAndStopsTheMonitor() {
        // Destroying the activity must shut down the manager's executor and clear the network
        // callback, so no work or callback outlives it.
        host.controller.destroy();
        assertTrue(host.activity.manager.executor.isShutdown());
        assertNull(host.activity.manager.networkMonitor.networkCallback);
    }

    @Test
    public void alwaysOnStartRestoresTheSavedTunnel() {
        host.call("saveConfig", args("config", CONFIG));
        // Starting with the VpnService interface action and a saved config brings the service up
        // active with an open tun descriptor.
        startService(VpnService.SERVICE_INTERFACE);
        host.until(() -> TorviViaService.active && TorviViaService.instance.tunDescriptor != null);
        assertTrue(TorviViaService.active);
    }

    @Test
    public void alwaysOnStartWhilePausedRestoresTheBlock() {
        // With protection requested but paused, a start builds a tun without marking the service
        // active, which keeps traffic blocked while no tunnel runs.
        preferences.edit().putBoolean("protection_requested", true).putBoolean("protection_paused", true).commit();
        startService(null);
        host.until(() -> TorviViaService.instance.tunDescriptor != null);
        assertNotNull(TorviViaService.instance.tunDescriptor);
        assertFalse(TorviViaService.active);
    }

    @Test
    public void revokeClosesTheTunnelAndStopsTheService() {
        host.call("saveConfig", args("config", CONFIG));
        host.call("startVPN", args("mode", "singbox"));
        TorviViaService service = TorviViaService.instance;
        // After a revoke, the test waits until the host loses the service, then checks that the
        // tun descriptor was closed and cleared.
        service.onRevoke();
        host.until(() -> host.service == null);
        assertNull(service.tunDescriptor);
    }

    @Test
    public void armAnswersTheWaitingChangeAndInspectionLetsTheServiceGo() {
        ShadowVpnService.setPrepareResult(null);
        // With consent given, inspecting protection reports enabled as false, and the service
        // started for the inspection stops again.
        Map<?, ?> inspected = (Map<?, ?>) host.call("getProtectionState", null).value;
        assertEquals(false, inspected.get("enabled"));
        host.until(() -> host.service == null);
        assertNull(host.service);

        preferences.edit().putBoolean("protection_requested", true).commit();
        Host.Answer answer = new Host.Answer();
        host.activity.manager.pendingProtectionResult = answer;
        // The listener is installed before the arm action, so the arm result can fill in the
        // waiting Answer and leave protection paused.
        TorviViaService.sessionListener = new ProtectionStateListener(host.activity.manager, true);
        startService("ARM_PROTECTION");
        host.until(() -> answer.done);
        assertEquals(true, answer.value);
        assertTrue(TorviViaService.protectionPaused);
    }

    @Test
    public void libboxCallsIntoTheService() throws Exception {
        host.call("saveConfig", args("config", CONFIG));
        host.call("startVPN", args("mode", "singbox"));
        List<LinkAddress> addresses = ReflectionHelpers.getField(ShadowVpnBuilder.lastBuilder, "mAddresses");
        assertEquals("[172.19.0.1/30]", addresses.toString());
        List<RouteInfo> routes = ReflectionHelpers.getField(ShadowVpnBuilder.lastBuilder, "mRoutes");
        // Protection is not requested here, so the server host route is present next to the
        // default route, unlike in the protection case of RulesTest.
        assertTrue(routes.toString().contains("0.0.0.0/0"));
        assertTrue(routes.toString().contains("192.0.2.1/32"));

        TorviViaService service = TorviViaService.instance;
        List<String> updates = new ArrayList<>();
        InterfaceUpdateListener listener = (name, index, expensive, constrained) -> updates.add(name + "#" + index);
        // The listener passes the interface name and index on to libbox and also records the name
        // as the service's last default interface.
        new NetworkPathListener(service, listener).invoke("wlan0", 7L, false, false);
        assertEquals(List.of("wlan0#7"), updates);
        assertEquals("wlan0", service.lastDefaultInterface.interfaceName);

        assertNotNull(service.getInterfaces());
        // Protocol 6 is TCP; the lookup should return an owner for this local-to-server
        // connection.
        assertNotNull(service.findConnectionOwner(6, "10.0.0.2", 4000, "192.0.2.1", 443));
        // Certificates come back as PEM text, one per iterator step.
        assertTrue(service.systemCertificates().next().startsWith("-----BEGIN CERTIFICATE-----"));
    }
}
