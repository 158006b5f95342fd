package status;

import android.os.Handler;
import android.os.Looper;

import app.vpn.SystemStatusTask;

public abstract class VpnStatus {
    /**
     * Safe from any thread: the status event is sent on the main looper.
     */
    public static void update(int code, String status) {
        new Handler(Looper.getMainLooper()).post(new SystemStatusTask(status, code, 0));
    }
}
