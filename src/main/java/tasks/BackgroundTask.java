/*
 * Does one piece of manager work on the executor, chosen by kind: closing command clients or
 * writing the config file. The config save never answers its MethodResult on this thread. It posts
 * a ResultDelivery to the manager's main handler, so the reply reaches the UI from the main
 * looper.
 */
package tasks;

import android.util.Log;

import app.vpn.ResultDelivery;
import app.vpn.TorviViaManager;

import io.nekohasekai.libbox.CommandClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import reply.MethodResult;

/**
 * Executor work for the manager. Kind 1 closes the two clients in first and second, kind 2 saves
 * the config in first and answers the MethodResult in second, and any other kind (7) closes the
 * stale client in first.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final TorviViaManager manager;
    public final Object first;
    public final Object second;

    public BackgroundTask(TorviViaManager manager, Object first, Object second, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.first = first;
        this.second = second;
    }

    /**
     * Single-client form with a null manager. It suits the closing kinds, because kind 2 reads
     * manager.appContext and would throw here.
     */
    public BackgroundTask(int kind, CommandClient client) {
        this.kind = kind;
        this.manager = null;
        this.first = client;
        this.second = null;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                close((CommandClient) this.first);
                close((CommandClient) this.second);
                return;
            }
            case 2: {
                MethodResult result = (MethodResult) this.second;
                // The config is written to sing-box/config.json inside the app's private files
                // directory.
                File dir = new File(this.manager.appContext.getFilesDir(), "sing-box");
                try {
                    // mkdirs returns false when the directory already exists, so its result is
                    // ignored. A real failure surfaces when the stream opens and lands in the
                    // catch.
                    dir.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(new File(dir, "config.json"))) {
                        out.write(((String) this.first).getBytes(StandardCharsets.UTF_8));
                    }
                    Log.d("TorviViaManager", "[CONFIG] saveConfig OK");
                    // Posted only after the write and close succeed. Any exception, including one
                    // from close, posts kind 1 instead.
                    this.manager.mainHandler.post(new ResultDelivery(result, 0));
                } catch (Exception e) {
                    Log.e("TorviViaManager", "[CONFIG] saveConfig error: " + e.getMessage());
                    this.manager.mainHandler.post(new ResultDelivery(result, 1));
                }
                return;
            }
            default: {
                close((CommandClient) this.first);
            }
        }
    }

    /**
     * Accepts null, so kind 1 still closes one client when the other was never created.
     */
    private static void close(CommandClient client) {
        if (client != null) {
            client.close();
        }
    }
}
