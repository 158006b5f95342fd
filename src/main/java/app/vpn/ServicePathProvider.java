/*
 * Lazily supplies one of four service resources chosen by kind: 0 gives the private torvivia
 * SharedPreferences, 1 and 2 give the sing-box and xray folders under the files directory, and any
 * other value gives debug_log.txt under the libbox directory.
 */
package app.vpn;

import android.content.Context;

import com.torvivia.torvivia.TorviViaService;

import java.io.File;

public final class ServicePathProvider implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final TorviViaService service;

    public ServicePathProvider(TorviViaService torviViaService, int kind) {
        this.kind = kind;
        this.service = torviViaService;
    }

    @Override
    public final Object invoke() {
        TorviViaService torviViaService = this.service;
        switch (this.kind) {
            case 0:
                return torviViaService.getApplicationContext().getSharedPreferences("torvivia", Context.MODE_PRIVATE);
            case 1:
                File singBoxDir = new File(torviViaService.getFilesDir(), "sing-box");
                // The folder is created before it is returned, while the log file in the default
                // case is not created here.
                singBoxDir.mkdirs();
                return singBoxDir;
            case 2:
                File xrayDir = new File(torviViaService.getFilesDir(), "xray");
                xrayDir.mkdirs();
                return xrayDir;
            default:
                return new File(torviViaService.getLibboxDir(), "debug_log.txt");
        }
    }
}
