// Compile-only stand-in for a merged library class no job reaches.
package background;

import androidx.work.impl.WorkDatabase;

import config.WorkConfig;

import java.util.List;

public class WorkCleaner {
    public static void schedule(WorkConfig configuration, WorkDatabase workDatabase, List<Scheduler> schedulers) {
    }
}
