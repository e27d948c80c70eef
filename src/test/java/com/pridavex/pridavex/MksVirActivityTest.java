/*
 * Robolectric tests of the main screen: first-run texts, the base version coming from the startup
 * update, the status after saved infections, the status loop ending when the screen is destroyed,
 * and the hourly job being scheduled.
 */
package com.pridavex.pridavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MksVirActivityTest {

    @Before
    public void przygotuj() throws Exception {
        POMOC.przygotuj();
    }

    @Test
    public void swieza_instalacja_potem_zapisane_infekcje() throws Exception {
        ActivityController<MksVirActivity> c = Robolectric.buildActivity(MksVirActivity.class).setup();
        final MksVirActivity a = c.get();
        // Values right after setup, before any update or scan.
        assertEquals("Nie wykryto problemów", POMOC.tekst(a, R.id.textView_status));
        assertEquals("Abonament: 30 dni", POMOC.tekst(a, R.id.textView_abonament));
        assertEquals("Skanowanie: brak", POMOC.tekst(a, R.id.textView_skanowanie));
        // automatyczna aktualizacja przy starcie: wersja bazy z serwera aktualizacji
        assertTrue(POMOC.czekaj(() -> POMOC.tekst(a, R.id.textView_baza).matches("Wersja bazy: \\d{4}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}"), 15000));

        // Saved infections only show after pause and resume refresh the status.
        POMOC.store().save_infections_list(new JSONArray("[{\"virus\": \"EICAR.TestFile\", \"file\": \"/sdcard/eicar.com\"}]"));
        c.pause().resume();
        assertEquals("Wykryto zagrożenia", POMOC.tekst(a, R.id.textView_status));

        // zamkniety ekran konczy petle statusu
        c.pause().stop().destroy();
        // zadanie_statusu must reach FINISHED within 5 s after destroy.
        assertTrue(POMOC.czekaj(() -> a.zadanie_statusu.getStatus() == AsyncTask.Status.FINISHED, 5000));
    }

    @Test
    public void zadanie_co_godzine_zaplanowane() {
        Robolectric.buildActivity(MksVirActivity.class).setup();
        JobScheduler js = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The first pending job is taken, so the test expects the screen's setup to leave this one
        // first.
        JobInfo job = js.getAllPendingJobs().get(0);
        assertEquals(JOBSCHEDULER.class.getName(), job.getService().getClassName());
        // Periodic and persisted, so it survives reboots; the interval is one hour in
        // milliseconds.
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(60 * 60 * 1000L, job.getIntervalMillis());
    }
}
