/*
 * Foreground service that watches the public Download folder and scans each file once it is closed
 * after writing or moved in. On a detection it deletes the file, saves a report and opens the
 * pridavex_virus screen with the file and threat name. SCN and obserwator are kept in fields and
 * created only once, so repeated start commands do not add observers.
 */
package com.pridavex.pridavex;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

// monitor pobieranych plikow: skanuje kazdy plik zapisany lub przeniesiony do katalogu Download
public class SERVICE extends Service {

    /**
     * Kept for the life of the service; reused by every event.
     */
    SCANNER SCN = null;
    /**
     * Held in a field because a FileObserver that is garbage collected stops sending events.
     */
    FileObserver obserwator = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification id 2, so it sits beside FRGSRV's id 1.
        FRGSRV.pokaz_powiadomienie(this, 2, "Monitor pobieranych plików jest aktywny");
        // SCANNER (a w nim SETTINGS i SERIAL) tworzony w watku glownym
        if (SCN == null) SCN = new SCANNER(getApplicationContext());
        if (obserwator == null) {
            // FileObserver is not recursive; only files directly in Download are seen.
            final String katalog = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            Log.d("!! SERVICE", "monitor: " + katalog);
            obserwator = new FileObserver(katalog, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                @Override
                public void onEvent(int event, String path) {
                    // path is the name relative to the watched folder and null for events on the
                    // folder itself.
                    if (path == null || (event & (FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO)) == 0) return;
                    // onEvent runs on the observer's own thread, so the scan happens off the main
                    // thread.
                    skanuj_pobrany(new File(katalog, path).getAbsolutePath());
                }
            };
            obserwator.startWatching();
        }
        return START_STICKY;
    }

    // skanuj pobrany plik; zagrozenie: usun, zapisz raport 0202 i pokaz alarm
    void skanuj_pobrany(String plik) {
        try {
            // Settings are reloaded on each event, so a toggle changed on the settings screen
            // applies without restarting the service.
            SCN.STGS.load();
            if (!SCN.STGS.skanowanie_pobieranych) return;
            String wirus = SCN.scan(plik);
            Log.d("!! SERVICE", plik + " : " + wirus);
            // An empty name means the file is clean.
            if (wirus.isEmpty()) return;
            // The file is deleted before the report is saved; the delete result is not checked.
            new File(plik).delete();
            SCN.ST.save_report(plik, wirus);
            Intent intent = new Intent(getApplicationContext(), pridavex_virus.class);
            // NEW_TASK is required to start an activity from a service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("file", plik);
            intent.putExtra("virus", wirus);
            startActivity(intent);
        } catch (Exception e) {
            Log.d("!! SERVICE skanuj_pobrany", "" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Stops event delivery before the service goes away.
        if (obserwator != null) obserwator.stopWatching();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
