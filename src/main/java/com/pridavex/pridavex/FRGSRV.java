/*
 * Foreground service that exists only to keep a "pridavex" notification up. pokaz_powiadomienie is
 * shared with SERVICE, and the two use notification ids 1 and 2 so each shows its own entry. On
 * Android O and later the low-importance channel is created before the notification is built.
 */
package com.pridavex.pridavex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

// usluga pierwszego planu: powiadomienie, ze pridavex jest aktywny
public class FRGSRV extends Service {

    /**
     * The channel id must be the same in createNotificationChannel and in the builder, or the
     * notification has no channel on O and later.
     */
    static final String KANAL = "pridavex";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tekst = "pridavex";
        // intent is null when the system restarts a sticky service, so the default text stays.
        if (intent != null && intent.getStringExtra("inputExtra") != null) tekst = intent.getStringExtra("inputExtra");
        pokaz_powiadomienie(this, 1, tekst);
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    // powiadomienie uslugi pierwszego planu (takze dla monitora SERVICE)
    static void pokaz_powiadomienie(Service usluga, int id, String tekst) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) usluga.getSystemService(NOTIFICATION_SERVICE);
                // Creating a channel with an existing id does not duplicate it, so calling this on
                // every start is harmless.
                nm.createNotificationChannel(new NotificationChannel(KANAL, "pridavex", NotificationManager.IMPORTANCE_LOW));
            }
            Notification n = new NotificationCompat.Builder(usluga, KANAL)
                    .setContentTitle("pridavex")
                    .setContentText(tekst)
                    .setSmallIcon(R.drawable.v_green)
                    .build();
            // If building or startForeground throws, the error is only logged and the service
            // keeps running without a foreground notification.
            usluga.startForeground(id, n);
        } catch (Exception e) {
            Log.d("!! FRGSRV powiadomienie", "" + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
