package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

/**
 * The service's one foreground notification. The fields are read each time it is built, so a
 * change shows on the next show or update.
 */
public abstract class ForegroundNotifier {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "vpn";

    public static volatile String title = "VPN";
    public static volatile String description = "";
    public static volatile String statusText = "Connected";

    public static void show(Service service) {
        service.startForeground(NOTIFICATION_ID, build(service));
    }

    public static void update(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, build(context));
    }

    private static Notification build(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does nothing.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
        String text = description.isEmpty() ? statusText : description + " · " + statusText;
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
