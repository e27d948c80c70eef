/*
 * Tests the settings screen: switch defaults and saving them, changing the licence number and the
 * server list through one input dialog, and the checks on licence numbers. It also checks that a
 * trial installed 40 days ago shows as expired on the main screen. Each change is checked again on
 * a newly built activity, which reads back what was saved.
 */
package com.pridavex.pridavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Switch;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UstawieniaTest {

    /**
     * A licence number the app accepts; the test builds a bad one by changing one group.
     */
    static final String TRIAL = "TRIAL-372C-C123-A201-8022-8B0C-4096-D30K-1G1H-1Z5";

    @Before
    public void przygotuj() throws Exception {
        POMOC.przygotuj();
    }

    static pridavex_ustawienia ekran() {
        return Robolectric.buildActivity(pridavex_ustawienia.class).setup().get();
    }

    static boolean wlaczony(pridavex_ustawienia a, int id) {
        return ((Switch) a.findViewById(id)).isChecked();
    }

    // wpisz tekst w okno numeru licencji / serwerow i nacisnij OK
    static Dialog wpisz(String tekst) {
        // Works on the newest dialog, so it must be called right after the click that opens one;
        // the licence and server dialogs use the same input and OK ids.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_nsd_serial)).setText(tekst);
        d.findViewById(R.id.dialog_nsd_ok).performClick();
        return d;
    }

    @Test
    public void ustawienia_licencja_i_serwery() {
        pridavex_ustawienia a = ekran();
        assertTrue(POMOC.tekst(a, R.id.textView_version).startsWith("Build: 1.0.1 ["));
        // The cloud and download switches are on by default; they are turned off and saved before
        // the dialogs are used.
        assertTrue(wlaczony(a, R.id.switch_cloud) && wlaczony(a, R.id.switch_download));
        ((Switch) a.findViewById(R.id.switch_cloud)).setChecked(false);
        ((Switch) a.findViewById(R.id.switch_download)).setChecked(false);
        a.click_zapisz_ustawienia(null);

        a.click_zmien_licencje(null);
        Dialog d = wpisz(TRIAL);
        assertEquals("Numer został zmieniony.", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
        // The settings screen shows only a shortened form of the number, ending in "...".
        assertEquals("TRIAL-372C-C12-...", POMOC.tekst(a, R.id.textView_ustawienia_numer_licencji));

        a.click_zmien_serwery(null);
        wpisz("adm1.example;adm2.example");
        assertEquals("adm1.example;adm2.example", POMOC.tekst(a, R.id.textView_ustawienia_serwery));

        // A new activity reads the saved settings: cloud and download stay off, the app and
        // permission switches keep their default on, and the servers persist.
        pridavex_ustawienia b = ekran();
        assertFalse(wlaczony(b, R.id.switch_cloud) || wlaczony(b, R.id.switch_download));
        assertTrue(wlaczony(b, R.id.switch_app) && wlaczony(b, R.id.switch_perm));
        assertEquals("adm1.example;adm2.example", POMOC.tekst(b, R.id.textView_ustawienia_serwery));
    }

    @Test
    public void sprawdzanie_licencji() throws Exception {
        pridavex_ustawienia a = ekran();
        // Both the changed key and a plain word are rejected with a toast, and the dialog stays
        // open; it is dismissed so that the next loop reads a new dialog.
        for (String zly : new String[]{TRIAL.replace("D30K", "D99K"), "tester"}) {
            a.click_zmien_licencje(null);
            Dialog d = wpisz(zly);
            assertEquals(zly, "Wpisany numer nie jest prawidłowy.", ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
            d.dismiss();
        }

        // licencja probna zainstalowana 40 dni temu
        String dawno = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
        // The day is 40 days back, and 40L keeps the sum in long, since 40*24*3600*1000 =
        // 3,456,000,000 is more than the int maximum of 2,147,483,647. The install date is stored
        // under the licence number without dashes followed by "install_date".
        POMOC.store().setValue(TRIAL.replace("-", "") + "install_date", dawno);
        MksVirActivity m = Robolectric.buildActivity(MksVirActivity.class).setup().get();
        // With that install date the main screen shows the subscription as expired in both the
        // status and the subscription labels.
        assertEquals("Abonament wygasł", POMOC.tekst(m, R.id.textView_status));
        assertEquals("Abonament: Abonament wygasł", POMOC.tekst(m, R.id.textView_abonament));
    }
}
