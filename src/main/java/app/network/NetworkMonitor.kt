/*
 * Tracks the device's connectivity and reports it. registerCallback subscribes to internet-capable
 * networks, and onNetworkCallback picks the best physical network, then posts its transport and
 * capability flags on the main-thread handler. When the interface, index or flags differ from the
 * last report, it also passes the interface name and index to the path listener. Fields are typed
 * Any? and cast where used, so the network methods rely on the first constructor having put a
 * ConnectivityManager and Handler in them. The other two constructors store unrelated objects in
 * the same fields.
 */
package app.network

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.work.impl.WorkDatabase
import app.vpn.NetworkCallbackImpl
import app.vpn.NetworkPathListener
import app.vpn.NetworkStateReporter
import scheduling.ScheduledTask
import java.net.NetworkInterface
import java.util.ArrayList

class NetworkMonitor {

    /**
     * Each constructor fills these with different objects; the network code casts
     * connectivityManager and handler, and listener must be a four-argument function or null.
     */
    @JvmField
    val context: Any?
    @JvmField
    val handler: Any?
    @JvmField
    val listener: Any?
    @JvmField
    val connectivityManager: Any?

    @JvmField
    var lastCallbackKey: Any? = null
    /**
     * The exact instance registered in registerCallback, kept so the same object can be passed to
     * unregisterNetworkCallback.
     */
    @JvmField
    var networkCallback: Any? = null
    /**
     * Any ScheduledTask held here is removed from the handler and dropped before each evaluation
     * and on every register or unregister.
     */
    @JvmField
    var pendingRunnable: Any? = null

    companion object {
        /**
         * The hinted network is used only in the log message; selection always starts from the
         * current active network.
         */
        @JvmStatic
        fun onNetworkCallback(monitor: NetworkMonitor, hintedNetwork: Network?) {
            val pathListener = monitor.listener as ((Any?, Any?, Any?, Any?) -> Any?)?
            val cm = monitor.connectivityManager as ConnectivityManager
            val handler = monitor.handler as Handler

            val pending = monitor.pendingRunnable as ScheduledTask?
            if (pending != null) {
                handler.removeCallbacks(pending)
            }
            monitor.pendingRunnable = null

            val activeNetwork = cm.activeNetwork
            // Returns the active network if scoreNetwork gives it 0 or more, otherwise the
            // highest-scoring one, or null.
            val network = monitor.selectBestNetwork(activeNetwork)
            // Reports "none" with all flags false and clears the key, so the next usable network
            // is reported even if its key equals the one before the loss.
            if (network == null) {
                handler.post(NetworkStateReporter(monitor, "none", false, false, false))
                monitor.lastCallbackKey = null
                Log.d(
                    "NetworkMonitor",
                    "[NET] no physical network behind callback network=$hintedNetwork active=$activeNetwork"
                )
                return
            }

            val capabilities = cm.getNetworkCapabilities(network)
            val linkProperties = cm.getLinkProperties(network)
            val isVpnTransport = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            // Wifi is tested first, so a network carrying both wifi and cellular reports "wifi"
            // while isExpensive below is still true.
            val transport = when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
                else -> "other"
            }
            val isExpensive =
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            val hasInternet =
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            val isValidated =
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

            // Posted before the interface checks, so state updates go out even when the path
            // listener is null or the interface is rejected.
            handler.post(NetworkStateReporter(monitor, transport, isExpensive, hasInternet, isValidated))

            val iface = linkProperties?.interfaceName
            if (iface == null || pathListener == null) {
                return
            }
            // Repeats the filter scoreNetwork applied, but on the capabilities and link properties
            // just re-read here.
            if (isVpnTransport || !isPhysicalInterface(iface)) {
                Log.d(
                    "NetworkMonitor",
                    "[NET] ignoring virtual interface callback iface=$iface vpn=$isVpnTransport"
                )
                return
            }

            // Stays 0 when the interface is unknown, down, or the lookup throws; the check below
            // then stops the report.
            var netifIndex: Long = 0L
            try {
                val candidate = NetworkInterface.getByName(iface)
                if (candidate != null && candidate.isUp) {
                    netifIndex = candidate.index.toLong()
                }
            } catch (e: Exception) {
                Log.d("NetworkMonitor", "[NET] failed to resolve interface index iface=$iface: ${e.message}")
            }
            if (netifIndex <= 0L) {
                Log.d("NetworkMonitor", "[NET] ignoring interface callback iface=$iface index=$netifIndex")
                return
            }

            // Skip reporting when nothing relevant changed since the last report
            val callbackKey = "$network:$iface:$netifIndex:$isExpensive:$hasInternet:$isValidated"
            // Example key: "100:wlan0:23:false:true:true"; a change only in the transport name
            // leaves it equal and is skipped.
            if (callbackKey == (monitor.lastCallbackKey as String?)) {
                Log.d(
                    "NetworkMonitor",
                    "[NET] duplicate interface callback skipped iface=$iface index=$netifIndex network=$network"
                )
                return
            }
            // Stored only after every filter passed, so rejected callbacks never affect duplicate
            // detection.
            monitor.lastCallbackKey = callbackKey
            // The fourth argument is always false here.
            pathListener(iface, netifIndex, isExpensive, false)
        }

        /**
         * Prefix test only: wlan0 and rmnet_data0 pass, while tun0, utun3 and lo fail.
         */
        @JvmStatic
        fun isPhysicalInterface(interfaceName: String): Boolean =
            !interfaceName.startsWith("tun") && !interfaceName.startsWith("lo") && !interfaceName.startsWith("utun")
    }

    /**
     * The event sink goes into the context field, and the Handler uses the main looper, so posted
     * reporters run on the main thread.
     */
    constructor(context: Context, eventSink: events.EventSink?, pathListener: NetworkPathListener?) {
        this.context = eventSink
        this.listener = pathListener
        this.connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        this.handler = Handler(Looper.getMainLooper())
    }

    /**
     * Fills the fields with overlay-window objects: layout params in handler, the inflated
     * R.layout.toast view in listener, its text view in connectivityManager, plus a Rect and two
     * IntArray(2).
     */
    constructor(context: Context) {
        this.handler = WindowManager.LayoutParams()
        this.networkCallback = Rect()
        this.lastCallbackKey = IntArray(2)
        this.pendingRunnable = IntArray(2)
        this.context = context
        this.listener = LayoutInflater.from(context).inflate(R.layout.toast, null)
        this.connectivityManager = (listener as View).findViewById<TextView>(R.id.toast_text)
        (handler as WindowManager.LayoutParams).apply {
            title = NetworkMonitor::class.java.simpleName
            packageName = context.packageName
            type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            format = PixelFormat.TRANSLUCENT
            windowAnimations = R.style.ToastAnimation
            // Neither focusable nor touchable, so the window does not take input from the app
            // below it.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        }
    }

    /**
     * Calls l0.s() first, then stores the application context and each argument as given.
     */
    constructor(
        context: Context,
        configuration: l0.a_2?,
        executor: u0.i_2?,
        processor: m0.f_2?,
        workDatabase: WorkDatabase?,
        workSpec: u0.o_2?,
        list: ArrayList<*>?
    ) {
        l0.s()
        this.context = context.applicationContext
        this.connectivityManager = executor
        this.listener = processor
        this.handler = configuration
        this.networkCallback = workDatabase
        this.lastCallbackKey = workSpec
        this.pendingRunnable = list
    }

    // Higher scores prefer validated, unmetered and then wifi, ethernet, cellular; -1 means unusable
    fun scoreNetwork(network: Network): Int {
        val cm = connectivityManager as ConnectivityManager
        val capabilities = cm.getNetworkCapabilities(network) ?: return -1
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return -1
        }
        val linkProperties = cm.getLinkProperties(network) ?: return -1
        val interfaceName = linkProperties.interfaceName ?: return -1
        if (!isPhysicalInterface(interfaceName)) {
            return -1
        }
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return -1
        }

        // Example: validated, unmetered wifi scores 30+5+4=39, and unvalidated, metered cellular
        // scores 10+2=12. Validation outweighs the rest, so validated metered cellular (32) beats
        // unvalidated unmetered wifi (19).
        var score =
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 30 else 10
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            score += 5
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            score += 4
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            score += 3
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            score += 2
        }
        return score
    }

    /**
     * A usable hint wins even if another network scores higher. In the scan, the strict comparison
     * keeps the first of equal scores, and a starting score of -1 means unusable networks never
     * win.
     */
    fun selectBestNetwork(hintedNetwork: Network?): Network? {
        if (hintedNetwork != null && scoreNetwork(hintedNetwork) >= 0) {
            return hintedNetwork
        }

        var bestNetwork: Network? = null
        var bestScore = -1
        for (network in (connectivityManager as ConnectivityManager).allNetworks) {
            val score = scoreNetwork(network)
            if (score > bestScore) {
                bestNetwork = network
                bestScore = score
            }
        }
        return bestNetwork
    }

    /**
     * Removes any previous callback first, so each monitor has at most one registered. An
     * unregister failure is only logged.
     */
    fun registerCallback() {
        val cm = connectivityManager as ConnectivityManager
        val callback = networkCallback as NetworkCallbackImpl?
        if (callback != null) {
            try {
                cm.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                Log.d(
                    "NetworkMonitor",
                    "Network callback already unregistered: ${e.message}"
                )
            }
        }
        networkCallback = null

        // lastCallbackKey is kept here, so after re-registering, a state equal to the last one
        // reported is still skipped as a duplicate.
        val pending = pendingRunnable as ScheduledTask?
        if (pending != null) {
            (handler as Handler).removeCallbacks(pending)
        }
        pendingRunnable = null

        val nextCallback = NetworkCallbackImpl(0, this)
        networkCallback = nextCallback

        // Only networks with the internet capability are requested. If registration throws,
        // networkCallback still holds nextCallback.
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                nextCallback
            )
        } catch (e: Exception) {
            Log.e("NetworkMonitor", "Failed to register network callback: ${e.message}")
        }
    }

    /**
     * Clearing lastCallbackKey means that after a later registerCallback, the first accepted state
     * is reported even if it matches the old one.
     */
    fun unregisterCallback() {
        val callback = networkCallback as NetworkCallbackImpl?
        if (callback != null) {
            try {
                (connectivityManager as ConnectivityManager).unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                Log.e("NetworkMonitor", "Failed to unregister network callback: ${e.message}")
            }
        }
        networkCallback = null
        lastCallbackKey = null
        val pending = pendingRunnable as ScheduledTask?
        if (pending != null) {
            (handler as Handler).removeCallbacks(pending)
        }
        pendingRunnable = null
    }
}
