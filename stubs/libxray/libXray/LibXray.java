// Stand-in for the libXray gomobile binding (not served by any registry here).
package libXray;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import xray.XrayController;

/**
 * Runs no Xray core: runXrayFromJSON only checks that the request and the config inside parse as
 * JSON, then sets the flag that getXrayState reads and stopXray clears. The registered
 * controllers, the TUN fd and the protection settings are only stored, and xrayVersion returns a
 * fixed value, whereas libXray starts the core, protects sockets through the controllers and
 * reports the core's real version.
 */
public final class LibXray {
    private static final String VERSION = "stand-in";
    private static XrayController dialerController;
    private static XrayController listenerController;
    private static int tunFd = -1;
    private static boolean protectionEnabled;
    private static boolean protectionBlocked;
    private static String monitorOutboundTag;
    private static boolean running;

    private LibXray() {
    }

    public static synchronized void setTunFd(int fd) {
        tunFd = fd;
    }

    public static synchronized void waiConfigureProtection(boolean enabled, boolean blocked) {
        protectionEnabled = enabled;
        protectionBlocked = blocked;
    }

    public static String newXrayRunFromJSONRequest(String datDir, String configJSON) {
        return encode("{\"datDir\":" + JSONObject.quote(datDir) + ",\"configJSON\":" + JSONObject.quote(configJSON) + "}");
    }

    // Fails with the parser's message when the request or the config inside is not a JSON object.
    public static synchronized String runXrayFromJSON(String base64Request) {
        try {
            JSONObject request = new JSONObject(new String(Base64.decode(base64Request, Base64.DEFAULT), StandardCharsets.UTF_8));
            new JSONObject(request.getString("configJSON"));
        } catch (JSONException | IllegalArgumentException e) {
            return failure(e.getMessage());
        }
        running = true;
        return success(null);
    }

    public static synchronized String stopXray() {
        running = false;
        return success(null);
    }

    public static String xrayVersion() {
        return success(VERSION);
    }

    public static synchronized boolean getXrayState() {
        return running;
    }

    public static synchronized String waiProtectionState() {
        return "{\"enabled\":" + protectionEnabled + ",\"blocked\":" + protectionBlocked + "}";
    }

    public static synchronized void waiStartProtectionMonitor(String outboundTag) {
        monitorOutboundTag = outboundTag;
    }

    public static synchronized void registerDialerController(XrayController controller) {
        dialerController = controller;
    }

    public static synchronized void registerListenerController(XrayController controller) {
        listenerController = controller;
    }

    private static String success(String data) {
        return encode("{\"success\":true,\"data\":" + JSONObject.quote(data) + "}");
    }

    private static String failure(String error) {
        return encode("{\"success\":false,\"error\":" + JSONObject.quote(error) + "}");
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}
