// ZASLEPKA (stand-in): uruchamia trzy zaslepki serwerow producenta, ktorych tu nie ma, po TLS na 127.0.0.1:443:
// serwer aktualizacji (SERWER_AKTUALIZACJI), serwer skanowania w chmurze (SERWER_CHMURY)
// i serwer pobierania (SERWER_POBIERANIA).
// Nazwy z kodu aplikacji kieruje tu plik stubs/hosts (jdk.net.hosts.file).
// Uzycie: java -cp target/stubs/klasy SERWERY <katalog projektu>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SERWERY {

    public static void main(String[] args) throws Exception {
        File projekt = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        File zaslepki = new File(projekt, "target/stubs");

        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(zaslepki, "klucz.p12"))) {
            ks.load(in, "pridavex".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "pridavex".toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        SERWER_CHMURY chmura = new SERWER_CHMURY(new File(projekt, "stubs/chmura/zagrozenia.txt"));
        https.createContext("/ping", chmura);
        https.createContext("/check", chmura);
        https.createContext("/scan", chmura);
        https.createContext("/", new SERWER_AKTUALIZACJI(new File(projekt, "stubs/aktualizacja")));
        https.createContext("/download/", new SERWER_POBIERANIA(new File(zaslepki, "pobieranie"), projekt));
        https.start();
        System.out.println("zaslepki serwerow dzialaja: https 127.0.0.1:443");
    }

    // ---------------------------------------------------------------- wspolne

    static void odpowiedz(HttpExchange ex, int kod, byte[] tresc) throws IOException {
        ex.sendResponseHeaders(kod, tresc.length == 0 ? -1 : tresc.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(tresc);
        }
    }

    static byte[] czytaj(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static byte[] gzip(byte[] bb) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(bb);
        }
        return bos.toByteArray();
    }

    static String sha1(byte[] bb) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bb)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
