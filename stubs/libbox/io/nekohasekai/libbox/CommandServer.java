// Stand-in for sing-box's libbox (not served by any registry here).
package io.nekohasekai.libbox;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike libbox's server, which runs the sing-box service, this stub starts no proxy: it parses
 * the config, opens the TUN through the platform, and keeps selector choices in a map that
 * CommandClient reaches in-process.
 */
public final class CommandServer {
    // The started server of this process, the one CommandClient.connect() reaches.
    static volatile CommandServer running;

    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final Map<String, String> selected = new HashMap<>();
    private JSONObject config;
    private int tunFd = -1;
    private InterfaceUpdateListener listener;
    private String defaultInterfaceName;
    private int defaultInterfaceIndex;
    private String protectionMonitorTag;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() {
        running = this;
    }

    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        JSONObject root = new JSONObject(config);
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) {
                tunFd = platform.openTun(new TunOptions(inbound));
                break;
            }
        }
        this.config = root;
        selected.clear();
        listener = (name, index, expensive, constrained) -> {
            defaultInterfaceName = name;
            defaultInterfaceIndex = index;
        };
        platform.startDefaultInterfaceMonitor(listener);
    }

    public void waiStartProtectionMonitor(String outboundTag) {
        protectionMonitorTag = outboundTag;
    }

    public void close() {
        if (running == this) {
            running = null;
        }
    }

    public synchronized void closeService() throws Exception {
        close();
        if (listener != null) {
            platform.closeDefaultInterfaceMonitor(listener);
        }
        listener = null;
        config = null;
        tunFd = -1;
        selected.clear();
    }

    synchronized void selectOutbound(String groupTag, String outboundTag) throws Exception {
        JSONObject group = group(groupTag);
        if (!"selector".equals(group.optString("type"))) {
            throw new Exception("outbound " + groupTag + " is not a selector");
        }
        JSONArray members = group.optJSONArray("outbounds");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (outboundTag.equals(members.optString(i))) {
                selected.put(groupTag, outboundTag);
                return;
            }
        }
        throw new Exception("outbound " + outboundTag + " is not in group " + groupTag);
    }

    // The outbound group (selector or urltest) with this tag in the running config.
    synchronized JSONObject group(String tag) throws Exception {
        JSONArray outbounds = config == null ? null : config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound != null && tag.equals(outbound.optString("tag"))
                    && ("selector".equals(outbound.optString("type")) || "urltest".equals(outbound.optString("type")))) {
                return outbound;
            }
        }
        throw new Exception("outbound group not found: " + tag);
    }
}
