/*
 * Robolectric tests of the ignored-objects list and the reports list. They check row order, that a
 * click on the "don't ignore" button removes both the row and the exclusion, and that exclusions
 * only match the whole name and threat pair.
 */
package com.pridavex.pridavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IgnorowaneRaportyTest {

    @Before
    public void przygotuj() throws Exception {
        POMOC.przygotuj();
    }

    // wiersze listy jako "tekst1|tekst2"
    static List<String> wiersze(final ListView lista, int id1, int id2) throws Exception {
        // Waits until the list has a view for each adapter item, so every row is read from child
        // views.
        POMOC.czekaj(() -> lista.getChildCount() == lista.getCount(), 2000);
        List<String> w = new ArrayList<String>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View v = lista.getChildAt(i);
            // Each row is read as the two texts joined with "|", so the whole list compares as one
            // string.
            w.add(((TextView) v.findViewById(id1)).getText() + "|" + ((TextView) v.findViewById(id2)).getText());
        }
        return w;
    }

    @Test
    public void obiekty_ignorowane() throws Exception {
        STORE st = POMOC.store();
        // Added in this order, but the expected list has the later one first.
        st.addExclusion("(app)com.adware.fakecleaner", "Potencjalnie niechciana aplikacja", true);
        st.addExclusion("(app)com.example.smsy", "Aplikacja moze wysylac SMS-y", true);

        pridavex_ignorowane a = Robolectric.buildActivity(pridavex_ignorowane.class).setup().get();
        ListView lista = a.findViewById(R.id.list_ignorowane);
        List<String> w = wiersze(lista, R.id.textView_ignor_file, R.id.textView_ignor_virus);
        assertEquals("[(app)com.example.smsy|Aplikacja moze wysylac SMS-y, "
                + "(app)com.adware.fakecleaner|Potencjalnie niechciana aplikacja]", w.toString());

        // Clicking the first row's button drops it from the screen and from the store.
        lista.getChildAt(0).findViewById(R.id.button_nie_ignoruj).performClick();
        assertEquals("[(app)com.adware.fakecleaner|Potencjalnie niechciana aplikacja]",
                wiersze(lista, R.id.textView_ignor_file, R.id.textView_ignor_virus).toString());
        assertFalse(st.isExcluded("(app)com.example.smsy", "Aplikacja moze wysylac SMS-y"));
        assertTrue(st.isExcluded("(app)com.adware.fakecleaner", "Potencjalnie niechciana aplikacja"));
        // wykluczony jest tylko caly wiersz: koncowka nazwy ani poczatek zagrozenia nie wystarcza
        assertFalse(st.isExcluded("fakecleaner", "Potencjalnie niechciana"));
    }

    @Test
    public void raporty_od_najnowszego() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Four reports in order: update, clean scan, scan with an infection, then a monitor
        // report.
        new UPDATER(ctx).save_report();
        SCANNER s = new SCANNER(ctx);
        s.save_report();
        s.add_infekcja("/sdcard/eicar.com", "EICAR.TestFile", "Brak akcji");
        s.save_report();
        POMOC.store().save_report("/sdcard/Download/eicar.com", "EICAR.TestFile");

        pridavex_raporty a = Robolectric.buildActivity(pridavex_raporty.class).setup().get();
        List<String> w = wiersze((ListView) a.findViewById(R.id.list_raporty), R.id.textView_report_info, R.id.textView_report_date);
        // The list shows them newest first, hence the labels in reverse order.
        assertEquals(4, w.size());
        String[] etykiety = {"Monitor - infekcja", "Skanowanie - infekcje", "Skanowanie - OK", "Aktualizacja"};
        for (int i = 0; i < 4; i++) {
            // Each date uses the yyyy.MM.dd HH:mm:ss layout.
            assertTrue(w.get(i), w.get(i).matches(etykiety[i] + "\\|\\d{4}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        }
    }
}
