// Stand-in for the Flutter embedding's FlutterActivity (not served by any registry here).
package base;

import android.app.Activity;

import channel.EventChannel;
import channel.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
    // The engine's channel registry: channels register themselves here by name.
    public final Map<String, MethodChannel> methodChannels = new HashMap<>();
    public final Map<String, EventChannel> eventChannels = new HashMap<>();
}
