/*
 * Runs one of two jobs chosen by kind, reading target and value with types that depend on the
 * branch. Kind 0 pushes a status string and code to the manager's static status event sink. Any
 * other kind tells a method channel whether the system UI is shown, based on a visibility flag
 * word. The constructor arguments must match the kind.
 */
package app.vpn;

import android.view.View;

import channel.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import events.EventSink;
import io.flutter.plugin.platform.d;
import model.ChannelBinding;

import java.util.Arrays;

public final class SystemStatusTask implements Runnable {

    public final int kind;

    public final Object target;

    public final int value;

    public SystemStatusTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String status = (String) this.target;
                int statusCode = this.value;
                // The sink is read when the task runs, so the event is dropped silently if the
                // sink is null then; value 3 sends {"status": target, "statusCode": 3}.
                EventSink eventSink = TorviViaManager.statusEvents;
                if (eventSink != null) {
                    eventSink.send(MapsKt.mapOf(new Pair[]{new Pair("status", status), new Pair("statusCode", Integer.valueOf(statusCode))}));
                    return;
                }
                return;
            default:
                d platform = (d) this.target;
                int visibility = this.value;
                ChannelBinding channelBinding = platform.b.b;
                // Only the fullscreen bit is tested: visibility 0 sends [true], while visibility
                // with SYSTEM_UI_FLAG_FULLSCREEN (4) set sends [false]; other bits are ignored.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    ((MethodChannel) channelBinding.channel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
                    return;
                } else {
                    ((MethodChannel) channelBinding.channel).invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
                    return;
                }
        }
    }
}
