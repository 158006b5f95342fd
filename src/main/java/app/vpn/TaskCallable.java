/*
 * Adapts work to a Callable. Kind 0 invokes a Kotlin zero-argument function and returns its
 * result. Any other kind hands out an alarm id from a WorkDatabase.
 */
package app.vpn;

import androidx.work.impl.WorkDatabase;

import java.util.concurrent.Callable;

import kotlin.jvm.functions.Function0;

public final class TaskCallable implements Callable {
    public final int kind;
    public final Object payload;

    public TaskCallable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object call() {
        if (kind == 0) {
            return ((Function0)this.payload).invoke();
        }
        // Hands out the stored alarm manager id and stores the next one, wrapping to 0 after Integer.MAX_VALUE.
        WorkDatabase workDatabase = (WorkDatabase)((u0.l_2)this.payload).f;
        Long storedId = workDatabase.l().A("next_alarm_manager_id");
        // A missing stored value starts the sequence at 0; the stored long is narrowed to int.
        int currentId = storedId != null ? (int)storedId.longValue() : 0;
        // Stored 7 returns 7 and stores 8; stored Integer.MAX_VALUE returns that value and stores
        // 0.
        int nextId = currentId == Integer.MAX_VALUE ? 0 : currentId + 1;
        workDatabase.l().B(new u0.d("next_alarm_manager_id", nextId));
        return currentId;
    }
}
