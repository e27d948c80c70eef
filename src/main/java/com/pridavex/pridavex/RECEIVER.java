/*
 * Starts SERVICE whenever a broadcast this receiver is registered for arrives.
 */
package com.pridavex.pridavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class RECEIVER extends BroadcastReceiver {
    public void onReceive_old(Context context, Intent intent) {
        Log.d("!! RECEIVER", "onReceive");
        Intent intentBackground = new Intent(context, SERVICE.class);
        context.startService(intentBackground);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("!! RECEIVER", "onReceive");
        Intent intentBackground = new Intent(context, SERVICE.class);

        // Background service starts are restricted on API 26+, so a foreground start is used there
        // and a plain start on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intentBackground);
        } else {
            context.startService(intentBackground);
        }

    }
}
