/*
 * Runs the update and the main screen with the stub servers stopped: the update log must stop
 * after the failed connection, and the status must report no cloud connection. The stubs are
 * restarted in finally so later tests in the same JVM have servers again.
 */
package com.pridavex.pridavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BezSerwerowTest {

    @Before
    public void przygotuj() throws Exception {
        POMOC.przygotuj();
    }

    @Test
    public void aktualizacja_i_ekran_glowny_bez_serwerow() throws Exception {
        POMOC.zatrzymaj_zaslepki();
        try {
            assertEquals("Łączenie z serwerem aktualizacji...Błąd\n", AktualizacjaTest.aktualizuj());
            final MksVirActivity a = Robolectric.buildActivity(MksVirActivity.class).setup().get();
            // Waits up to 10 s because the status comes from the background loop, not from setup.
            assertTrue(POMOC.czekaj(() -> POMOC.tekst(a, R.id.textView_status).equals("Brak połączenia z chmurą"), 10000));
        } finally {
            POMOC.uruchom_zaslepki();
        }
    }
}
