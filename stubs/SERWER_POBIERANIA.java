// ZASLEPKA (stand-in) serwera pobierania https://downloads.example/download/ (UPDATER.get_apk_version_from_server,
// UPDATER.download_apk). Podaje pliki ze swojego katalogu target/stubs/pobieranie/:
//   apk_version.txt  wersja najnowszej aplikacji; gdy go tam nie ma, wersja dostarczana z aplikacja
//                    (src/main/assets/txt/apk_version.txt)
//   pridavex.apk     paczka aplikacji; gdy jej tam nie ma, APK zbudowany przez aapt (target/pridavex.apk)
// Certyfikat TLS (downloads.example, upd01.updates.example, scan.example) robi keytool przy budowie (target/stubs/klucz.p12).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.nio.file.Files;

public class SERWER_POBIERANIA implements HttpHandler {

    final File katalog;
    final File projekt;

    SERWER_POBIERANIA(File katalog, File projekt) {
        this.katalog = katalog;
        this.projekt = projekt;
        katalog.mkdirs();
    }

    public void handle(HttpExchange ex) {
        try {
            String nazwa = ex.getRequestURI().getPath().substring("/download/".length());
            System.out.println("pobieranie: " + nazwa);
            File plik = new File(katalog, nazwa);
            if (!plik.isFile() && nazwa.equals("apk_version.txt")) plik = new File(projekt, "src/main/assets/txt/apk_version.txt");
            if (!plik.isFile() && nazwa.equals("pridavex.apk")) plik = new File(projekt, "target/pridavex.apk");
            if (nazwa.contains("/") || !plik.isFile()) {
                SERWERY.odpowiedz(ex, 404, new byte[0]);
                return;
            }
            SERWERY.odpowiedz(ex, 200, Files.readAllBytes(plik.toPath()));
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }
}
