/*
 * Names every thread it creates wai-xray-jni, so the Xray worker can be told apart in thread
 * dumps.
 */
package app.vpn;

import java.util.concurrent.ThreadFactory;

public final class XrayThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "wai-xray-jni");
    }
}
