/*
 * Runs one of two jobs chosen by kind, using four untyped slots that each branch casts to its own
 * types. Kind 0 runs a URL test through a libbox command client and posts either a success or an
 * error delivery for the pending result to the manager's main handler. Any other kind cancels one
 * task id on every scheduler and then schedules cleanup. The constructor arguments must match the
 * kind's casts, or run throws ClassCastException.
 */
package app.vpn;

import android.os.Handler;

import androidx.work.impl.WorkDatabase;

import background.Scheduler;
import background.WorkCleaner;
import config.WorkConfig;
import callbacks.ErrorCallbackTask;
import io.nekohasekai.libbox.CommandClient;
import model.TaskInfo;
import reply.MethodResult;

import java.util.Iterator;
import java.util.List;

public final class DispatchTask implements Runnable {

    public final int kind;

    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    /**
     * Fields are set only here, so each instance is bound to one branch; kind is the last
     * argument.
     */
    public DispatchTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CommandClient commandClient = (CommandClient) this.first;
                String target = (String) this.second;
                Handler handler = ((TorviViaManager) this.third).mainHandler;
                MethodResult result = (MethodResult) this.fourth;
                // urlTest runs on whatever thread runs this task; only the reply is moved onto the
                // main handler.
                try {
                    commandClient.urlTest(target);
                    handler.post(new ResultDelivery(result, 3));
                    return;
                } catch (Exception e) {
                    // Any exception from urlTest becomes an error delivery instead of escaping
                    // run, so exactly one of the two posts happens.
                    handler.post(new ErrorCallbackTask(result, e, 2));
                    return;
                }
            // Every kind other than 0 lands here, unknown values included.
            default:
                List<Scheduler> schedulers = (List) this.first;
                TaskInfo taskInfo = (TaskInfo) this.second;
                WorkConfig configuration = (WorkConfig) this.third;
                WorkDatabase workDatabase = (WorkDatabase) this.fourth;
                Iterator<Scheduler> it = schedulers.iterator();
                while (it.hasNext()) {
                    // Each scheduler cancels before cleanup is scheduled with the same list.
                    it.next().cancel(taskInfo.id);
                }
                WorkCleaner.schedule(configuration, workDatabase, schedulers);
                return;
        }
    }
}
