// Stand-in for the Flutter embedding's MethodChannel.MethodCallHandler (not served by any registry here).
package channel;

import calls.MethodCall;
import reply.MethodResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
