/*
 * Passes each status string and its code to VpnStatus, which posts the status event on the main
 * looper.
 */
package bridge;

import status.VpnStatus;

public final class StatusListener {
    public final int kind;

    public StatusListener(int kind) {
        this.kind = kind;
    }

    public final void update(String status, int code) {
        VpnStatus.update(code, status);
    }
}
