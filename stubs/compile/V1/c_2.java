// Compile-only stand-in for a merged library class no job reaches.
package V1;

import android.os.Handler;

public class c_2 {
    public Handler h;
}
