/*
 * Performs file and preference work for the manager and posts the outcome through the manager's
 * main handler. Kind 0 reads the last error and kind 1 reads the debug log, each from the xray or
 * sing-box directory under the app's files directory. Kind 2 deletes the runtime files and
 * preference keys. Any other kind returns the sing-box config, falling back to preferences.
 */
package app.vpn;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import callbacks.ErrorCallbackTask;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import reply.MethodResult;

public final class StorageTask implements Runnable {
    public final int kind;
    public final MethodResult callback;
    public final TorviViaManager manager;

    public StorageTask(TorviViaManager torviViaManager, MethodResult callback, int kind) {
        this.kind = kind;
        this.manager = torviViaManager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            TorviViaManager torviViaManager = this.manager;
            Context context = torviViaManager.appContext;
            File singBoxFile = new File(context.getFilesDir(), "sing-box/last_error.txt");
            File xrayFile = new File(context.getFilesDir(), "xray/last_error.txt");
            // The xray error file wins over the sing-box one; if both exist, the xray text is
            // sent, and if neither exists, an empty string is sent.
            String string = xrayFile.exists() ? FilesKt.readText(xrayFile, Charsets.UTF_8) : (singBoxFile.exists() ? FilesKt.readText(singBoxFile, Charsets.UTF_8) : "");
            // The logged count is string.length(), which is a count of UTF-16 chars. A read
            // exception in this branch leaves run before anything is posted.
            Log.d("TorviViaManager", "[ERR] getLastError source=file bytes=" + string.length());
            torviViaManager.mainHandler.post(new StringDelivery(this.callback, string, 0));
            return;
        }
        if (kind == 1) {
            TorviViaManager torviViaManager = this.manager;
            Context context = torviViaManager.appContext;
            File singBoxFile = new File(context.getFilesDir(), "sing-box/debug_log.txt");
            File xrayFile = new File(context.getFilesDir(), "xray/debug_log.txt");
            // For the debug log the order is reversed, and the sing-box file wins over the xray
            // one.
            String string = singBoxFile.exists() ? FilesKt.readText(singBoxFile, Charsets.UTF_8) : (xrayFile.exists() ? FilesKt.readText(xrayFile, Charsets.UTF_8) : "");
            Log.d("TorviViaManager", "[LOG] getDebugLog source=file bytes=" + string.length());
            torviViaManager.mainHandler.post(new StringDelivery(this.callback, string, 1));
            return;
        }
        if (kind == 2) {
            TorviViaManager torviViaManager = this.manager;
            Handler handler = torviViaManager.mainHandler;
            Context context = torviViaManager.appContext;
            MethodResult methodResult = this.callback;
            try {
                File singBoxDir = new File(context.getFilesDir(), "sing-box");
                File xrayDir = new File(context.getFilesDir(), "xray");
                // delete returns false for a file that is missing, and that result is not checked,
                // so missing files do not stop the clearing.
                new File(singBoxDir, "config.json").delete();
                new File(singBoxDir, "last_error.txt").delete();
                new File(singBoxDir, "debug_log.txt").delete();
                new File(xrayDir, "config.json").delete();
                new File(xrayDir, "last_error.txt").delete();
                new File(xrayDir, "debug_log.txt").delete();
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background, so the success posted below follows the in-memory update.
                torviViaManager.preferences.edit().remove("singbox_config").remove("vk_turn_link").remove("vk_turn_exit_addr").remove("vk_turn_wg_server_pubkey").remove("vk_turn_wg_client_privkey").remove("vk_turn_wg_client_ip").remove("vk_turn_username").remove("vk_turn_credential").remove("vk_turn_url").remove("xray_config").remove("xray_selected_outbound_tag").remove("xray_server_id").remove("resolved_mode").apply();
                Log.d("TorviViaManager", "[CONFIG] clearRuntimeState OK");
                // ResultDelivery kind 2 answers with true.
                handler.post(new ResultDelivery(methodResult, 2));
            } catch (Exception exception) {
                Log.e("TorviViaManager", "[CONFIG] clearRuntimeState error: " + exception.getMessage());
                // ErrorCallbackTask kind 1 reports the exception.
                handler.post(new ErrorCallbackTask(methodResult, exception, 1));
            }
            return;
        }
        TorviViaManager torviViaManager = this.manager;
        Context context = torviViaManager.appContext;
        Handler handler = torviViaManager.mainHandler;
        File singBoxDir = new File(context.getFilesDir(), "sing-box");
        File configFile = new File(singBoxDir, "config.json");
        if (configFile.exists()) {
            String string = FilesKt.readText(configFile, Charsets.UTF_8);
            // An empty config file is treated like a missing one and falls through to the stored
            // preference.
            if (string.length() > 0) {
                Log.d("TorviViaManager", "[CONFIG] getConfig source=file bytes=" + string.length());
                handler.post(new StringDelivery(this.callback, string, 2));
                return;
            }
        }
        // Only the sing-box config is consulted here; an absent key yields "{}".
        String string = torviViaManager.preferences.getString("singbox_config", "{}");
        if (string == null) {
            string = "{}";
        }
        Log.d("TorviViaManager", "[CONFIG] getConfig source=shared-preferences bytes=" + string.length());
        // Delivery kind 3 marks the preference source and kind 2 marks the file source, though
        // StringDelivery sends both the same way.
        handler.post(new StringDelivery(this.callback, string, 3));
    }
}
