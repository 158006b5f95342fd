package compat;

import android.content.Context;
import android.content.Intent;

/**
 * Callers check for API 26 before calling.
 */
public abstract class ForegroundStarter {
    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
