// ZASLEPKA (stand-in) serwera aktualizacji https://upd01.updates.example (UPDATER, pridavex_aktualizacja).
// Pakuje przy kazdym zapytaniu pliki z stubs/aktualizacja/:
//   rep.mks.17                          gzip JSON-a w UTF-16LE: {"version": "yyyyMMddHHmm", "files": [...]},
//                                       wersja to czas najnowszego pliku danych
//   bin__1__android__2__dat.96.mks.17   gzip zaszyfrowanego android.txt
//   bin__1__andapk01__2__dat.96.mks.17  gzip zaszyfrowanego andapk01.txt (lista niechcianych aplikacji)
// Szyfr jak w ATOOLS.decrypt_buffer: XOR powtarzanym kluczem.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SERWER_AKTUALIZACJI implements HttpHandler {

    static final byte[] KLUCZ_BAZY = "pridavex-baza".getBytes(StandardCharsets.US_ASCII);
    static final String[][] BAZY = {
            {"bin__1__android__2__dat.96.mks.17", "android.txt"},
            {"bin__1__andapk01__2__dat.96.mks.17", "andapk01.txt"}};

    final File dane;

    SERWER_AKTUALIZACJI(File dane) {
        this.dane = dane;
    }

    public void handle(HttpExchange ex) {
        try {
            String nazwa = ex.getRequestURI().getPath().substring(1);
            System.out.println("aktualizacja: " + nazwa);
            if (nazwa.equals("rep.mks.17")) {
                SERWERY.odpowiedz(ex, 200, SERWERY.gzip(repozytorium().getBytes(StandardCharsets.UTF_16LE)));
                return;
            }
            for (String[] b : BAZY) {
                if (b[0].equals(nazwa)) {
                    SERWERY.odpowiedz(ex, 200, SERWERY.gzip(baza(b[1])));
                    return;
                }
            }
            SERWERY.odpowiedz(ex, 404, new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    byte[] baza(String plik) throws Exception {
        byte[] bb = Files.readAllBytes(new File(dane, plik).toPath());
        for (int i = 0; i < bb.length; i++) bb[i] ^= KLUCZ_BAZY[i % KLUCZ_BAZY.length];
        return bb;
    }

    String repozytorium() throws Exception {
        long najnowszy = 0;
        StringBuilder pliki = new StringBuilder();
        for (String[] b : BAZY) {
            File f = new File(dane, b[1]);
            najnowszy = Math.max(najnowszy, f.lastModified());
            byte[] spakowany = SERWERY.gzip(baza(b[1]));
            if (pliki.length() > 0) pliki.append(", ");
            pliki.append("{\"name\": \"").append(b[0]).append("\", \"size\": ").append(spakowany.length)
                    .append(", \"sha1\": \"").append(SERWERY.sha1(spakowany)).append("\"}");
        }
        String wersja = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(najnowszy));
        return "{\"version\": \"" + wersja + "\", \"files\": [" + pliki + "]}";
    }
}
