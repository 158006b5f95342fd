/*
 * Answers method-channel calls from the UI for a VPN foreground service: start and stop,
 * protection (kill-switch) state, notification text, network type, outbound selection and stored
 * settings. Start and stop are asynchronous. The call's result is parked in a pending field, a
 * callback is put on a static field of the service class, an intent is sent, and a delayed
 * TimeoutTask is posted on the main handler; completeStart and completeStop later answer the
 * parked result once, remove the timeout and clear the callback. File, config and client work runs
 * on a single worker thread in the order it was queued. State is shared with the service through
 * its static fields and the "torvivia" SharedPreferences.
 */
package app.vpn;

import callbacks.ActionCallback;
import bridge.StatusListener;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import events.EventSink;

import channel.MethodCallHandler;
import channel.MethodChannel;

import reply.MethodResult;

import calls.MethodCall;

import scheduling.ScheduledTask;

import tasks.BackgroundTask;

import status.VpnStatus;

import notification.ForegroundNotifier;

import compat.ForegroundStarter;

import base.BaseActivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.torvivia.torvivia.MainActivity;
import com.torvivia.torvivia.TorviViaService;

import app.network.NetworkMonitor;

import io.nekohasekai.libbox.CommandClient;

import util.VpnUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TorviViaManager implements MethodCallHandler {
    private static final String TAG = "TorviViaManager";
    private static final String PREFS_NAME = "torvivia";

    /**
     * Volatile, so a sink set on one thread is seen on others. Copy the sink to a local and
     * null-check it before sending, as the notification-prompt branch does with logEvents.
     */
    public static volatile EventSink statusEvents;
    public static volatile EventSink trafficEvents;
    public static volatile EventSink logEvents;
    public static volatile EventSink protectionEvents;
    public static volatile EventSink networkEvents;
    public static MethodChannel methodChannel;

    public final BaseActivity activity;
    public final Context appContext;
    public final Handler mainHandler;
    public final SharedPreferences preferences;
    /**
     * Held only around the busy checks in the startVPN and stopVPN branches; the completion
     * methods do not take it.
     */
    public final Object lock = new Object();
    /**
     * One thread, so queued tasks run strictly in submission order. After release() shuts it down,
     * further execute calls are rejected with RejectedExecutionException.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Read by selectOutbound and urlTest, which report NOT_CONNECTED while it is null.
     * resetClients nulls both clients and passes them to a worker task.
     */
    public CommandClient commandClient;
    public CommandClient secondaryClient;

    public boolean initialized;

    // getNetworkType
    public NetworkMonitor networkMonitor;

    /**
     * Deferred check posted by scheduleDeferredCheck. While it is non-null no second check is
     * armed, and cancelTimeoutTask removes it.
     */
    public ScheduledTask timeoutTask;

    // Pending result objects for async start/stop completion callbacks.
    public MethodResult pendingStartResult;
    public MethodResult pendingStopResult;
    public MethodResult pendingProtectionResult;

    // Saved parameters for permission result dialog.
    public boolean killSwitchPending = false;
    public String serviceMode = "singbox";

    /**
     * Distinct request codes that tell which dialog a returned permission or activity result
     * belongs to.
     */
    public static final int VPN_PERMISSION_REQUEST = 24601;
    public static final int NOTIFICATION_PERMISSION_REQUEST = 24602;
    public static final int PROTECTION_SETTINGS_REQUEST = 24603;

    /**
     * How long inspectProtection waits for the service's answer after sending the inspect intent.
     */
    private static final long PROTECTION_STATE_TIMEOUT_MS = 4_000;

    public volatile boolean stopping = false;

    /**
     * Incremented on every resetClients call, so it counts client resets.
     */
    public volatile int generation = 0;

    // Start and stop timeouts.
    private static final long START_TIMEOUT_MS = 45_000;
    /**
     * Stop waits 10 s (10 000 ms) for the service to confirm before the TimeoutTask fires.
     */
    private static final long STOP_TIMEOUT_MS = 10_000;
    /**
     * Kept so completeStart and completeStop can remove the posted timeouts from the main handler
     * before they fire.
     */
    public TimeoutTask startTimeoutTask;
    public TimeoutTask stopTimeoutTask;

    public TorviViaManager(MainActivity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        // Timeouts, deferred checks and inspection polling all post here, so they run on the main
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());
        preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Takes one of three routes. If the service is running, it stores the request and queues the
     * change on the service's executor. If it is not running and protection is being enabled, it
     * arms the service through an ARM_PROTECTION start. If it is not running and protection is
     * being disabled, the current state is inspected and the answer goes to the handler.
     */
    public final void setProtection(boolean enabled) {
        ProtectionStateListener handler = new ProtectionStateListener(this, enabled);
        TorviViaService service = TorviViaService.instance;
        if (service != null) {
            // commit() writes synchronously, so the stored value is in place before the queued
            // task can run.
            service.getPreferences().edit().putBoolean("protection_requested", enabled).commit();
            service.executor.execute(new ScheduledTask(7, service, handler));
            return;
        }
        if (enabled) {
            // Set before the intent is sent, so the listener is in place however soon the service
            // starts.
            TorviViaService.sessionListener = handler;
            Intent armIntent = new Intent(appContext, TorviViaService.class).setAction("ARM_PROTECTION");
            startServiceIntent(armIntent);
            return;
        }
        inspectProtection(new ProtectionStateResult(handler));
    }

    /**
     * Removes a posted deferred check and clears the field, so scheduleDeferredCheck can arm a new
     * one. When nothing is armed it only clears the field.
     */
    public final void cancelTimeoutTask() {
        ScheduledTask task = timeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        timeoutTask = null;
    }

    public final void clearErrorFiles() {
        // delete() returns false for a missing file, and the result is ignored, so this is called
        // on every start whether or not an error was ever written.
        new File(appContext.getFilesDir(), "sing-box/last_error.txt").delete();
        new File(appContext.getFilesDir(), "xray/last_error.txt").delete();
    }

    /**
     * Detaches both clients from the fields before queuing the task. New calls then see null at
     * once, while the old clients are handled on the worker after any earlier queued work.
     */
    public final void resetClients() {
        generation++;
        cancelTimeoutTask();
        var cc = commandClient;
        commandClient = null;
        var sc = secondaryClient;
        secondaryClient = null;
        executor.execute(new BackgroundTask(this, cc, sc, 1));
    }

    /**
     * Lets go of the command clients and any pending check; queued work still runs, then the
     * worker ends.
     */
    public final void release() {
        resetClients();
        // Called after resetClients, so the client task queued just before still runs before the
        // worker ends.
        executor.shutdown();
    }

    public final void startService(boolean killSwitch, String mode, MethodResult result) {
        clearErrorFiles();
        // Parked before the service is launched. completeStart answers it, whether it is triggered
        // by the service callback or by the timeout.
        pendingStartResult = result;
        Log.d(TAG, "[START] launching service killSwitch=" + killSwitch + " mode=" + mode);

        // Drops any deferred check so it cannot fire while the start is in flight.
        cancelTimeoutTask();

        TorviViaService.startCallback = new ProtectionListener(this, mode);

        TorviViaService.statusListener = new StatusListener(10);

        // Optimistic Starting signal before the service confirms
        VpnStatus.update(1, "Starting");

        Intent serviceIntent = new Intent(appContext, TorviViaService.class);
        serviceIntent.setAction("START");
        serviceIntent.putExtra("kill_switch", killSwitch);
        serviceIntent.putExtra("mode", mode);
        Log.d(TAG, "[START] foreground service intent sent");
        startServiceIntent(serviceIntent);

        // Kind 1 marks this as the start timeout.
        Log.d(TAG, "[START] timeout armed=" + START_TIMEOUT_MS + "ms mode=" + mode);
        TimeoutTask task = new TimeoutTask(this, 1);
        startTimeoutTask = task;
        // Unless completeStart removes it first, the task runs on the main thread 45 s after the
        // intent is sent.
        mainHandler.postDelayed(task, START_TIMEOUT_MS);
    }

    // Method Channel

    @Override
    public final void onMethodCall(MethodCall call, MethodResult result) {
        // Dispatches on the method name. A null or unknown name gets notImplemented.
        Log.d(TAG, "Method call: " + call.method);
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "startVPN": {
                Boolean ksb = call.argument("killSwitch");
                // A missing argument arrives as null and is treated as false. A missing mode falls
                // back to "singbox".
                boolean killSwitch = ksb != null && ksb;
                String mode = call.argument("mode");
                if (mode == null) mode = "singbox";
                // Persist the chosen kill-switch state.
                preferences.edit().putBoolean("kill_switch", killSwitch).apply();
                Log.d(TAG, "[START] request received killSwitch=" + killSwitch + " mode=" + mode);

                // A pending start is checked before a pending stop, so while both are pending the
                // caller gets ALREADY_STARTING.
                synchronized (lock) {
                    if (pendingStartResult != null) {
                        result.error("ALREADY_STARTING", "VPN start already in progress", null);
                        return;
                    }
                    if (pendingStopResult != null) {
                        result.error("BUSY_STOPPING", "VPN stop in progress", null);
                        return;
                    }

                    // If service is already running, just re-signal readiness.
                    if (TorviViaService.active && !TorviViaService.protectionPaused) {
                        // The service is running and not paused. Report success without touching
                        // it, and leave no result pending.
                        Log.d(TAG, "[START] service already running - completing start as success");
                        VpnStatus.update(2, "Started");
                        result.success(true);
                        return;
                    }
                }

                // Runs only on Android 13 and later. requestPermissions returns at once, so the
                // code goes on to the VPN consent check while the prompt is still on screen; the
                // user's answer does not gate the start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                        && !preferences.getBoolean(
                                "notification_prompt_requested", false)) {
                    // One-shot request: the prompt is asked at most once.
                    preferences.edit().putBoolean(
                            "notification_prompt_requested", true).apply();
                    Log.d(TAG, "[PERMISSION] requesting VPN notification permission without blocking start");
                    var sink = logEvents;
                    if (sink != null) {
                        sink.send(MapsKt.mapOf(
                            new Pair<>("level", "info"),
                            new Pair<>("message", "notification_permission_requested")
                            ));
                    }
                    activity.requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_REQUEST
                    );
                }

                // prepare() returns null once the user has granted VPN consent, otherwise an
                // Intent for the system consent screen. In that case the result and arguments are
                // parked, and the start is not begun here.
                Intent vpnIntent = VpnService.prepare(activity);
                if (vpnIntent != null) {
                    Log.d(TAG, "[PERMISSION] VPN permission required - requesting");
                    pendingStartResult = result;
                    killSwitchPending = killSwitch;
                    serviceMode = mode;
                    activity.startActivityForResult(vpnIntent, VPN_PERMISSION_REQUEST);
                    return;
                } else {
                    Log.d(TAG, "[PERMISSION] VPN permission already granted");
                }

                startService(killSwitch, mode, result);
                break;
            }
            case "stopVPN": {
                Log.d(TAG, "[STOP] request received");
                // Only a second stop is rejected. A pending start is cancelled below rather than
                // refused.
                synchronized (lock) {
                    if (pendingStopResult != null) {
                        result.error("ALREADY_STOPPING", "VPN stop already in progress", null);
                        return;
                    }
                }

                // Preempt an in-flight start before stopping.
                if (pendingStartResult != null) {
                    Log.d(TAG, "[STOP] cancelling pending start before stopping");
                    // Answers the waiting start caller with START_FAILED and this message, and
                    // removes the start timeout.
                    completeStart("VPN start cancelled.", false);
                }

                // Parked before the callback and intent, so a completion that arrives quickly
                // finds it.
                pendingStopResult = result;
                Log.d(TAG, "[STOP] stop command sent to service");

                // Wire the stop completion callback before sending stop action.
                TorviViaService.stopCallback = new ActionCallback(2, this);

                // Disconnect both command clients explicitly.
                resetClients();

                // With no running service there is nothing to wait for. completeStop also issues
                // an explicit stopService unless the service is paused behind its block.
                if (!TorviViaService.active) {
                    // No session to stop after start cancellation: complete immediately.
                    Log.d(TAG, "[STOP] no active service after start cancellation - completing immediately");
                    completeStop(null, true);
                    break;
                }

                Intent stopIntent = new Intent(appContext, TorviViaService.class);
                stopIntent.setAction("STOP");
                // STOP goes through a plain startService (see startServiceIntent), not a
                // foreground start.
                startServiceIntent(stopIntent);

                // Arm the stop timeout.
                TimeoutTask task = new TimeoutTask(this, 0);
                stopTimeoutTask =task;
                // Gives the service 10 s to confirm the stop before the timeout task runs.
                mainHandler.postDelayed(task, STOP_TIMEOUT_MS);
                break;
            }
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;

            case "getVPNStatus": {
                // Reads only the static active flag, so a running but paused service still reports
                // "Started".
                result.success(TorviViaService.active ? "Started" : "Stopped");
                break;
            }

            case "pingNE": {
                // Answers from process state alone. No round trip reaches the tunnel, and the
                // success reply is always "pong:1".
                if (TorviViaService.instance == null || !TorviViaService.active) {
                    Log.d(TAG, "[PING] pingNE -> no session");
                    result.error("NO_SESSION", "Not connected", null);
                    break;
                }
                Log.d(TAG, "[PING] pingNE -> pong");
                result.success("pong:1");
                break;
            }

            case "getProtectionState":
                inspectProtection(result);
                break;

            case "setKillSwitch": {
                Boolean enabled = call.argument("enabled");
                if (enabled == null) {
                    result.error("INVALID_ARGS", "Missing enabled", null);
                    break;
                }
                Log.d(TAG, "[CONFIG] setKillSwitch enabled=" + enabled);
                // Only one protection change at a time. The result is parked before any consent
                // dialog is shown.
                if (pendingProtectionResult != null) {
                    result.error("PROTECTION_BUSY", "Protection is already changing.", null);
                    break;
                }
                pendingProtectionResult = result;
                // Persist requested state even when the system requires user grant.
                preferences.edit()
                        .putBoolean("protection_requested", enabled)
                        .commit();
                // Only enabling can need consent. Disabling goes straight to setProtection.
                if (enabled) {
                    Intent vpnIntent = VpnService.prepare(activity);
                    if (vpnIntent != null) {
                        // When consent is needed, setProtection is not called here and the parked
                        // result stays pending.
                        activity.startActivityForResult(
                                vpnIntent, PROTECTION_SETTINGS_REQUEST);
                        break;
                    }
                }
                setProtection(enabled);
                break;
            }

            case "openProtectionSettings": {
                try {
                    // startActivity throws ActivityNotFoundException when no activity handles the
                    // action. Any exception is reported as SETTINGS_FAILED.
                    activity.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
                    result.success(true);
                } catch (Exception e) {
                    Log.e(TAG, "[PROTECTION] cannot open VPN settings", e);
                    result.error("SETTINGS_FAILED",
                            "Could not open Android VPN settings.", null);
                }
                break;
            }

            case "getConfig": {
                // Queued on the single worker, so it runs after any earlier queued saveConfig or
                // clearRuntimeState.
                executor.execute(new StorageTask(this, result, 3));
                break;
            }

            case "setNotificationTitle": {
                String title = call.argument("title");
                if (title != null) {
                    Log.d(TAG, "[NOTIF] title updated: " + title);
                    // Stored in a static field even when no service exists. The notification is
                    // redrawn only when an instance is present.
                    ForegroundNotifier.title = title;
                    var service = TorviViaService.instance;
                    if (service != null) ForegroundNotifier.update(service);
                }
                // Null-title calls must be accepted no-op.
                result.success(Boolean.TRUE);
                break;
            }
            case "setNotificationDescription": {
                String desc = call.argument("description");
                if (desc != null) {
                    Log.d(TAG, "[NOTIF] description updated: " + desc);
                    ForegroundNotifier.description = desc;
                    var service = TorviViaService.instance;
                    if (service != null) ForegroundNotifier.update(service);
                }
                result.success(Boolean.TRUE);
                break;
            }
            case "getNetworkType": {
                // Results: "unknown" with no monitor or no capabilities, "none" when no network is
                // chosen, otherwise wifi, then cellular, then ethernet in that order, else
                // "other". For example, a network reporting both Wi-Fi and cellular transports
                // yields "wifi". The active network may be null before selectBestNetwork sees it.
                String type = "unknown";
                var monitor = networkMonitor;
                if (monitor != null) {
                    var cm = (ConnectivityManager) monitor.connectivityManager;
                    Network active = monitor.selectBestNetwork(cm.getActiveNetwork());
                    if (active == null) {
                        type = "none";
                    } else {
                        var caps = cm.getNetworkCapabilities(active);
                        if (caps == null) type = "unknown";
                        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type = "wifi";
                        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "cellular";
                        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "ethernet";
                        else type = "other";
                    }
                }
                Log.d(TAG, "[NET] getNetworkType -> " + type);
                result.success(type);
                break;
            }
            case "selectOutbound": {
                // Uses the stored resolved_mode, defaulting to "singbox". Only "xhttp" is refused.
                String mode = preferences.getString("resolved_mode", "singbox");
                if ("xhttp".equals(mode)) {
                    result.error("UNSUPPORTED", "Not supported in " + mode + " mode", null);
                    break;
                }
                String groupTag = call.argument("groupTag");
                String outboundTag = call.argument("outboundTag");
                if (groupTag == null || outboundTag == null) {
                    result.error("INVALID_ARGS", "Missing groupTag or outboundTag", null);
                    break;
                }
                // Captured in a local before queuing, so a later resetClients clearing the field
                // does not change the client this task uses.
                var cc = commandClient;
                if (cc == null) {
                    result.error("NOT_CONNECTED", "CommandClient not connected", null);
                    break;
                }
                executor.execute(new OutboundSelectTask(cc, groupTag, outboundTag, this, result));
                break;
            }
            case "urlTest": {
                String mode = preferences.getString("resolved_mode", "singbox");
                if ("xhttp".equals(mode)) {
                    result.error("UNSUPPORTED", "Not supported in " + mode + " mode", null);
                    break;
                }
                String groupTag = call.argument("groupTag");
                if (groupTag == null) {
                    result.error("INVALID_ARGS", "Missing groupTag", null);
                    break;
                }
                // Same local capture as selectOutbound, so the queued task keeps the client it was
                // given.
                var cc = commandClient;
                if (cc == null) {
                    result.error("NOT_CONNECTED", "CommandClient not connected", null);
                    break;
                }
                executor.execute(new DispatchTask(cc, groupTag, this, result, 0));
                break;
            }
            case "setSharedDefault": {
                String key = call.argument("key");
                String value = call.argument("value");
                if (key != null && value != null) {
                    Log.d(TAG, "[CONFIG] setSharedDefault key=" + key + " bytes=" + value.length());
                    // kill_switch is stored as a boolean, and only the exact string "true" gives
                    // true, so "TRUE" stores false. Every other key is stored as a string. Only
                    // the value's length is logged.
                    if (key.equals("kill_switch")) {
                        preferences.edit().putBoolean(key, value.equals("true")).apply();
                    } else {
                        preferences.edit().putString(key, value).apply();
                    }
                    // Only a language change redraws the running notification.
                    if (key.equals("app_language")) {
                        // Refresh the running service's notification.
                        var service = TorviViaService.instance;
                        if (service != null) ForegroundNotifier.update(service);
                    }
                    result.success(true);
                } else result.success(false);
                break;
            }
            case "getSharedDefault":{
                String key = call.argument("key");
                if (key != null) {
                    // getAll() returns the stored value in whatever type it was saved as, and
                    // toString gives a boolean as "true" or "false". A missing key or a null key
                    // argument yields "".
                    Object value = preferences.getAll().get(key);
                    String str = value != null ? value.toString() : "";
                    Log.d(TAG, "[CONFIG] getSharedDefault key=" + key + " bytes=" + str.length());
                    result.success(str);
                }
                else result.success("");
                break;
            }
            case "clearRuntimeState": {
                // Offload to executor.
                executor.execute(new StorageTask(this, result, 2));
                break;
            }
            case "getLastError": {
                // Preserve request order with pending clearRuntimeState.
                executor.execute(new StorageTask(this, result, 0));
                break;
            }
            case "getDebugLog":
                executor.execute(new StorageTask(this, result, 1));
                break;
            case "getTelemetryDirectory": {
                var telemetryDirectory = new File(appContext.getFilesDir(), "telemetry");
                // mkdirs() returns false when the directory already exists. The result is ignored,
                // and the path is returned either way.
                telemetryDirectory.mkdirs();
                result.success(telemetryDirectory.getAbsolutePath());
                break;
            }
            case "saveConfig": {
                String config = call.argument("config");
                // A null config answers false without queuing anything.
                if (config != null) executor.execute(new BackgroundTask(this, config, result, 2));
                else result.success(false);
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Returns false when nothing is pending, so whichever of the service callback or the timeout
     * arrives second does nothing. The pending field is cleared before the result is answered.
     */
    public final boolean completeStart(String error, boolean success) {
        MethodResult result = pendingStartResult;
        if (result == null) {
            return false;
        }
        pendingStartResult = null;
        TimeoutTask task = startTimeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        startTimeoutTask = null;
        // Drops the callback that startService installed, so the service no longer holds this
        // manager's start listener.
        TorviViaService.startCallback = null;
        Log.d(TAG, "[START] complete success=" + success + " errorBytes=" + (error != null ? error.length() : 0));
        if (success) {
            clearErrorFiles();
            result.success(Boolean.TRUE);
            return true;
        }
        // Only the failure path also drops a deferred check. For example, completeStart(null,
        // false) answers START_FAILED with "VPN failed to start".
        cancelTimeoutTask();
        result.error("START_FAILED", error == null ? "VPN failed to start" : error, null);
        return true;
    }

    /**
     * Answers the parked stop result at most once; with nothing pending it returns at once.
     */
    public final void completeStop(String error, boolean success) {
        MethodResult result = pendingStopResult;
        if (result == null) {
            return;
        }
        pendingStopResult = null;
        TimeoutTask task = stopTimeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        stopTimeoutTask = null;
        TorviViaService.stopCallback = null;
        Log.d(TAG, "[STOP] complete success=" + success + " errorBytes=" + (error != null ? error.length() : 0));
        // The status is set to Stopped on failure as well as on success.
        VpnStatus.update(0, "Stopped");
        if (success) {
            // A paused service is left running. stopService returns whether a running service was
            // asked to stop, and that value is only logged.
            if (!TorviViaService.protectionPaused) {
                Log.d(TAG,
                        "[STOP] explicit service stop requested result="
                        + appContext.stopService(new Intent(appContext, TorviViaService.class)));
            }
            result.success(Boolean.TRUE);
            return;
        }
        result.error("STOP_FAILED", error == null ? "VPN failed to stop" : error, null);
    }

    /**
     * If a service instance exists, the check is queued on its executor. Otherwise requested falls
     * back to the stored kill_switch, compared as a string so a boolean true and the string "true"
     * both count. Without VPN consent the answer is immediate. With consent, an INSPECT_PROTECTION
     * intent is sent and the main thread polls until the deadline.
     */
    public final void inspectProtection(MethodResult result) {
        TorviViaService service = TorviViaService.instance;
        if (service != null) {
            StateCallbackAdapter task = new StateCallbackAdapter(0, this, result);
            service.executor.execute(new ScheduledTask(8, service, task));
            return;
        }
        boolean requested = preferences.getBoolean("protection_requested",
                String.valueOf(preferences.getAll().get("kill_switch")).equals("true"));
        // A non-null prepare() means consent is missing, so the status is built at once without
        // starting anything.
        if (VpnService.prepare(activity) != null) {
            result.success(VpnUtils.protectionStatus(requested, Build.VERSION.SDK_INT,
                    false, false, false, false, false, true));
            return;
        }
        try {
            Intent inspectIntent = new Intent(appContext, TorviViaService.class).setAction("INSPECT_PROTECTION");
            startServiceIntent(inspectIntent);
        } catch (Exception e) {
            Log.e(TAG, "[PROTECTION] inspection service could not start", e);
            result.success(MapsKt.mapOf(
                    new Pair<>("enabled", requested),
                    new Pair<>("enforced", Boolean.FALSE),
                    new Pair<>("message", "Protection could not be confirmed. Reopen Northgate to retry.")));
            return;
        }
        // Poll the service's answer until the deadline.
        long deadline = PROTECTION_STATE_TIMEOUT_MS + SystemClock.uptimeMillis();
        mainHandler.post(new InspectionTimeoutTask(deadline, this, result, requested));
    }

    /**
     * Sends STOP only while the service is marked active. It leaves all pending results and
     * timeouts untouched.
     */
    public final void requestCleanupAfterFailedStart(String reason) {
        if (!TorviViaService.active) {
            return;
        }
        Log.d(TAG, "[START] requesting service cleanup after failed start: ".concat(reason));
        Intent stopIntent = new Intent(appContext, TorviViaService.class);
        stopIntent.setAction("STOP");
        startServiceIntent(stopIntent);
    }

    /**
     * Arms one check 1.5 s later, and only when no start or stop is pending, the service is active
     * and no check is already armed. While a check is armed, later calls are ignored and the first
     * reason is kept.
     */
    public final void scheduleDeferredCheck(String reason) {
        if (pendingStopResult == null && pendingStartResult == null) {
            if (TorviViaService.active && timeoutTask == null) {
                ScheduledTask task = timeoutTask = new ScheduledTask(5, this, reason);
                mainHandler.postDelayed(task, 1500L);
            }
        }
    }

    /**
     * Picks how the intent is delivered from its action. INSPECT_PROTECTION and STOP use a plain
     * startService. Any other action, such as START or ARM_PROTECTION, goes through
     * ForegroundStarter on Android 8.0 and later, and through startService below that.
     */
    public final void startServiceIntent(Intent intent) {
        String action = intent.getAction();
        // Inspection and stop requests never need a foreground start.
        if (!"INSPECT_PROTECTION".equals(action) && !"STOP".equals(action)) {
            Log.d(TAG, "[SERVICE] startForegroundService action=" + intent.getAction());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ForegroundStarter.start(appContext, intent);
                return;
            }
            appContext.startService(intent);
            return;
        }
        Log.d(TAG, "[SERVICE] startService action=" + intent.getAction());
        appContext.startService(intent);
    }
}
