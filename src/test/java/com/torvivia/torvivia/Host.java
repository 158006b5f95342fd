package com.torvivia.torvivia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.os.Looper;

import io.nekohasekai.libbox.Libbox;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import reply.MethodResult;

/**
 * The host's part, shared by the tests and the start's example: the UI side sends calls through the
 * channel MainActivity registered and listens to its event channels; Android hands each service
 * intent the app starts to TorviViaService and destroys the service when it is stopped.
 */
public final class Host {
    /** A sing-box config: a tun inbound, a selector group of two exits, and their servers. */
    public static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"],\"mtu\":9000,"
            + "\"auto_route\":true}],\"outbounds\":[{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"exit-a\",\"exit-b\"]},"
            + "{\"type\":\"socks\",\"tag\":\"exit-a\",\"server\":\"192.0.2.1\"},{\"type\":\"socks\",\"tag\":\"exit-b\","
            + "\"server\":\"198.51.100.2\"}],\"route\":{\"final\":\"proxy\"}}";
    /** An Xray config with one outbound, "proxy". */
    public static final String XRAY_CONFIG = "{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"vless\","
            + "\"settings\":{\"vnext\":[{\"address\":\"192.0.2.1\",\"port\":443}]}}]}";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every event and UI-side call that reached the UI, in order. */
    public final List<String> events = new ArrayList<>();
    public ServiceController<TorviViaService> service;
    /** The user's answer to the VPN consent prompt; null leaves it unanswered. */
    public Boolean consent = true;
    private int startId;
    private final List<TorviViaService> services = new ArrayList<>();

    public Host() {
        // Statics outlive a test in Robolectric's class loader.
        TorviViaService.instance = null;
        TorviViaService.active = false;
        TorviViaService.protectionPaused = false;
        TorviViaService.startCallback = null;
        TorviViaService.sessionListener = null;
        Libbox.waiConfigureProtection(false, false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.eventChannels.forEach((name, channel) -> channel.listen(null, event -> events.add(name + " " + event)));
        activity.methodChannels.get("torvivia/vpn")
                .setUiHandler((call, result) -> events.add("ui " + call.method + " " + call.arguments));
    }

    /** Sends one call as the UI would and waits, playing Android's part, until it is answered. */
    public Answer call(String method, Object arguments) {
        Answer answer = send(method, arguments);
        for (int i = 0; i < 9000 && !answer.done; i++) pump();
        return answer;
    }

    /** Sends one call as the UI would and runs only the main looper's due work. */
    public Answer send(String method, Object arguments) {
        Answer answer = new Answer();
        activity.methodChannels.get("torvivia/vpn").send(method, arguments, answer);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Call arguments from key, value pairs. */
    public static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Plays Android's part until the condition holds (or about a minute of the looper's clock). */
    public void until(BooleanSupplier condition) {
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) pump();
    }

    /** Lets the given time pass on the main looper's clock while Android's part goes on. */
    public void idle(long millis) {
        for (long i = 0; i < millis; i += 10) pump();
    }

    /**
     * One round: due main-looper work runs, the user answers a consent prompt, stopped services go,
     * started ones get their command. A stopped service goes before a new start reaches it, and its
     * queued work (its LibXray stop, which is process-wide) ends first, so it cannot land in a later
     * call.
     */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        ShadowActivity.IntentForResult prompt = consent == null ? null : shadowOf(activity).getNextStartedActivityForResult();
        if (prompt != null) {
            if (consent) ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(prompt.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent stopped = app.getNextStoppedService();
        if (service != null && (stopped != null || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            TorviViaService stoppedService = service.get();
            service = null;
            awaitWork(stoppedService);
        }
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) startService(intent);
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Makes the active network Wi-Fi on the given interface, with these capabilities. */
    public NetworkCapabilities wifi(String iface, int... capabilities) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities networkCapabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(networkCapabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : capabilities) shadowOf(networkCapabilities).addCapability(capability);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), networkCapabilities);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(iface);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
        return networkCapabilities;
    }

    /** Android's start of the service with this intent (null when the system restarts it). */
    public void startService(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(TorviViaService.class, intent).create();
            services.add(service.get());
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Destroys a running service and waits for the work of every service of this host to end. */
    public void close() throws InterruptedException {
        if (service != null) service.destroy();
        for (TorviViaService each : services) each.executor.awaitTermination(5, TimeUnit.SECONDS);
    }

    private static void awaitWork(TorviViaService stoppedService) {
        try {
            stoppedService.executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the UI side received for one call. */
    public static final class Answer implements MethodResult {
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) return "(no answer)";
            if (notImplemented) return "notImplemented";
            return code != null ? "error " + code + ": " + message : String.valueOf(value);
        }
    }
}
