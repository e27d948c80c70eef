/*
 * Robolectric tests of the base update run by pridavex_aktualizacja against the stub servers. They
 * check the exact log text, the saved base and report, the unwanted-app list taking effect, the
 * install intent for a newer APK and the handling of a base that cannot be saved.
 */
package com.pridavex.pridavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AktualizacjaTest {

    Context ctx;

    @Before
    public void przygotuj() throws Exception {
        POMOC.przygotuj();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Shared with BezSerwerowTest: it waits up to 30 s for either a failure in the log or a saved
     * -0101.json update report, then for IS_UPDATING to clear, so the returned log is final.
     */
    static String aktualizuj() throws Exception {
        final pridavex_aktualizacja a = Robolectric.buildActivity(pridavex_aktualizacja.class).setup().get();
        POMOC.czekaj(() -> POMOC.tekst(a, R.id.textView_update_log).contains("...Błąd")
                || POMOC.store().list_logs().contains("-0101.json"), 30000);
        POMOC.czekaj(() -> !ATOOLS.IS_UPDATING, 5000);
        return POMOC.tekst(a, R.id.textView_update_log);
    }

    @Test
    public void aktualizacja_baz() throws Exception {
        // Before the update the default list does not flag this package; the later assert shows
        // the server list replacing it.
        assertEquals("", new SCANNER(ctx).scanAndApk("(app)com.rogue.dialer"));

        String log = aktualizuj();
        String wersja = POMOC.store().base_version();
        // A base version of exactly 12 digits.
        assertTrue(wersja, wersja.matches("\\d{12}"));
        // The whole log is matched, so any extra or reordered line fails the test.
        assertTrue(log, log.matches("Łączenie z serwerem aktualizacji\\.\\.\\.OK\nRepozytorium: \\d+\nWersja: " + wersja
                + "\nBaza 1\\.\\.\\.OK\nBaza 2\\.\\.\\.OK\nAktualizacja zakończona\\.\n"));
        assertTrue(new File(ATOOLS.getUpdatedBasePath(ctx, "android.dat", true)).length() > 0);
        assertTrue(POMOC.store().list_logs().contains("-0101.json"));
        // lista niechcianych aplikacji z serwera zastapila domyslna
        assertEquals("Potencjalnie niechciana aplikacja", new SCANNER(ctx).scanAndApk("(app)com.rogue.dialer"));
        // ta sama wersja APK: bez instalacji
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void nowsza_wersja_apk_instalowana() throws Exception {
        // Writing a higher version into the stub's download folder makes the server offer a newer
        // APK; the finally block deletes it so other tests see the same version again.
        File wersja = new File(System.getProperty("pridavex.katalog"), "target/stubs/pobieranie/apk_version.txt");
        ATOOLS.saveStringToFile(wersja.getAbsolutePath(), "9.9.9");
        try {
            aktualizuj();
        } finally {
            wersja.delete();
        }
        // APK w katalogu aplikacji, nie we wspolnej pamieci, gdzie inna aplikacja moglaby go podmienic
        assertTrue(new File(ctx.getFilesDir(), "pridavex.apk").length() > 0);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/pridavex.apk").exists());
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Content Uri from the FileProvider, as installApk builds it on Android N and later.
        assertEquals("content://com.pridavex.pridavex.fileprovider/download/pridavex.apk", i.getDataString());
    }

    @Test
    public void nieudany_zapis_bazy_to_blad() throws Exception {
        // pobrana baza nie daje sie zapisac (na jej miejscu katalog)
        new File(ATOOLS.getUpdatedBasePath(ctx, "android.dat_packed", false)).mkdirs();
        // Checked once through UPDATER directly, then through the screen, whose log ends at the
        // failed first base.
        assertFalse(new UPDATER(ctx).update());
        assertTrue(aktualizuj().endsWith("\nBaza 1...Błąd\n"));
        // bez nowej wersji bazy i bez raportu aktualizacji
        assertEquals("brak", POMOC.store().base_version());
        assertEquals("", POMOC.store().list_logs());
    }
}
