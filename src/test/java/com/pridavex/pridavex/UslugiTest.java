/*
 * Tests the background parts of the app: the foreground notification of FRGSRV, the download
 * monitor in SERVICE, the JOBSCHEDULER update-and-scan job and start on boot. Events from the file
 * observer are called directly rather than waiting for real filesystem events. Results are checked
 * through started activities and services, notifications and the logs in STORE.
 */
package com.pridavex.pridavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UslugiTest {

    Application app;

    @Before
    public void przygotuj() throws Exception {
        POMOC.przygotuj();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes intents off the started-service queue until one targets the given class, so intents
     * for other services are used up along the way; gives null when none matches.
     */
    Intent uruchomiona_usluga(Class<?> klasa) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(klasa.getName())) return i;
        }
        return null;
    }

    static File pobrany(String nazwa, String tresc) {
        // Writes into the public Downloads folder, the folder the tests feed to SERVICE's file
        // observer by name.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), nazwa);
        ATOOLS.saveStringToFile(f.getAbsolutePath(), tresc);
        return f;
    }

    @Test
    public void frgsrv_powiadomienie() {
        // Setting up the main activity starts FRGSRV; its queued intent is then used to build the
        // service.
        Robolectric.buildActivity(MksVirActivity.class).setup();
        FRGSRV s = Robolectric.buildService(FRGSRV.class, uruchomiona_usluga(FRGSRV.class)).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("pridavex jest aktywny (F)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void monitor_pobieranych_plikow() {
        SERVICE s = Robolectric.buildService(SERVICE.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        File zly = pobrany("faktura.com", SkanowanieTest.EICAR);
        File dobry = pobrany("zdjecie.jpg", "zwykly plik");
        // A clean file after CLOSE_WRITE stays where it is and opens no activity.
        s.obserwator.onEvent(FileObserver.CLOSE_WRITE, "zdjecie.jpg");
        assertTrue(dobry.exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The EICAR file after MOVED_TO is deleted, a log ending in -0202.json is written, and
        // pridavex_virus opens with the threat name and path.
        s.obserwator.onEvent(FileObserver.MOVED_TO, "faktura.com");
        assertFalse(zly.exists());
        assertTrue(POMOC.store().list_logs().contains("-0202.json"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(pridavex_virus.class.getName(), i.getComponent().getClassName());
        pridavex_virus v = Robolectric.buildActivity(pridavex_virus.class, i).setup().get();
        assertEquals("EICAR.TestFile", POMOC.tekst(v, R.id.virus_name));
        assertEquals(zly.getAbsolutePath(), POMOC.tekst(v, R.id.virus_file));
    }

    @Test
    public void monitor_wylaczony_w_ustawieniach() {
        SERVICE s = Robolectric.buildService(SERVICE.class).create().startCommand(0, 1).get();
        SETTINGS ust = new SETTINGS(app);
        ust.skanowanie_pobieranych = false;
        // The setting is saved so the service reads it when the event comes; the infected file is
        // then kept and list_logs gives an empty string.
        ust.save();
        File zly = pobrany("faktura.com", SkanowanieTest.EICAR);
        s.obserwator.onEvent(FileObserver.CLOSE_WRITE, "faktura.com");
        assertTrue(zly.exists());
        assertEquals("", POMOC.store().list_logs());
    }

    @Test
    public void jobscheduler_aktualizuje_i_skanuje() throws Exception {
        final JOBSCHEDULER j = Robolectric.buildService(JOBSCHEDULER.class).create().get();
        // onStartJob returning true means the work goes on in the background, so the test polls
        // until the job reports that it has finished.
        assertTrue(j.onStartJob(null));
        assertTrue(POMOC.czekaj(() -> shadowOf(j).getIsJobFinished(), 30000));
        // After the update the database version is 12 digits, in the yyyyMMddHHmm form.
        assertTrue(POMOC.store().base_version().matches("\\d{12}"));
        String logi = POMOC.store().list_logs();
        assertTrue(logi, logi.contains("-0101.json") && logi.contains("-0301.json"));
    }

    @Test
    public void receiver_po_starcie_systemu() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only delivered once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(uruchomiona_usluga(SERVICE.class));
    }
}
