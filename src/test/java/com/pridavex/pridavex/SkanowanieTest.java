/*
 * Robolectric tests of the scanning screen pridavex_skanowanie and of SCANNER. Each test puts
 * files on emulated external storage or registers packages with the shadow package manager, drives
 * the activity, and reads the results back from the list rows and from STORE. Scans run on real
 * threads, so every check polls through POMOC.czekaj instead of asserting at once. POMOC.przygotuj
 * runs before each test, so a scan or update left over from an earlier test cannot write into this
 * test's storage.
 */
package com.pridavex.pridavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkanowanieTest {

    /**
     * The standard antivirus test string, with its backslash escaped for Java; the assertions
     * expect the scanner to report files holding it as EICAR.TestFile.
     */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    @Before
    public void przygotuj() throws Exception {
        POMOC.przygotuj();
    }

    /**
     * Registers a package that has only a name and a list of requested permissions, which is all
     * the app checks in these tests look at; with no permissions given, requestedPermissions is an
     * empty array.
     */
    static void zainstaluj(String pakiet, String... uprawnienia) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pakiet;
        pi.requestedPermissions = uprawnienia;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    static File plik(String nazwa, byte[] tresc) {
        File f = new File(Environment.getExternalStorageDirectory(), nazwa);
        ATOOLS.saveBinary(f.getAbsolutePath(), tresc);
        return f;
    }

    // czekaj na koniec skanowania z zagrozeniami i zwroc wiersze listy: plik|zagrozenie
    static List<String> po_skanowaniu(final pridavex_skanowanie a, final SCANNER poprzedni) throws Exception {
        // Waits until a scanner other than the one passed in exists, scanning has stopped and the
        // status reads "Wykryto zagrożenia"; a scan that finds nothing never reaches this state,
        // so it fails after 30 s.
        assertTrue(POMOC.czekaj(() -> a.scanner != poprzedni && !ATOOLS.IS_SCANNING
                && POMOC.tekst(a, R.id.textView_skanowanie_plik).equals("Wykryto zagrożenia"), 30000));
        ListView lista = a.findViewById(R.id.list_skanowanie);
        List<String> wiersze = new ArrayList<String>();
        // Walks every adapter position from 0 to getCount()-1, not only the visible children, so
        // rows scrolled off screen are collected too.
        for (int i = 0; i < lista.getCount(); i++) {
            View w = a.getViewByPosition(i, lista);
            // Each row becomes "path|threat", for example "(app)com.example.smsy|Aplikacja moze
            // wysylac SMS-y".
            wiersze.add(((TextView) w.findViewById(R.id.textView_lista_infekcji_filename_full)).getText() + "|"
                    + ((TextView) w.findViewById(R.id.textView_lista_infekcji_wirus)).getText());
        }
        return wiersze;
    }

    @Test
    public void skanowanie_ignoruj_wylecz_zakoncz() throws Exception {
        List<File> eicary = new ArrayList<File>();
        // Six infected files make the list longer than the screen, which the cleaning step below
        // needs.
        for (int i = 0; i < 6; i++) eicary.add(plik("Download/eicar" + i + ".com", EICAR.getBytes()));
        File czysty = plik("Documents/notatka.txt", "lista zakupow".getBytes());
        // One adware-named app, one that can send SMS, and one that only asks for INTERNET; only
        // the first two should be reported.
        zainstaluj("com.adware.fakecleaner");
        zainstaluj("com.example.smsy", "android.permission.SEND_SMS");
        zainstaluj("com.example.czysta", "android.permission.INTERNET");

        // bez uprawnienia do pamieci skanowanie czeka na odpowiedz uzytkownika
        final pridavex_skanowanie a = Robolectric.buildActivity(pridavex_skanowanie.class).setup().get();
        // Without storage permission the scan waits for the user, so the file index stays below 0
        // and czekaj returns false after 1 s.
        assertFalse(POMOC.czekaj(() -> a.scanner.i_FILE >= 0, 1000));
        zezwol();
        // The permission is granted in the shadow first, then the result callback is called
        // directly to act as the user's answer.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        List<String> w = po_skanowaniu(a, null);
        // Expects 8 rows, the 6 EICAR files plus 2 apps; notatka.txt and com.example.czysta are
        // not reported. The row dump is the failure message.
        assertEquals(w.toString(), 8, w.size());
        for (File f : eicary) assertTrue(w.contains(f.getAbsolutePath() + "|EICAR.TestFile"));
        assertTrue(w.contains("(app)com.adware.fakecleaner|Potencjalnie niechciana aplikacja"));
        assertTrue(w.contains("(app)com.example.smsy|Aplikacja moze wysylac SMS-y"));

        // ignoruj aplikacje: wykluczenie zapisane, ponowne skanowanie juz jej nie pokazuje
        ListView lista = a.findViewById(R.id.list_skanowanie);
        // Ignoring the adware row stores an exclusion keyed by name and threat, and the next scan
        // has 7 rows.
        a.getViewByPosition(w.indexOf("(app)com.adware.fakecleaner|Potencjalnie niechciana aplikacja"), lista)
                .findViewById(R.id.button_ignoruj).performClick();
        assertTrue(POMOC.store().isExcluded("(app)com.adware.fakecleaner", "Potencjalnie niechciana aplikacja"));
        w = po_skanowaniu(a, null);
        assertEquals(7, w.size());
        assertFalse(w.contains("(app)com.adware.fakecleaner|Potencjalnie niechciana aplikacja"));

        // wylecz: zaznaczone pliki usuniete, takze z wierszy poza ekranem, aplikacja do odinstalowania przez system;
        // wiersz odznaczony, a potem przewiniety poza ekran, zostaje
        assertTrue(lista.getChildCount() < lista.getCount());
        // The first row is unchecked and then scrolled out of view, to show that the check state
        // of off-screen rows still counts when cleaning.
        String odznaczony = w.get(0).split("\\|")[0];
        ((CheckBox) a.getViewByPosition(0, lista).findViewById(R.id.checkBox_clean)).setChecked(false);
        lista.setSelection(lista.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lista.getFirstVisiblePosition() > 0);
        // The current scanner is kept so that po_skanowaniu waits for the new scan started by
        // cleaning, not the finished one.
        SCANNER przed = a.scanner;
        a.findViewById(R.id.button_wylecz).performClick();
        w = po_skanowaniu(a, przed);
        // Each EICAR file must still exist only if it is the unchecked one.
        for (File f : eicary) assertEquals(f.getName(), f.getAbsolutePath().equals(odznaczony), f.exists());
        assertTrue(czysty.exists());
        // The SMS app is not removed here; an activity is started with data
        // package:com.example.smsy for the system to handle.
        assertEquals("package:com.example.smsy",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(2, w.size());

        // zakoncz: raport 0302 i lista infekcji
        a.click_zakoncz_skanowanie(null);
        // Finishing writes a log ending in -0302.json and saves the infection list, then closes
        // the screen.
        assertTrue(POMOC.store().list_logs().contains("-0302.json"));
        assertTrue(POMOC.store().load_infections_list().contains("com.example.smsy"));
        assertTrue(a.isFinishing());
    }

    static void zezwol() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void zakoncz_przerywa_skanowanie() throws Exception {
        // Three hundred files make the scan long enough to stop it partway.
        for (int i = 0; i < 300; i++) plik("Documents/plik" + i + ".txt", ("tresc " + i).getBytes());
        zezwol();
        final pridavex_skanowanie a = Robolectric.buildActivity(pridavex_skanowanie.class).setup().get();
        assertTrue(POMOC.czekaj(() -> a.scanner.i_FILE > 0, 5000));
        a.click_zakoncz_skanowanie(null);
        assertTrue(POMOC.czekaj(() -> !ATOOLS.IS_SCANNING, 10000));
        // A file index below FILES.length shows that the scan stopped before it had scanned every
        // file.
        assertTrue(a.scanner.i_FILE < a.FILES.length);
    }

    @Test
    public void wykluczenia_excl_z_listy_aplikacji() {
        // Both packages ask for SEND_SMS, but scan returns "" for com.android.mms and a threat
        // name only for com.example.smsy, so the empty string means nothing was found.
        zainstaluj("com.android.mms", "android.permission.SEND_SMS");
        zainstaluj("com.example.smsy", "android.permission.SEND_SMS");
        SCANNER s = new SCANNER(RuntimeEnvironment.getApplication());
        assertEquals("", s.scan("(app)com.android.mms"));
        assertEquals("Aplikacja moze wysylac SMS-y", s.scan("(app)com.example.smsy"));
    }
}
