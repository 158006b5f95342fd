/*
 * Hosts the app's platform side: on creation it builds a TorviViaManager, makes it the handler for
 * the "torvivia/vpn" method channel, and stores the sinks of three event channels in static fields
 * on the manager so status, log and network events can be pushed to listeners. A NetworkMonitor
 * forwards its events to the network sink. Later lifecycle callbacks send deep links, VPN
 * permission results and notification permission results to the manager, and each does nothing
 * when onCreate has not set the manager. On destroy the manager is released and the monitor's
 * callback is removed.
 */
package com.torvivia.torvivia;

import events.EventSink;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import task.ActivationTask;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.network.NetworkMonitor;

import app.vpn.TorviViaManager;

import java.util.List;

import base.BaseActivity;

import channel.EventChannel;
import channel.MethodChannel;

import reply.MethodResult;

public final class MainActivity extends BaseActivity {
    public TorviViaManager manager;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new TorviViaManager(this);
        TorviViaManager.methodChannel = new MethodChannel(this, "torvivia/vpn");
        TorviViaManager.methodChannel.setMethodCallHandler(manager);
        // Each sink is stored only when a listener subscribes on that channel, so the static
        // fields stay unset until the other side starts listening.
        new EventChannel(this, "torvivia/status").setStreamHandler((arguments, sink) -> TorviViaManager.statusEvents = sink);
        new EventChannel(this, "torvivia/logs").setStreamHandler((arguments, sink) -> TorviViaManager.logEvents = sink);
        new EventChannel(this, "torvivia/network").setStreamHandler((arguments, sink) -> TorviViaManager.networkEvents = sink);
        manager.networkMonitor = new NetworkMonitor(this, event -> {
            // The sink is read when each event arrives rather than captured here, so a listener
            // that subscribes after the monitor starts still gets later events; while no sink is
            // set, events are dropped.
            EventSink sink = TorviViaManager.networkEvents;
            if (sink != null) sink.send(event);
        }, null);
        // Events start flowing only after registration; onDestroy removes this callback again.
        manager.networkMonitor.registerCallback();
    }

    @Override
    public final void onDestroy() {
        if (manager != null) {
            Log.d("TorviViaManager", "[LIFECYCLE] destroy");
            manager.release();
            NetworkMonitor monitor = manager.networkMonitor;
            if (monitor != null) {
                monitor.unregisterCallback();
            }
            Log.d("TorviViaManager", "[NET] network monitor stopped");
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (manager != null) {
            // Deep link of the form torvivia://activate/<code>
            Uri data = intent.getData();
            if (data != null && "torvivia".equals(data.getScheme()) && "activate".equals(data.getHost())) {
                List<String> pathSegments = data.getPathSegments();
                String code = pathSegments.isEmpty() ? null : pathSegments.get(0);
                if (code != null && code.length() != 0) {
                    // Posting to the main looper runs the activation after this callback returns
                    // instead of inside it.
                    new Handler(Looper.getMainLooper()).post(new ActivationTask(8, code));
                }
            }
        }
    }

    @Override
    public final void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (manager != null) {
            switch (requestCode) {
                // VPN permission requested before starting the service
                case TorviViaManager.VPN_PERMISSION_REQUEST: {
                    // Only a start call that is waiting for permission is acted on; a result with
                    // no pending call is ignored.
                    MethodResult pending = manager.pendingStartResult;
                    if (pending != null) {
                        if (resultCode == RESULT_OK) {
                            Log.d("TorviViaManager", "[PERMISSION] VPN permission granted");
                            // Continues the interrupted start with the kill-switch flag and
                            // service mode stored on the manager when permission was requested.
                            manager.startService(
                                    manager.killSwitchPending,
                                    manager.serviceMode,
                                    pending
                            );
                        } else {
                            Log.w("TorviViaManager", "[PERMISSION] VPN permission denied");
                            // Cleared before answering, so the same result is never completed
                            // twice.
                            manager.pendingStartResult = null;
                            pending.error(
                                    "PERMISSION_DENIED",
                                    "VPN permission denied by user",
                                    null
                            );
                        }
                    }

                    break;
                }

                // VPN permission requested for protection mode
                case TorviViaManager.PROTECTION_SETTINGS_REQUEST: {
                    boolean granted = resultCode == RESULT_OK;

                    if (granted) {
                        manager.setProtection(true);
                    } else {
                        Log.w("TorviViaManager", "[PROTECTION] VPN permission denied");

                        // On denial the stored request flag is reset; commit writes synchronously,
                        // so the flag is saved before the pending call is answered.
                        manager.preferences.edit()
                                .putBoolean("protection_requested", false)
                                .commit();

                        MethodResult pending = manager.pendingProtectionResult;
                        // A denial is reported to the waiting call as a false result, not as an
                        // error.
                        if (pending != null) pending.success(Boolean.FALSE);
                        manager.pendingProtectionResult = null;
                    }
                    break;
                }
            }
        }
    }



    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (manager == null) return;
        // Notification permission request
        if (requestCode == TorviViaManager.NOTIFICATION_PERMISSION_REQUEST) {
            // An empty array, which Android returns when the request is interrupted, is treated as
            // not granted.
            Integer first = grantResults.length == 0 ? null : grantResults[0];
            boolean granted = first != null && first == PackageManager.PERMISSION_GRANTED;
            Log.d("TorviViaManager", "[PERMISSION] notification permission granted=" + granted);
            EventSink sink = TorviViaManager.logEvents;
            if (sink != null) {
                // The outcome reaches listeners as an info-level log event whose message is
                // "notification_permission_result", plus the granted flag.
                sink.send(MapsKt.mapOf(
                        new Pair<>("level", "info"),
                        new Pair<>("message", "notification_permission_result"),
                        new Pair<>("granted", granted)
                ));
            }
        }
    }
}
