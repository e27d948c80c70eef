package com.pridavex.pridavex;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChmuraTest {

    // SHA-1 tej tresci jest na liscie zaslepki chmury (stubs/chmura/zagrozenia.txt)
    static final byte[] ZIP_Z_LISTY = "PK\u0003\u0004pridavex chmura test".getBytes();

    @Before
    public void przygotuj() throws Exception {
        POMOC.przygotuj();
    }

    // nazwa ze spacja i polskimi literami: adres zapytania kodowany procentowo, jak na Androidzie
    static String skanuj(byte[] tresc) {
        File f = SkanowanieTest.plik("Download/zażółć plik.bin", tresc);
        return new SCANNER(RuntimeEnvironment.getApplication()).scan(f.getAbsolutePath());
    }

    @Test
    public void plik_zip_z_listy_chmury() {
        assertEquals("Android.Dropper.ChmuraTest", skanuj(ZIP_Z_LISTY));
    }

    @Test
    public void nieznany_plik_wysylany_i_oceniany() {
        assertEquals("Android.Trojan.PridavexTest", skanuj("MZ\u0090\u0000..PridavexTestTrojan..".getBytes()));
        assertEquals("", skanuj("PK\u0003\u0004zwykle archiwum".getBytes()));
        // plik innego rodzaju nie idzie do chmury, choc ma sygnature
        assertEquals("", skanuj("tekst PridavexTestTrojan".getBytes()));
    }

    @Test
    public void wylaczona_chmura() {
        SETTINGS s = new SETTINGS(RuntimeEnvironment.getApplication());
        s.skanowanie_w_chmurze = false;
        s.save();
        assertEquals("", skanuj(ZIP_Z_LISTY));
    }
}
