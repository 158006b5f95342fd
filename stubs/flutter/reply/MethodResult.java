// Stand-in for the Flutter embedding's MethodChannel.Result (not served by any registry here).
package reply;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
