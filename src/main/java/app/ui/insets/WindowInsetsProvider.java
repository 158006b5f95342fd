/*
 * Looks up the WindowManager system service from the given context, reads the insets of its
 * current window metrics, and returns whatever T_2.c produces from them with a null second
 * argument.
 */
package app.ui.insets;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import x.T_2;

public final class WindowInsetsProvider {
    public static final WindowInsetsProvider INSTANCE = new WindowInsetsProvider();

    public final T_2 currentInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        return T_2.c(windowInsets, null);
    }
}
