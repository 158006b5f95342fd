/*
 * Keeps a shared value that Kotlin's lazy builds on first access from an XrayStatusQuery created
 * with argument 2.
 */
package app.vpn;

public abstract class DispatcherHolder {
    public static final kotlin.Lazy dispatcher;

    static {
        xray.XrayStatusQuery query = new xray.XrayStatusQuery(2);
        dispatcher = kotlin.LazyKt.lazy(query);
    }
}
