// ZASLEPKA (stand-in) serwera skanowania w chmurze https://scan.example (ATOOLS.getScanServer()).
//   /ping                      odpowiada "pong" (tresc zapytania, np. zgloszenie SCANNER.scanPerm, trafia do logu)
//   /check?sha1=&fnm=&guid=    "v:<nazwa>" gdy SHA-1 jest na liscie zagrozen, inaczej "send"
//   /scan?sha1=&fnm=&guid=     tresc to gzip pliku: rozpakowany, sprawdzony SHA-1, potem "v:<nazwa>" gdy plik
//                              pasuje do listy (SHA-1 albo sygnatura bajtow), "clean" gdy czysty
// Lista zagrozen: stubs/chmura/zagrozenia.txt, czytana przy kazdym zapytaniu.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class SERWER_CHMURY implements HttpHandler {

    final File lista;

    SERWER_CHMURY(File lista) {
        this.lista = lista;
    }

    public void handle(HttpExchange ex) {
        try {
            String sciezka = ex.getRequestURI().getPath();
            Map<String, String> q = parametry(ex.getRequestURI().getRawQuery());
            byte[] tresc = SERWERY.czytaj(ex.getRequestBody());
            System.out.println("chmura: " + sciezka + " " + q + " (" + tresc.length + " B)");
            String odp;
            if (sciezka.equals("/ping")) {
                odp = "pong";
            } else if (sciezka.equals("/check")) {
                String nazwa = szukaj(q.get("sha1"), null);
                odp = nazwa != null ? "v:" + nazwa : "send";
            } else {
                byte[] plik = SERWERY.czytaj(new GZIPInputStream(new ByteArrayInputStream(tresc)));
                String sha1 = SERWERY.sha1(plik);
                if (!sha1.equalsIgnoreCase(q.get("sha1"))) {
                    SERWERY.odpowiedz(ex, 400, "sha1 mismatch".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String nazwa = szukaj(sha1, plik);
                odp = nazwa != null ? "v:" + nazwa : "clean";
            }
            SERWERY.odpowiedz(ex, 200, odp.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    // nazwa zagrozenia dla skrotu (i tresci, gdy podana) albo null
    String szukaj(String sha1, byte[] plik) throws Exception {
        String zawartosc = plik == null ? "" : new String(plik, StandardCharsets.ISO_8859_1);
        for (String linia : Files.readAllLines(lista.toPath(), StandardCharsets.UTF_8)) {
            String[] p = linia.trim().split("\\s+", 3);
            if (p.length < 3 || p[0].startsWith("#")) continue;
            if (p[0].equals("sha1") && p[1].equalsIgnoreCase(sha1)) return p[2];
            if (p[0].equals("sig") && plik != null && zawartosc.contains(new String(hex(p[1]), StandardCharsets.ISO_8859_1))) return p[2];
        }
        return null;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static Map<String, String> parametry(String zapytanie) throws Exception {
        Map<String, String> m = new HashMap<String, String>();
        if (zapytanie == null) return m;
        for (String para : zapytanie.split("&")) {
            int i = para.indexOf('=');
            if (i > 0) m.put(para.substring(0, i), URLDecoder.decode(para.substring(i + 1), "UTF-8"));
        }
        return m;
    }
}
