// Compile-only stand-in for a merged library class no job reaches.
package x;

import android.view.View;
import android.view.WindowInsets;

public class T_2 {
    public static T_2 c(WindowInsets insets, View view) {
        return null;
    }
}
