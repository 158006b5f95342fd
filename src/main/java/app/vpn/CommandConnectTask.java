/*
 * Carries one of several deferred actions, chosen by kind, for running on worker threads or
 * posting to handlers. For a CommandClient, kinds 0 (status) and 1 (group) call connect on the
 * running thread and then post a new task of kind 2 or 3 to the manager's main handler, passing
 * along the generation captured at creation. Kinds 2 and 3 install the client on the manager only
 * if that generation is still current, no start or stop result is pending and the service is
 * active. Otherwise the client goes to the manager's executor inside a BackgroundTask. Any other
 * kind, such as the 4 set by the third constructor, forwards a position and value to a target.
 */
package app.vpn;

import android.os.Handler;
import android.util.Log;

import com.torvivia.torvivia.TorviViaService;

import io.nekohasekai.libbox.CommandClient;

import O.a_2;
import tasks.BackgroundTask;

public final class CommandConnectTask implements Runnable {
    /**
     * Branch selector for run: 0 and 1 connect a client, 2 and 3 install a connected one, and
     * every other value takes the default branch.
     */
    public final int kind;
    public final int id;
    public final Object client;
    public final Object manager;

    /**
     * Stores the same fields as the next constructor, which only takes its arguments in a
     * different order.
     */
    public CommandConnectTask(TorviViaManager torviViaManager, int generation, CommandClient commandClient, int kind) {
        this.kind = kind;
        this.manager = torviViaManager;
        this.id = generation;
        this.client = commandClient;
    }

    public CommandConnectTask(CommandClient commandClient, TorviViaManager torviViaManager, int generation, int kind) {
        this.kind = kind;
        this.client = commandClient;
        this.manager = torviViaManager;
        this.id = generation;
    }

    /**
     * Fixes kind at 4, which reaches the default branch; here client holds the target and manager
     * holds the value, so both fields are typed Object.
     */
    public CommandConnectTask(a_2 target, int position, Object value) {
        this.kind = 4;
        this.client = target;
        this.id = position;
        this.manager = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3: {
                TorviViaManager torviViaManager = (TorviViaManager)this.manager;
                int generation = this.id;
                CommandClient commandClient = (CommandClient)this.client;
                // A connect that finishes after a restart carries an old generation, e.g. captured
                // as 5 while the manager is now at 6, so the client is not installed.
                if (generation == torviViaManager.generation && torviViaManager.pendingStartResult == null && torviViaManager.pendingStopResult == null && TorviViaService.active) {
                    torviViaManager.secondaryClient = commandClient;
                    Log.i("TorviViaManager", "CommandClient (group) connected");
                    return;
                }
                Log.d("TorviViaManager", "[CMD] dropping stale CommandClient (group)");
                // A client that is not installed is handed to the manager's executor as
                // BackgroundTask kind 7 instead of being kept.
                torviViaManager.executor.execute(new BackgroundTask(7, commandClient));
                return;
            }
            case 2: {
                TorviViaManager torviViaManager = (TorviViaManager)this.manager;
                int generation = this.id;
                CommandClient commandClient = (CommandClient)this.client;
                if (generation == torviViaManager.generation && torviViaManager.pendingStartResult == null && torviViaManager.pendingStopResult == null && TorviViaService.active) {
                    // The status client goes into commandClient, while the group client in the
                    // branch above goes into secondaryClient.
                    torviViaManager.commandClient = commandClient;
                    Log.i("TorviViaManager", "CommandClient (status) connected");
                    return;
                }
                Log.d("TorviViaManager", "[CMD] dropping stale CommandClient (status)");
                torviViaManager.executor.execute(new BackgroundTask(7, commandClient));
                return;
            }
            case 1: {
                CommandClient commandClient = (CommandClient)this.client;
                TorviViaManager torviViaManager = (TorviViaManager)this.manager;
                int generation = this.id;
                try {
                    // connect runs on this thread, and the post moves the field update for kind 3
                    // onto the main handler's thread.
                    commandClient.connect();
                    torviViaManager.mainHandler.post(new CommandConnectTask(torviViaManager, generation, commandClient, 3));
                }
                catch (Exception exception) {
                    // A group connect failure is only logged, with nothing scheduled afterwards.
                    Log.e("TorviViaManager", "CommandClient (group) connect error: " + exception.getMessage());
                }
                return;
            }
            case 0: {
                CommandClient commandClient = (CommandClient)this.client;
                TorviViaManager torviViaManager = (TorviViaManager)this.manager;
                Handler handler = torviViaManager.mainHandler;
                int generation = this.id;
                try {
                    Log.d("TorviViaManager", "[CMD] connecting CommandClient (status)");
                    commandClient.connect();
                    handler.post(new CommandConnectTask(torviViaManager, generation, commandClient, 2));
                }
                catch (Exception exception) {
                    Log.e("TorviViaManager", "CommandClient (status) connect error: " + exception.getMessage());
                    // A status connect failure posts TimeoutTask kind 3, which calls
                    // scheduleDeferredCheck with "connect error".
                    handler.post(new TimeoutTask(torviViaManager, 3));
                }
                return;
            }
            default: {
                a_2 target = (a_2)this.client;
                int position = this.id;
                Object value = this.manager;
                target.b.q(position, value);
                return;
            }
        }
    }
}
