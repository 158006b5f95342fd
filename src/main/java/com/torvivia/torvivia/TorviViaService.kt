/*
 * Runs a device VPN tunnel in one of two modes: sing-box through libbox's CommandServer, or Xray
 * through native LibXray calls. The same object is also libbox's PlatformInterface, so the native
 * side opens the TUN, protects sockets and queries networks through it. onStartCommand turns
 * Android intents into start, stop and arm work on a single-thread executor, so startTunnel,
 * stopTunnel, installBlockingInterface and closeResources run one at a time. A start re-reads the
 * shared revoked and starting flags between its steps, so a stop can cut it short. When protection
 * is requested, stop and failure paths keep traffic blocked behind a catch-all TUN instead of
 * tearing everything down.
 */
package com.torvivia.torvivia

import adapter.LibboxInterfaces
import bridge.StatusListener
import bridge.StopCallback
import calls.XrayStartCall
import launcher.EventSink
import app.network.NetworkMonitor
import notification.ForegroundNotifier
import protection.ProtectionResult
import util.LibboxAdapter
import util.VpnUtils
import app.vpn.ActiveFlag
import app.vpn.ControllerRegistrar
import app.vpn.DefaultInterfaceState
import vpn.LibboxExtensionsLoader
import app.vpn.NetworkPathListener
import app.vpn.ProtectionConfigurer
import app.vpn.ProtectionListener
import app.vpn.ProtectionStateListener
import app.vpn.ServicePathProvider
import app.vpn.ServiceTask
import app.vpn.XrayCallTask
import app.vpn.XrayNativeExecutor
import app.vpn.XrayTunBuilder
import xray.XrayStatusQuery
import xray.XrayTask
import scheduling.ScheduledTask
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Base64
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both the Android VpnService lifecycle callbacks and the libbox PlatformInterface overrides below
 * act on this single instance and share its flags and descriptor.
 */
class TorviViaService : VpnService(), PlatformInterface {

    /**
     * Process-wide state read by other components. Each callback is one-shot: it is invoked or
     * completed once and then set back to null.
     */
    companion object {
        private const val TAG = "TorviViaService"
        /**
         * Persisted protection flag. onCreate seeds it once from the "kill_switch" preference, and
         * isProtectionRequested reads it on every decision.
         */
        private const val KEY_PROTECTION_REQUESTED = "protection_requested"
        private const val TYPE_SINGBOX = "singbox"
        private const val TYPE_XHTTP = "xhttp"
        /**
         * MTU written into the tun inbound that injectTunInbound adds to every Xray runtime
         * config.
         */
        private const val XRAY_MTU = 1400
        const val EXTRA_KILL_SWITCH = "kill_switch"

        /**
         * startCallback receives (true, null) on success or (false, message) on failure; both
         * paths clear it afterwards, so a later start cannot report to an earlier caller.
         */
        @JvmField var startCallback: ProtectionListener? = null
        @JvmField var stopCallback: StopCallback? = null
        @JvmField var statusListener: StatusListener? = null
        @JvmField var sessionListener: ProtectionStateListener? = null

        /**
         * Set on every onStartCommand and cleared in onDestroy. Volatile because other threads
         * read it while the executor changes service state.
         */
        @JvmField @Volatile var instance: TorviViaService? = null
        /**
         * True from the commit point in startTunnel until a stop, a failed start or the blocking
         * interface clears it.
         */
        @JvmField @Volatile var active: Boolean = false
        /**
         * Mirrors the "protection_paused" preference. It is true while the block is kept in place
         * of a running tunnel.
         */
        @JvmField @Volatile var protectionPaused: Boolean = false

        /**
         * Guarded by the class monitor in loadXray, so controller registration happens at most
         * once per process even when several service instances exist.
         */
        private var xrayLibLoaded = false

        @JvmField val xrayLauncher = EventSink(20, false)

        /**
         * Replaces the whole inbounds array with one tun inbound, so any inbound in the stored
         * config is discarded. A config with a socks inbound on 1080 comes back with only
         * "tun-in". Sniffing uses routeOnly, which lets sniffed domains steer routing without
         * rewriting destinations.
         */
        private fun injectTunInbound(config: String): String {
            val root = JSONObject(config)
            val inbounds = JSONArray()
            inbounds.put(
                JSONObject()
                    .put("tag", "tun-in")
                    .put("port", 0)
                    .put("protocol", "tun")
                    .put("sniffing", JSONObject()
                        .put("enabled", true)
                        .put("destOverride", JSONArray(listOf("http", "tls", "quic")))
                        .put("routeOnly", true))
                    .put("settings", JSONObject()
                        .put("name", "WaiB2BXray")
                        .put("MTU", XRAY_MTU))
            )
            // JSONObject.put overwrites an existing "inbounds" key rather than merging with it.
            return root.put("inbounds", inbounds).toString()
        }

        /**
         * LibXray answers with Base64-encoded JSON. A missing "success" key and success=false both
         * throw. For example {"success":false,"error":"bad config"} becomes Exception("bad
         * config"), and success=false with no error text gets the fixed fallback message.
         */
        @JvmStatic fun checkLibXrayResponse(encoded: String) {
            val decoded = String(Base64.decode(encoded, Base64.DEFAULT))
            val root = JSONObject(decoded)
            if (!root.has("success")) throw Exception("LibXray response is missing success flag")
            if (!root.optBoolean("success")) {
                throw Exception(root.optString("error", "LibXray returned failure without an error message"))
            }
        }

        /**
         * Issues query 4 and checks its response, then polls the boolean state query 6 until it
         * reads false. With 25 attempts and a 100 ms sleep after attempts 1 to 24, the worst case
         * sleeps about 2.4 s and then throws. stopNativeXray waits 2500 ms for this.
         */
        @JvmStatic fun awaitLibXrayStopped(service: TorviViaService) {
            checkLibXrayResponse(XrayNativeExecutor.runXrayCall(XrayStatusQuery(4)) as String)
            service.appendLog("[XRAY] LibXray stopped")
            for (attempt in 1..25) {
                try {
                    if (!(XrayNativeExecutor.runXrayCall(XrayStatusQuery(6)) as Boolean)) {
                        // Logs the attempt count only when the first check did not already read
                        // false.
                        if (attempt > 1) service.appendLog("[XRAY] stopped after $attempt state check(s)")
                        return
                    }
                } catch (error: Exception) {
                    service.appendLog("[XRAY] state check after stop failed: ${error.message}")
                    throw error
                }
                // On the 25th true reading the method throws instead of sleeping again.
                if (attempt == 25) throw Exception("LibXray is still running after stop")
                Thread.sleep(100)
            }
        }

        // Ranks usable physical networks; -1 marks a network that cannot carry the tunnel.
        private fun scoreNetwork(connectivity: ConnectivityManager, network: Network): Int {
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return -1
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return -1
            val linkProperties = connectivity.getLinkProperties(network) ?: return -1
            val ifaceName = linkProperties.interfaceName
            // Tunnel interfaces from this or other VPNs and loopback are never chosen as the
            // underlying network, even when they report the INTERNET capability.
            if (ifaceName == null || ifaceName.startsWith("tun") || ifaceName.startsWith("lo") || ifaceName.startsWith("utun")) {
                return -1
            }
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return -1

            // Every usable network scores at least 10. A validated, unmetered Wi-Fi network scores
            // 10+20+5+4 = 39, and an unvalidated, metered cellular network scores 10+2 = 12, so
            // validation weighs more than transport type.
            var score = 10
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) score += 20
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) score += 5
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) score += 4
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) score += 3
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) score += 2
            return score
        }

        /**
         * Returns vnext[0].address of the first outbound whose tag matches. The result becomes the
         * server address passed to XrayTunBuilder. Array entries that are not objects are skipped,
         * while a matching outbound with missing settings, vnext or address throws a message
         * naming the tag.
         */
        private fun extractOutboundAddress(config: String, tag: String): String {
            val root = JSONObject(config)
            val outbounds = root.optJSONArray("outbounds") ?: throw Exception("XHTTP configuration is missing outbounds")
            for (index in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(index) ?: continue
                // Only the first outbound with a matching tag is read; later duplicates are never
                // examined.
                if (outbound.optString("tag") != tag) continue
                val settings = outbound.optJSONObject("settings") ?: throw Exception("XHTTP outbound $tag is missing settings")
                val vnext = settings.optJSONArray("vnext") ?: throw Exception("XHTTP outbound $tag is missing vnext")
                val first = vnext.optJSONObject(0) ?: throw Exception("XHTTP outbound $tag is missing vnext[0]")
                val address = first.optString("address", "")
                if (address.isEmpty()) throw Exception("XHTTP outbound $tag is missing remote address")
                return address
            }
            throw Exception("XHTTP configuration is missing outbound $tag")
        }
    }

    /**
     * Non-null only between creation in the sing-box start path and the next closeResources, which
     * nulls it before closing.
     */
    private var commandServer: CommandServer? = null

    /**
     * True only while the catch-all TUN from installBlockingInterface is held. getProtectionState
     * then reports enabled and blocked without asking either native engine.
     */
    @Volatile private var blocking = false
    /**
     * Whether the current TUN captures all traffic. openTun sets it from isProtectionRequested,
     * the block sets it to true, and applyProtectionState restarts the tunnel when protection is
     * requested but this is false.
     */
    @JvmField @Volatile var protectionCapture = false
    /**
     * Owned by the service. closeResources closes it and nulls it first, so a second call closes
     * nothing.
     */
    @JvmField var tunDescriptor: ParcelFileDescriptor? = null
    /**
     * Set inside loadXray right after query 5. It gates ProtectionConfigurer calls, the Xray
     * branch of getProtectionState and the Xray protection monitor.
     */
    private var xrayInitialized = false
    /**
     * A new flag is created for each XHTTP start and is null in sing-box mode, so stopNativeXray
     * returns at once when no Xray run exists.
     */
    @Volatile private var xrayRun: ActiveFlag? = null

    /**
     * Set by STOP, onRevoke and stopTunnel, and cleared only at the commit point of startTunnel.
     * Every checkpoint in a start aborts when it is true.
     */
    @Volatile private var revoked = false
    /**
     * Any stop clears it, so the repeated "revoked || !starting" checks in startTunnel abort a
     * start that is still running.
     */
    @Volatile private var starting = false
    /**
     * True only after startOrReloadService has returned. It gates the sing-box branch of
     * startProtectionMonitor.
     */
    @JvmField @Volatile var singboxRunning = false

    /**
     * Cleared before libbox setup and on stop. replayDefaultInterface resends any value stored
     * since then to the current libbox listener.
     */
    @JvmField var lastDefaultInterface: DefaultInterfaceState? = null
    private var interfaceListener: InterfaceUpdateListener? = null
    private var defaultInterfaceMonitor: NetworkMonitor? = null

    /**
     * One thread runs starts, stops, arming and revoke cleanup in submission order, so two of them
     * never overlap.
     */
    @JvmField val executor = Executors.newSingleThreadExecutor()
    /**
     * Serializes native protection configuration and monitor start, so the libbox and Xray sides
     * never see interleaved updates.
     */
    private val lock = Any()
    private var resolvedMode = "singbox"
    /**
     * In XHTTP mode this holds the selected outbound tag; in sing-box mode it holds route.final.
     * Both engines' protection monitors receive it.
     */
    private var xrayOutboundTag = ""

    /**
     * Rebuilt on each sing-box start from outbound "server" values, stored as written and grouped
     * by the family of their first resolved address. openTun resolves them again to add exclusion
     * routes.
     */
    private val ipv4ServerAddresses = mutableListOf<String>()
    private val ipv6ServerAddresses = mutableListOf<String>()
    // The manager's preferences and folders, so both sides read and write the same keys and files.
    private val appPreferences by lazy { ServicePathProvider(this, 0).invoke() as SharedPreferences }

    private val libboxRoot by lazy { ServicePathProvider(this, 1).invoke() as File }

    private val xrayRoot by lazy { ServicePathProvider(this, 2).invoke() as File }

    /**
     * Deleted on every onCreate and capped in size by appendLog.
     */
    private val libboxLogFile by lazy { ServicePathProvider(this, 3).invoke() as File }

    fun getPreferences(): SharedPreferences = appPreferences

    fun getLibboxDir(): File = libboxRoot

    /**
     * Seeds the protection flag only when the key is absent. It is true only if "kill_switch"
     * stringifies to "true", so both a Boolean true and the String "true" count, and a missing
     * value ("null") gives false. commit writes synchronously before the paused flag is read.
     */
    override fun onCreate() {
        super.onCreate()
        if (!appPreferences.contains(KEY_PROTECTION_REQUESTED)) {
            appPreferences.edit()
                .putBoolean(KEY_PROTECTION_REQUESTED, appPreferences.all["kill_switch"].toString() == "true")
                .commit()
        }
        protectionPaused = appPreferences.getBoolean("protection_paused", false)
        // Each service creation starts a new debug log.
        libboxLogFile.delete()
        appendLog("onCreate - VPN service started")
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        active = false
        appendLog("onDestroy")
        // The Xray stop is queued behind any running executor work. shutdown still lets queued
        // tasks finish, so the stop runs before the executor ends.
        executor.execute { stopNativeXray() }
        executor.shutdown()
    }

    override fun onRevoke() {
        appendLog("[PERMISSION] VPN permission revoked")
        // Set at once on the calling thread, so a start running on the executor aborts at its next
        // checkpoint. The cleanup itself waits its turn on the executor.
        revoked = true
        executor.execute {
            closeResources()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Every command except inspection and stop promotes the service to the foreground first.
        if (action != "INSPECT_PROTECTION" && action != "STOP") {
            try {
                ForegroundNotifier.show(this)
            } catch (ex: Exception) {
                Log.e(TAG, "[FGS] startForeground failed action=$action: ${ex.message}", ex)
                appendLog("[FGS] startForeground failed action=$action: ${ex.message}")
                // The exception is rethrown after logging, so a failed foreground promotion also
                // fails the command.
                throw ex
            }
        }
        instance = this
        appendLog("onStartCommand action=$action")
        // A null action or SERVICE_INTERFACE marks a system-initiated start, such as always-on
        // VPN, and takes the path at the end of the method.
        if (action != null && action != VpnService.SERVICE_INTERFACE) {
            when (action) {
                "INSPECT_PROTECTION" -> return START_NOT_STICKY
                "STOP" -> {
                    appendLog("[STOP] request received")
                    // Both flags are set before queuing. A start already running on the executor
                    // stops at its next checkpoint instead of completing first.
                    revoked = true
                    xrayRun?.cancelled = true
                    executor.execute {
                        stopTunnel()
                    }
                    // Stays sticky while protection is requested, so the system can restart the
                    // service and restore the block.
                    return if (isProtectionRequested()) START_STICKY else START_NOT_STICKY
                }
                "START" -> {
                    // intent!! holds because a non-null action implies a non-null intent. Any mode
                    // value other than "xhttp", including a missing one, falls back to sing-box.
                    val requestedMode = intent!!.getStringExtra("mode") ?: TYPE_SINGBOX
                    val mode = if (requestedMode == TYPE_XHTTP) TYPE_XHTTP else TYPE_SINGBOX
                    appendLog("[START] request received mode=$mode killSwitch=${intent.getBooleanExtra(EXTRA_KILL_SWITCH, false)}")
                    // starting is left alone while active. After a successful start it is false,
                    // so startTunnel can recognize a duplicate start for the same mode and report
                    // success without restarting.
                    if (!active) starting = true
                    executor.execute { startTunnel(mode, false) }
                }
                "ARM_PROTECTION" -> {
                    executor.execute {
                        installBlockingInterface()
                        // The waiting protection change is answered with the state the block gives.
                        sessionListener?.let { ScheduledTask(7, this, it).run() }
                        // Cleared on the executor after use, so a later ARM_PROTECTION without a
                        // new listener answers no one.
                        sessionListener = null
                    }
                    return START_STICKY
                }
            }
            return if (isProtectionRequested()) START_STICKY else START_NOT_STICKY
        }
        // For a system start, starting is left false only when protection is requested and paused,
        // and only while nothing is active.
        if ((!isProtectionRequested() || !protectionPaused) && !active) starting = true
        executor.execute(ServiceTask(this, 2))
        return START_STICKY
    }

    /**
     * Runs on the executor. resumeFromBlocking=true (from applyProtectionState) bypasses the
     * duplicate check, so a running tunnel can be rebuilt in place.
     */
    fun startTunnel(mode: String, resumeFromBlocking: Boolean) {
        val alreadyActive = active
        val alreadyStarting = starting
        val alreadyPaused = protectionPaused
        val currentMode = resolvedMode
        // Duplicate check. With active=true, starting=false, not paused and resolvedMode
        // "singbox", a second "singbox" start only reports success, while an "xhttp" request
        // restarts in the other mode.
        if (!resumeFromBlocking && alreadyActive && !alreadyStarting && !alreadyPaused && currentMode == mode) {
            appendLog("[START] duplicate start while running - reporting success")
            startCallback?.invoke(true, null)
            startCallback = null
            statusListener?.update("Started", 2)
            return
        }
        // When protection is requested, both engines switch to blocked before closeResources
        // removes the old tunnel, so the gap between the old and the new TUN stays in the blocked
        // state.
        if (isProtectionRequested()) configureProtection(true, true)
        closeResources()

        // Commit point: mode and unpaused state are persisted synchronously, and the flags mark a
        // new start in progress that has not been revoked.
        resolvedMode = mode
        appPreferences.edit()
            .putString("resolved_mode", mode)
            .putBoolean("protection_paused", false)
            .commit()
        protectionPaused = false
        revoked = false
        active = true
        starting = true
        xrayRun = if (mode == TYPE_XHTTP) ActiveFlag() else null

        // Unblocks protection for the new run. This reaches Xray only if an earlier XHTTP start
        // already initialized it.
        configureProtection(isProtectionRequested(), false)
        // A STOP or revoke that arrived during the steps above ends the start here without
        // touching callbacks.
        if (revoked || !starting) {
            appendLog("[START] aborted before mode launch")
            return
        }

        if (mode == TYPE_XHTTP) {
            appendLog("[START] mode=$TYPE_XHTTP")
            // The local copy keeps cancellation checks tied to this start's flag even if xrayRun
            // is later replaced.
            val run = xrayRun ?: return
            if (revoked || !starting) {
                appendLog("[XRAY] start aborted before config load")
                return
            }
            try {
                loadXray()
                val config = loadXrayConfig()
                // An empty stored tag counts as missing and fails the start.
                val selectedTag = appPreferences.getString("xray_selected_outbound_tag", "")?.takeIf { it.isNotEmpty() }
                    ?: throw Exception("XHTTP config is missing selected outbound tag")
                xrayOutboundTag = selectedTag
                // Repeated here because loadXray may have just set xrayInitialized, so the Xray
                // side now receives the protection settings as well.
                configureProtection(isProtectionRequested(), false)
                val serverAddress = extractOutboundAddress(config, selectedTag)
                appendLog("[XRAY] selected outbound=$selectedTag remote=$serverAddress")
                val datDir = stageXrayDataDir()
                val runtimeConfig = injectTunInbound(config)
                File(xrayRoot, "runtime-config.json").writeText(runtimeConfig)
                appendLog("[XRAY] runtime config prepared bytes=${runtimeConfig.length}")
                appendLog("[XRAY] socket protection uses VpnService.protect")
                // The native start takes the staged data directory and the injected config. Its
                // string response goes on to XrayTunBuilder.
                val response = XrayNativeExecutor.runXrayCall(XrayStartCall(1, datDir, runtimeConfig)) as String
                val launched = xrayLauncher.launch(
                    run,
                    XrayTunBuilder(this, serverAddress, response),
                    this::stopNativeXray,
                )
                // A false launch result, a cancelled run or a stop request all skip the success
                // reporting.
                if (!launched || run.cancelled || revoked || !starting) {
                    appendLog("[XRAY] startup cancelled; success callback skipped")
                    return
                }
                // Clears stale error files in both roots, so the app sees no old error after a
                // good start.
                File(xrayRoot, "last_error.txt").delete()
                File(libboxRoot, "last_error.txt").delete()
                starting = false
                startProtectionMonitor()
                appendLog("========== SUCCESS - LibXray XHTTP started ==========")
                ForegroundNotifier.statusText = "Connected"
                ForegroundNotifier.update(this)
                statusListener?.update("Started", 2)
                appendLog("[STATE] start complete status=Started code=2")
                startCallback?.invoke(true, null)
                startCallback = null
            } catch (ex: Exception) {
                // A cancelled run only stops native Xray and reports nothing. Any other failure
                // writes the message to both error files and goes through onStartFailed.
                if (run.cancelled) {
                    appendLog("[XRAY] cancelled startup ended: ${ex.message}")
                    stopNativeXray()
                } else {
                    val errMsg = "Failed to start XHTTP: ${ex.message}"
                    appendLog("[ERR] writing Xray error file messageBytes=${errMsg.length}")
                    appendLog("ERROR: $errMsg")
                    xrayRoot.mkdirs()
                    File(xrayRoot, "last_error.txt").writeText(errMsg)
                    File(libboxRoot, "last_error.txt").writeText(errMsg)
                    onStartFailed(errMsg)
                }
            }
            return
        }
        appendLog("[START] mode=$TYPE_SINGBOX")

        if (revoked || !starting) {
            appendLog("[START] aborted before sing-box load")
            return
        }

        val configFile = File(libboxRoot, "config.json")

        // A missing file, an empty file and "{}" all count as no configuration, and the same text
        // goes to the error file and the start callback.
        if (!configFile.exists() || configFile.readText().let { it.isEmpty() || it == "{}" }) {
            recordError("No VPN configuration found. Please connect from the app.")
            onStartFailed("No VPN configuration found. Please connect from the app.")
            return
        }

        val configText = configFile.readText()
        appendLog("[CONFIG] load source=file bytes=${configText.length}")
            // Host names are resolved on the executor thread. An unresolvable server is only
            // logged and simply gets no exclusion route, while a config parse error is logged and
            // leaves both lists empty.
            ipv4ServerAddresses.clear()
            ipv6ServerAddresses.clear()
            try {
                val configRoot = JSONObject(configText)
                configRoot.optJSONArray("outbounds")?.let { outbounds ->
                    for (index in 0 until outbounds.length()) {
                        val outbound = outbounds.getJSONObject(index)
                        val server = outbound.optString("server", "")
                        if (server.isNotEmpty()) {
                            try {
                                val address = InetAddress.getByName(server)
                                when (address) {
                                    is Inet4Address -> ipv4ServerAddresses += server
                                    is Inet6Address -> ipv6ServerAddresses += server
                                }
                            } catch (ex: Exception) {
                                appendLog("[CONFIG] server address resolution failed server=$server: ${ex.message}")
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                appendLog("Failed to parse config for server IPs: ${ex.message}")
            }
            appendLog("[CONFIG] server exclusions ipv4=${ipv4ServerAddresses.size} ipv6=${ipv6ServerAddresses.size}")

            appendLog("[START] launching sing-box from file config")
            try {
                // route.final becomes the tag for the sing-box protection monitor; it is empty
                // when route or final is absent.
                xrayOutboundTag = JSONObject(configText).optJSONObject("route")?.optString("final", "") ?: ""

                configureProtection(isProtectionRequested(), false)
                if (revoked || !starting) {
                    appendLog("[START] aborted before Libbox setup")
                    closeResources()
                    return
                }

                appendLog("[LIBBOX] setup start configBytes=${configText.length}")
                Libbox.setMemoryLimit(false)
                singboxRunning = false
                lastDefaultInterface = null

                appendLog("[LIBBOX] setting up")
                val options = SetupOptions()
                options.basePath = libboxRoot.absolutePath
                options.workingPath = libboxRoot.absolutePath
                // libbox temp files go under the app cache directory, which is created if it is
                // missing.
                val tempDir = File(cacheDir, "sing-box").also { it.mkdirs() }
                options.tempPath = tempDir.absolutePath
                // False only on API 26 and 27; for example SDK 28 gives true.
                options.fixAndroidStack = Build.VERSION.SDK_INT !in 26..27
                Libbox.setup(options)
                appendLog("Libbox setup OK")

                if (revoked || !starting) {
                    appendLog("[START] aborted after Libbox setup")
                    closeResources()
                    return
                }

                stageGeoipRuSrs()
                appendLog("Checking config...")
                try {
                    // checkConfig is called by reflection. If the extensions class is null, the
                    // safe-call chain skips the call; a missing method is only logged. An
                    // InvocationTargetException is unwrapped, so the outer catch reports the real
                    // validation message.
                    LibboxExtensionsLoader.extensionsClass
                        ?.getMethod("checkConfig", String::class.java)
                        ?.invoke(null, configText)
                } catch (e: NoSuchMethodException) {
                    Log.d("LibboxExtensions", "checkConfig not available in current libbox build")
                } catch (e: InvocationTargetException) {
                    throw e.cause ?: e
                }
                appendLog("Config check OK")

                if (revoked || !starting) {
                    appendLog("[START] aborted after config check")
                    closeResources()
                    return
                }

                val platformInterface = LibboxAdapter(this)
                val server = CommandServer(platformInterface, this)
                commandServer = server
                appendLog("CommandServer created OK")

                if (revoked || !starting) {
                    appendLog("[START] aborted after command server creation")
                    closeResources()
                    return
                }

                appendLog("Starting CommandServer...")
                // The command server is started before the service is loaded into it with
                // startOrReloadService.
                server.start()
                appendLog("CommandServer started OK")

                if (revoked || !starting) {
                    appendLog("[START] aborted after command server start")
                    closeResources()
                    return
                }

                appendLog("Starting libbox service via CommandServer...")
                server.startOrReloadService(configText, OverrideOptions())
                appendLog("Libbox service started OK")

                // Set before the replay, so startProtectionMonitor can take the sing-box branch
                // later in this start.
                singboxRunning = true

                // Resends any default-interface snapshot stored after setup cleared it, now that
                // the service is running.
                replayDefaultInterface()

                if (revoked || !starting) {
                    appendLog("[START] aborted after box service start")
                    closeResources()
                    return
                }

                File(libboxRoot, "last_error.txt").delete()
                if (revoked || !starting) {
                    appendLog("[START] aborted before success callback")
                    closeResources()
                    return
                }

                // Cleared before the monitor starts and callbacks run, which marks the start as
                // finished for duplicate detection.
                starting = false
                startProtectionMonitor()
                appendLog("========== SUCCESS - sing-box started ==========")
                ForegroundNotifier.statusText = "Connected"
                ForegroundNotifier.update(this)
                statusListener?.update("Started", 2)
                appendLog("[STATE] start complete status=Started code=2")
                startCallback?.invoke(true, null)
                startCallback = null
            } catch (e: Exception) {
                // Every sing-box failure after the file check, including a rethrown checkConfig
                // cause, ends in recordError and onStartFailed.
                val errMsg = "Failed to start sing-box: ${e.message}"
                recordError(errMsg)
                onStartFailed(errMsg)
            }
    }

    fun stopTunnel() {
        // The flags are set first, so a start running elsewhere aborts at its next checkpoint.
        revoked = true
        xrayRun?.cancelled = true
        active = false
        starting = false
        // The block is kept only while protection is requested and VPN permission is still held;
        // prepare returns null only when it is. An existing TUN stays up with both engines set to
        // blocked, and a new catch-all TUN is built only when none exists.
        if (isProtectionRequested() && VpnService.prepare(this) == null) {
            configureProtection(true, true)
            protectionPaused = true
            appPreferences.edit().putBoolean("protection_paused", true).commit()
            if (tunDescriptor == null) installBlockingInterface()
            ForegroundNotifier.statusText = "Internet blocked"
            ForegroundNotifier.update(this)
            statusListener?.update("Stopped", 0)
            stopCallback?.complete()
            stopCallback = null
            appendLog("[PROTECTION] VPN paused with block retained")
            return
        }
        // Full teardown path: native state and the interface listener are dropped, resources are
        // closed, and the service leaves the foreground and stops itself.
        singboxRunning = false
        lastDefaultInterface = null
        interfaceListener = null
        appendLog("[STOP] stopping tunnel")
        try {
            closeResources()
            appendLog("[STOP] cleanup complete")
        } catch (e: Exception) {
            // A cleanup failure is recorded but does not stop the callbacks and stopSelf that
            // follow.
            recordError("Stop cleanup failed: ${e.message}")
            appendLog("[STOP] cleanup failed: ${e.message}")
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        appendLog("[NOTIF] notification canceled")
        statusListener?.update("Stopped", 0)
        appendLog("[STATE] stop complete status=Stopped code=0")
        stopCallback?.complete()
        stopCallback = null
        stopSelf()
    }

    fun applyProtectionState(result: ProtectionResult, onlyIfChanged: Boolean) {
        try {
            val requested = isProtectionRequested()
            // A running tunnel whose TUN was built without full capture is rebuilt in place, so
            // newly requested protection applies to all traffic.
            if (requested && active && tunDescriptor != null && !protectionCapture) {
                appendLog("[PROTECTION] replacing interface with complete capture")
                startTunnel(resolvedMode, true)
            }
            // With onlyIfChanged, reconfiguration is skipped when the native "enabled" state
            // already equals the request.
            if (!onlyIfChanged || getProtectionState().optBoolean("enabled") != requested) {
                // Protection is applied as blocked whenever no tunnel is running or the service is
                // paused.
                configureProtection(requested, protectionPaused || !active)
                if (requested && !active && tunDescriptor == null) installBlockingInterface()
                if (requested && active) startProtectionMonitor()
                // Protection withdrawn while only the block or nothing is held, and no start in
                // progress: everything is released, the paused state is cleared and the service
                // stops.
                if (!requested && (protectionPaused || !active) && !starting) {
                    closeResources()
                    protectionPaused = false
                    appPreferences.edit().putBoolean("protection_paused", false).commit()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
            val state = getProtectionState()
            val storedRequest = appPreferences.getBoolean(KEY_PROTECTION_REQUESTED, false)
            val sdk = Build.VERSION.SDK_INT
            // The report combines the stored request, the system always-on and lockdown state
            // (read only on API 29 and later), TUN presence, the native enabled and blocked values
            // and the capture flag.
            result.send(
                VpnUtils.protectionStatus(
                    storedRequest,
                    sdk,
                    sdk >= Build.VERSION_CODES.Q && isAlwaysOn,
                    sdk >= Build.VERSION_CODES.Q && isLockdownEnabled,
                    tunDescriptor != null,
                    state.optBoolean("enabled"),
                    state.optBoolean("blocked"),
                    protectionCapture,
                ),
            )
            // With nothing requested, running or starting, the service leaves the foreground and
            // stops.
            if (!requested && !active && !starting) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        } catch (ex: Exception) {
            appendLog("[PROTECTION] apply failed: ${ex.message}")
            // Any failure still answers the result, with enforced=false, so the caller is never
            // left waiting.
            result.send(
                mapOf(
                    "enabled" to isProtectionRequested(),
                    "enforced" to false,
                    "message" to "Protection could not be confirmed.",
                ),
            )
        }
    }

    /**
     * Replaces any tunnel with a TUN that routes all IPv4 and IPv6 traffic. Here its descriptor is
     * only held and never handed to libbox or Xray. The paused state is persisted before the TUN
     * is built, so it remains even if establish fails.
     */
    fun installBlockingInterface() {
        configureProtection(true, true)
        closeResources()
        protectionPaused = true
        active = false
        starting = false
        appPreferences.edit().putBoolean("protection_paused", true).commit()
        try {
            val descriptor = Builder()
                .setSession("Wai B2B — Internet blocked")
                .setMtu(1400)
                .addAddress("172.19.0.1", 30)
                .addAddress("fd00::1", 64)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer("172.19.0.2")
                .establish() ?: throw IllegalStateException("VPN permission is required")
            tunDescriptor = descriptor
            blocking = true
            // Marks the block as full capture, so applyProtectionState does not try to upgrade it.
            protectionCapture = true
            ForegroundNotifier.statusText = "Internet blocked"
            ForegroundNotifier.show(this)
            appendLog("[PROTECTION] blocking interface installed")
        } catch (ex: Exception) {
            appendLog("[PROTECTION] blocking interface failed: ${ex.message}")
            blocking = false
        }
    }

    /**
     * True when the stored flag is set, or on API 29 and later when the system has always-on with
     * lockdown enabled. With lockdown on, a stored false still yields true.
     */
    fun isProtectionRequested(): Boolean =
        appPreferences.getBoolean(KEY_PROTECTION_REQUESTED, false) ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isAlwaysOn && isLockdownEnabled)

    /**
     * Priority order: the local block, then Xray when that mode is initialized, then libbox. Each
     * source returns JSON with "enabled" and "blocked".
     */
    fun getProtectionState(): JSONObject {
        if (blocking) {
            return JSONObject().put("enabled", true).put("blocked", true)
        }
        if (resolvedMode == TYPE_XHTTP && xrayInitialized) {
            return JSONObject(XrayNativeExecutor.runXrayCall(XrayStatusQuery(7)) as String)
        }
        return JSONObject(Libbox.waiProtectionState())
    }

    /**
     * libbox always receives the setting; Xray receives it only after loadXray has initialized it.
     */
    fun configureProtection(enabled: Boolean, blocked: Boolean) {
        synchronized(lock) {
            Libbox.waiConfigureProtection(enabled, blocked)
            if (xrayInitialized) {
                XrayNativeExecutor.runXrayCall(ProtectionConfigurer(enabled, blocked))
            }
        }
    }

    /**
     * Does nothing unless protection is requested, not paused and not revoked. The mode chooses
     * the engine, and sing-box also needs singboxRunning.
     */
    fun startProtectionMonitor() {
        synchronized(lock) {
            if (!isProtectionRequested() || protectionPaused || revoked) return
            if (resolvedMode == TYPE_XHTTP && xrayInitialized) {
                XrayNativeExecutor.runXrayCall(XrayCallTask(0, xrayOutboundTag))
            } else if (singboxRunning) {
                commandServer?.waiStartProtectionMonitor(xrayOutboundTag)
            }
        }
    }

    /**
     * Cancels the run, then waits at most 2500 ms for a daemon thread running awaitLibXrayStopped.
     * A hung native stop then cannot hold up Android teardown, and being a daemon the thread does
     * not keep the process alive.
     */
    private fun stopNativeXray() {
        val run = xrayRun ?: return
        run.cancelled = true
        appendLog("[XRAY] native stop requested")
        val latch = CountDownLatch(1)
        Thread({
            try {
                awaitLibXrayStopped(this)
            } catch (error: Exception) {
                appendLog("[XRAY] stop failed: ${error.message}")
            } finally {
                latch.countDown()
            }
        }, "wai-xray-stop").apply {
            isDaemon = true
            start()
        }
        // If interrupted, the thread's interrupt flag is restored and the wait counts as not
        // stopped.
        val stopped = try { latch.await(2500, TimeUnit.MILLISECONDS) } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            appendLog("[XRAY] stop wait interrupted: ${error.message}")
            false
        }
        if (!stopped) appendLog("[XRAY] LibXray stop still running after 2500ms; continuing Android teardown")
    }

    /**
     * Order: native Xray, then the TUN descriptor, then the command server and finally its
     * service. Each field is nulled before it is closed, so repeated calls are no-ops, and each
     * close has its own try so one failure does not skip the rest.
     */
    fun closeResources() {
        stopNativeXray()
        val descriptor = tunDescriptor
        if (descriptor != null) {
            tunDescriptor = null
            blocking = false
            protectionCapture = false
            try {
                descriptor.close()
                appendLog("[TUN] fd closed")
            } catch (e: Exception) {
                appendLog("Error closing tun fd: ${e.message}")
            }
        }

        val currentCommandServer = commandServer
        commandServer = null
        try {
            appendLog("[CLEANUP] closing CommandServer")
            currentCommandServer?.close()
            appendLog("CommandServer closed")
        } catch (e: Exception) {
            appendLog("Error closing CommandServer: ${e.message}")
        }

        try {
            appendLog("[CLEANUP] closing libbox service")
            currentCommandServer?.closeService()
            appendLog("Libbox service closed")
        } catch (e: Exception) {
            appendLog("Error closing libbox service: ${e.message}")
        }
    }

    /**
     * The failure callback is suppressed when a stop or revoke caused the failure, but it is
     * always cleared. With protection requested and permission held, the block takes over and the
     * service stays in the foreground.
     */
    fun onStartFailed(error: String) {
        active = false
        starting = false
        singboxRunning = false
        appendLog("[STATE] start failed messageBytes=${error.length}")
        closeResources()
        if (!revoked) {
            startCallback?.invoke(false, error)
        }
        startCallback = null
        statusListener?.update("Stopped", 0)
        if (isProtectionRequested() && VpnService.prepare(this) == null) {
            installBlockingInterface()
            return
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        appendLog("[NOTIF] notification canceled after start failure")
        stopSelf()
    }

    /**
     * xrayInitialized is set right after query 5, before registration and the version check. A
     * later failure therefore still leaves the flag set. Registration with ControllerRegistrar
     * runs once per process under the class lock.
     */
    private fun loadXray() {
        if (xrayInitialized) return
        XrayNativeExecutor.runXrayCall(XrayStatusQuery(5))
        xrayInitialized = true

        synchronized(TorviViaService::class.java) {
            if (!xrayLibLoaded) {
                val task = XrayTask(27)
                XrayNativeExecutor.runXrayCall(ControllerRegistrar(task, 1))
                XrayNativeExecutor.runXrayCall(ControllerRegistrar(task, 0))
                xrayLibLoaded = true
            }
        }

        val versionEncoded = XrayNativeExecutor.runXrayCall(XrayStatusQuery(3)) as String
        val versionJson = String(Base64.decode(versionEncoded, Base64.DEFAULT))
        val versionRoot = JSONObject(versionJson)
        // Unlike checkLibXrayResponse, a missing "success" key is not checked separately;
        // optBoolean returns false, so it fails with the fallback text.
        if (!versionRoot.optBoolean("success")) {
            throw Exception(versionRoot.optString("error", "LibXray returned failure"))
        }
        val version = versionRoot.optString("data", "")
        appendLog("[XRAY] libgojni loaded version=$version")
    }

    /**
     * Both geo data files are copied again on every XHTTP start, overwriting earlier copies.
     */
    private fun stageXrayDataDir(): String {
        val datDir = File(xrayRoot, "dat").also { it.mkdirs() }
        copyAssetTo(File(datDir, "geoip.dat"), "xray/geoip.dat")
        copyAssetTo(File(datDir, "geosite.dat"), "xray/geosite.dat")
        return datDir.absolutePath
    }

    private fun copyAssetTo(destination: File, assetPath: String) {
        // The temp file sits in the destination directory, so renameTo stays within one
        // filesystem.
        val temporary = File.createTempFile(destination.name, ".tmp", destination.parentFile)
        try {
            assets.open(assetPath).use { input ->
                FileOutputStream(temporary).use { input.copyTo(it) }
            }
            if (!temporary.renameTo(destination)) {
                throw IllegalStateException("Could not stage $assetPath")
            }
        } finally {
            // After a successful rename the temp path no longer exists and delete does nothing;
            // after a failure it removes the partial copy.
            temporary.delete()
        }
        appendLog("[XRAY] copied asset=$assetPath bytes=${destination.length()}")
    }

    /**
     * Preferences win over the file. An empty value and "{}" count as absent in both sources, and
     * an error is thrown only when neither source has a config.
     */
    private fun loadXrayConfig(): String {
        val prefsConfig = appPreferences.getString("xray_config", "")
        if (!prefsConfig.isNullOrEmpty() && prefsConfig != "{}") {
            appendLog("[XRAY] config loaded from shared preferences bytes=${prefsConfig.length}")
            return prefsConfig
        }

        val configFile = File(xrayRoot, "config.json")
        if (configFile.exists()) {
            val fileConfig = configFile.readText()
            if (fileConfig.isNotEmpty() && fileConfig != "{}") {
                appendLog("[XRAY] config loaded from file bytes=${fileConfig.length}")
                return fileConfig
            }
        }

        throw Exception("No XHTTP configuration found. Please connect from the app.")
    }

    /**
     * Overwritten on each sing-box start. A copy failure is only logged and does not stop the
     * start.
     */
    private fun stageGeoipRuSrs() {
        val srsFile = File(libboxRoot, "geoip-ru.srs")
        try {
            assets.open("sing-box/geoip-ru.srs").use { input ->
                srsFile.outputStream().use { output -> input.copyTo(output) }
            }
            appendLog("[GEOIP] staged geoip-ru.srs bytes=${srsFile.length()}")
        } catch (e: Exception) {
            appendLog("[GEOIP] failed to stage geoip-ru.srs: ${e.message}")
        }
    }

    fun appendLog(msg: String) {
        Log.d(TAG, msg)
        try {
            // Writing stops once the file reaches 8,000,000 bytes. The check runs before
            // appending, so the last line written may push the file a little past the limit.
            if (libboxLogFile.length() >= 8_000_000) return
            // A new formatter is created for each call because SimpleDateFormat is not
            // thread-safe, and appendLog runs on the executor, the main thread and the Xray stop
            // thread.
            val logLine = "[${SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())}] $msg\n"
            libboxLogFile.appendText(logLine)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to append VPN debug log: ${e.message}", e)
        }
    }

    fun recordError(msg: String) {
        appendLog("[ERR] writing error file messageBytes=${msg.length}")
        appendLog("ERROR: $msg")
        // A failure to write this file propagates to the caller; only the reflective
        // writeServiceError call below is guarded.
        File(libboxRoot, "last_error.txt").writeText(msg)
        try {
            // Any exception from the reflective call, including a missing method, is only logged
            // at debug level.
            LibboxExtensionsLoader.extensionsClass
                ?.getMethod("writeServiceError", String::class.java)
                ?.invoke(null, msg)
        } catch (e: Exception) {
            Log.d("LibboxExtensions", "writeServiceError not available: $msg")
        }
    }

    override fun openTun(options: TunOptions): Int {
        // While protection is requested, the TUN adds full default routes and skips exclusion
        // routes, which yields a full-capture interface.
        val includeLocal = isProtectionRequested()
        appendLog("openTun called")

        val builder = this.Builder()
            .setSession("Wai B2B")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        configureUnderlyingNetwork(builder, "SINGBOX")

        // A zero or negative MTU from libbox falls back to 1500.
        val mtu = if (options.mtu > 0) options.mtu else 1500
        builder.setMtu(mtu)
        var ipv4Addresses = 0
        var ipv6Addresses = 0
        var tunnelIpv4Routes = 0
        var tunnelIpv6Routes = 0

        val inet4Address = options.inet4Address
        while (inet4Address.hasNext()) {
            val addr = inet4Address.next()
            builder.addAddress(addr.address(), addr.prefix())
            ipv4Addresses++
        }

        val inet6Address = options.inet6Address
        while (inet6Address.hasNext()) {
            val addr = inet6Address.next()
            builder.addAddress(addr.address(), addr.prefix())
            ipv6Addresses++
        }

        // With autoRoute, libbox's routes are used. If it gives no IPv4 route, the IPv4 default
        // route is added, so IPv4 is always captured.
        if (options.autoRoute) {
            val dnsServer = options.dnsServerAddress.value
            builder.addDnsServer(dnsServer)
            appendLog("[TUN] dns server=$dnsServer")

            val inet4RouteRange = options.inet4RouteRange
            var hasIpv4Route = false
            while (inet4RouteRange.hasNext()) {
                val r = inet4RouteRange.next()
                builder.addRoute(r.address(), r.prefix())
                hasIpv4Route = true
                tunnelIpv4Routes++
            }
            if (!hasIpv4Route) {
                builder.addRoute("0.0.0.0", 0)
            }

            val inet6RouteRange = options.inet6RouteRange
            var hasIpv6Route = false
            while (inet6RouteRange.hasNext()) {
                val r = inet6RouteRange.next()
                builder.addRoute(r.address(), r.prefix())
                hasIpv6Route = true
                tunnelIpv6Routes++
            }

            // The IPv6 default route needs at least one IPv6 tunnel address; otherwise IPv6 is
            // left uncaptured and this is logged.
            if (!hasIpv6Route && ipv6Addresses > 0) {
                builder.addRoute("::", 0)
                tunnelIpv6Routes++
            } else if (!hasIpv6Route) {
                appendLog("[TUN] skipping IPv6 default route: no IPv6 tunnel address")
            }

            // excludeRoute exists only from API 33. Server hosts get /32 or /128 exclusions, and
            // libbox's exclude ranges keep their own prefixes. Below API 33, or with protection
            // requested, servers are not excluded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !includeLocal) {
                var excludedRoutes = 0
                for (server in ipv4ServerAddresses) {
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(server), 32))
                    excludedRoutes++
                }
                for (server in ipv6ServerAddresses) {
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(server), 128))
                    excludedRoutes++
                }
                val inet4RouteExcludeAddress = options.inet4RouteExcludeAddress
                while (inet4RouteExcludeAddress.hasNext()) {
                    val route = inet4RouteExcludeAddress.next()
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
                    excludedRoutes++
                }
                val inet6RouteExcludeAddress = options.inet6RouteExcludeAddress
                while (inet6RouteExcludeAddress.hasNext()) {
                    val route = inet6RouteExcludeAddress.next()
                    builder.excludeRoute(IpPrefix(InetAddress.getByName(route.address()), route.prefix()))
                    excludedRoutes++
                }
                appendLog("[TUN] excluded routes applied=$excludedRoutes")
            } else if (ipv4ServerAddresses.isNotEmpty() || ipv6ServerAddresses.isNotEmpty()) {
                appendLog("[TUN] route exclusions unsupported on API ${Build.VERSION.SDK_INT}; server exclusions cannot be enforced")
            }
        }
        // Under protection the default routes are added even when autoRoute is off; IPv6 again
        // only with an IPv6 address.
        if (includeLocal) {
            builder.addRoute("0.0.0.0", 0)
            if (ipv6Addresses > 0) builder.addRoute("::", 0)
        }

        appendLog("[TUN] openTun summary mtu=$mtu ipv4=$ipv4Addresses ipv6=$ipv6Addresses " +
            "routes4=$tunnelIpv4Routes routes6=$tunnelIpv6Routes " +
            "autoRoute=${options.autoRoute}")

        val tunFdObj = builder.establish()
            ?: throw Exception("VpnService.Builder.establish() returned null — VPN permission not granted")
        // The descriptor is kept for closeResources, and its raw fd number is returned to libbox.
        tunDescriptor = tunFdObj
        protectionCapture = includeLocal
        appendLog("[TUN] openTun complete fd=${tunFdObj.fd}")
        return tunFdObj.fd
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // A socket that cannot be protected from the tunnel makes libbox's call throw instead of
        // leaving a socket that would loop back into the VPN.
        if (!protect(fd)) {
            throw IllegalStateException("Could not protect VPN transport socket")
        }
    }

    override fun clearDNSCache() {
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): ConnectionOwner {
        // Owner lookup is not done here: every connection gets user id -1 and empty names.
        val owner = ConnectionOwner()
        owner.setUserId(-1)
        owner.setUserName("")
        owner.setProcessPath("")
        owner.setAndroidPackageName("")
        return owner
    }

    override fun useProcFS(): Boolean {
        return false
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean {
        return true
    }

    override fun systemCertificates(): StringIterator {
        return XrayTask(26)
    }

    /**
     * libbox is told to include all networks exactly when protection is requested.
     */
    override fun includeAllNetworks(): Boolean {
        return isProtectionRequested()
    }

    override fun localDNSTransport(): LocalDNSTransport? {
        return null
    }

    override fun readWIFIState(): WIFIState? {
        return null
    }

    override fun underNetworkExtension(): Boolean {
        return false
    }

    override fun sendNotification(notification: Notification) {
        // libbox notifications are only logged, not shown.
        appendLog("[NOTIF] notification received title=${notification.title}")
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        appendLog("[NET] startDefaultInterfaceMonitor")
        // The listener is stored so replayDefaultInterface can reuse it, and any earlier monitor
        // is unregistered before a new one replaces it.
        interfaceListener = listener
        defaultInterfaceMonitor?.unregisterCallback()
        appendLog("[NET] previous default interface monitor stopped")
        val monitor = NetworkMonitor(this, null, NetworkPathListener(this, listener))
        defaultInterfaceMonitor = monitor
        monitor.registerCallback()
        appendLog("[NET] default interface monitor started")
    }

    /**
     * Builds libbox's interface list from non-VPN networks whose Java interface is up. Any failure
     * is logged and returns the interfaces gathered so far, possibly none.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val libboxInterfaces = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val javaInterfaces = java.net.NetworkInterface.getNetworkInterfaces().toList()
            val allNetworks = cm.allNetworks

            for (network in allNetworks) {
                val lp = cm.getLinkProperties(network) ?: continue
                val caps = cm.getNetworkCapabilities(network) ?: continue

                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                val ifaceName = lp.interfaceName ?: continue
                val javaIface = javaInterfaces.find { it.name == ifaceName } ?: continue
                if (!javaIface.isUp) continue

                val libboxIface = io.nekohasekai.libbox.NetworkInterface()
                libboxIface.setName(ifaceName)
                libboxIface.setIndex(javaIface.index)

                // The zone suffix is dropped from scoped addresses, so "fe80::1%wlan0" becomes
                // "fe80::1"; addresses with a null hostAddress are skipped.
                val dnsList = lp.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') }
                libboxIface.setDNSServer(LibboxAdapter(dnsList.iterator()))

                // Interface type codes: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other.
                val ifType = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                libboxIface.setType(ifType)
                try {
                    libboxIface.setMTU(javaIface.mtu)
                } catch (ex: Exception) {
                    appendLog("[NET] MTU discovery failed iface=$ifaceName: ${ex.message}")
                }

                val addresses = javaIface.interfaceAddresses.mapNotNull { VpnUtils.formatAddress(it) }
                libboxIface.setAddresses(LibboxAdapter(addresses.iterator()))

                var flags = 0
                // UP and RUNNING come from the INTERNET capability rather than from the
                // interface's own state.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    flags = flags or (OsConstants.IFF_UP or OsConstants.IFF_RUNNING)
                if (javaIface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
                if (javaIface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                if (javaIface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                libboxIface.setFlags(flags)
                // Metered is the inverse of NOT_METERED, so a network that lacks that capability
                // counts as metered.
                libboxIface.setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))

                libboxInterfaces.add(libboxIface)
            }
            appendLog("[NET] getInterfaces summary count=${libboxInterfaces.size} names=${libboxInterfaces.joinToString(",") { it.name }}")
        } catch (e: Exception) {
            appendLog("getInterfaces error: ${e.message}")
        }
        return LibboxInterfaces(libboxInterfaces)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        appendLog("[NET] closeDefaultInterfaceMonitor")
        // The monitor is unregistered whatever listener is passed, and interfaceListener is kept
        // for a later replay.
        defaultInterfaceMonitor?.unregisterCallback()
        defaultInterfaceMonitor = null
    }

    private fun replayDefaultInterface() {
        // Nothing happens without both a stored snapshot and a registered listener.
        val snapshot = lastDefaultInterface ?: return
        val index = snapshot.interfaceIndex
        val iface = snapshot.interfaceName
        val listener = interfaceListener ?: return
        appendLog("[NET] replaying default interface iface=$iface index=$index")
        listener.updateDefaultInterface(
            iface,
            index,
            snapshot.expensive,
            snapshot.constrained
        )
    }

    fun configureUnderlyingNetwork(builder: Builder, label: String) {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val active = cm.activeNetwork
            // The active network is used when it scores 0 or more. Otherwise the highest-scoring
            // network wins, with ties going to the first one found; if every network scores -1,
            // none is chosen.
            val network = if (active != null && scoreNetwork(cm, active) >= 0) {
                active
            } else {
                var best: Network? = null
                var bestScore = -1
                for (candidate in cm.allNetworks) {
                    val score = scoreNetwork(cm, candidate)
                    if (score > bestScore) {
                        best = candidate
                        bestScore = score
                    }
                }
                best
            }
            if (network == null) {
                // With no usable network the builder gets null, which leaves the system to choose
                // the underlying network.
                builder.setUnderlyingNetworks(null)
                appendLog("[$label] underlying physical network unavailable active=$active")
                return
            }
            builder.setUnderlyingNetworks(arrayOf(network))
            val capabilities = cm.getNetworkCapabilities(network)
            val properties = cm.getLinkProperties(network)
            val interfaceName = properties?.interfaceName ?: "unknown"
            val transports = mutableListOf<String>()
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) transports += "wifi"
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) transports += "cellular"
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) transports += "ethernet"
            appendLog("[$label] underlying physical network set iface=$interfaceName transports=${transports.ifEmpty { listOf("unknown") }.joinToString(",")}")
        } catch (ex: Exception) {
            appendLog("[$label] underlying network setup failed: ${ex.message}")
        }
    }
}
