/*
 * Tests the first-run licence flow: the splash screen opens pridavex_licencja until the licence is
 * accepted, which stores licencja_zaakceptowana2 = 1, and after that the splash starts nothing.
 * Rejecting the licence starts an ACTION_DELETE request for the app's own package.
 */
package com.pridavex.pridavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashLicencjaTest {

    @Before
    public void przygotuj() throws Exception {
        POMOC.przygotuj();
    }

    Intent po_splashu() {
        pridavex_splash s = Robolectric.buildActivity(pridavex_splash.class).setup().get();
        // Advances 3 s of main-looper time so the splash screen's delayed step runs and the
        // activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(s.isFinishing());
        return shadowOf(s).getNextStartedActivity();
    }

    @Test
    public void licencja_do_akceptacji_potem_juz_nie() {
        assertEquals(pridavex_licencja.class.getName(), po_splashu().getComponent().getClassName());

        pridavex_licencja l = Robolectric.buildActivity(pridavex_licencja.class).setup().get();
        assertTrue(POMOC.tekst(l, R.id.textView_licencja).contains("TRIAL"));
        l.click_A(null);
        assertTrue(l.isFinishing());
        assertEquals(1, POMOC.store().getValueInt("licencja_zaakceptowana2"));
        // After acceptance the splash screen finishes without starting another activity, so the
        // next started activity is null.
        assertNull(po_splashu());
    }

    @Test
    public void odrzucenie_licencji_odinstalowuje() {
        Robolectric.buildActivity(pridavex_licencja.class).setup().get().click_N(null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:com.pridavex.pridavex", i.getDataString());
    }
}
