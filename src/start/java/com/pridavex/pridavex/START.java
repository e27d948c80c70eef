/*
 * Launch harness run through the test runner, not a test: it starts the stub servers, runs
 * MksVirActivity, waits for the first status refresh and prints the main screen texts. It then
 * draws the decor view into a bitmap and writes it as a PNG. NATIVE graphics mode lets draw
 * produce real pixels.
 */
package com.pridavex.pridavex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// START aplikacji (nie test): MksVirActivity w Robolectric, jej gospodarzu, z zaslepkami serwerow.
// Wypisuje teksty ekranu glownego i zapisuje jego obraz w target/ekran_glowny.png.
// Uruchamianie: mvn -q -Pstart test
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class START {

    @Test
    public void start() throws Exception {
        POMOC.uruchom_zaslepki();
        // setup runs create, start and resume, so the status loop is already running.
        final MksVirActivity a = Robolectric.buildActivity(MksVirActivity.class).setup().get();
        final TextView baza = a.findViewById(R.id.textView_baza);
        // pierwsze odswiezenie stanu przychodzi z petli status_task (ping chmury, potem 3 s)
        POMOC.czekaj(() -> !ATOOLS.IS_UPDATING && baza.getText().toString().matches("Wersja bazy: \\d.*"), 20000);
        // A condition that is never true turns czekaj into a fixed 3.5 s pause, enough for one
        // more 3 s refresh cycle.
        POMOC.czekaj(() -> false, 3500);

        System.out.println("==== pridavex: ekran glowny ====");
        // Texts are printed in this fixed order, status lines first and button labels after.
        for (int id : new int[]{R.id.textView_status, R.id.textView_baza, R.id.textView_skanowanie, R.id.textView_abonament,
                R.id.textView_b_skanowanie, R.id.textView_b_aktualizacja, R.id.textView_b_ustawienia, R.id.textView_b_raporty}) {
            System.out.println(((TextView) a.findViewById(id)).getText());
        }

        View ekran = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(ekran.getWidth(), ekran.getHeight(), Bitmap.Config.ARGB_8888);
        ekran.draw(new Canvas(b));
        // The base folder comes from the pridavex.katalog property, else the working folder;
        // target must already exist or FileOutputStream throws.
        File png = new File(System.getProperty("pridavex.katalog", "."), "target/ekran_glowny.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("obraz ekranu: " + png.getAbsolutePath());
    }
}
