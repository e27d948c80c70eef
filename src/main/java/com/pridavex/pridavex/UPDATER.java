package com.pridavex.pridavex;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the repository descriptor and two bases, saves them, then records the version.
 */
public class UPDATER {

        STORE ST = null;
        Context CTX;
        public UPDATER(Context ctx) {
            CTX = ctx;
            // inicjuj
            init();
        }

        // inicjuj jezeli trzeba
        public void init() {
            if (ST==null) {
                String android_store_path = CTX.getFilesDir().getAbsolutePath();
                // Uses the same files folder as SETTINGS. This matters because STORE's folder is
                // static and shared.
                ST = new STORE(android_store_path);
            }
        }
        
        // zmienna globalna trzymajaca adres serwera aktualizacji
        public String update_server = "";
        
        // podstawa adresu www aktualizacji
        public String updateServer() {
            // jezeli nie jest zerem
            if (!update_server.isEmpty()) return update_server;
            // ustaw na wstepie podstawowy
            update_server = "https://upd01.updates.example";
            // Once set, the value is kept. Any non-empty value assigned before the first call
            // takes precedence over this default.
            return update_server;
        }

        // pobierz plik z repozytorium i zapisz go lokalnie
        public byte[] getFileFromRep(String filename, String URLname) {
            // Downloads into a local file, then reads it back. Returns null on any failure.
            try {
                // pelna sciezka
                String url = updateServer()+"/"+URLname;
                // pobierz bezpieczna sciezke
                String bezpieczna_sciezka = getUpdatedBasePath(filename);
                // pobierz url
                Log.d("!! getFileFromRep", url+"->"+bezpieczna_sciezka);
                ATOOLS.saveUrl(bezpieczna_sciezka, url);
                // wczytaj i wrzuc do zmiennej
                byte[] repbody = ATOOLS.loadBinaryFile(bezpieczna_sciezka);
                Log.d("!! getFileFromRep", bezpieczna_sciezka + "=" + Integer.toString(repbody.length));
                return repbody;
            } catch (Exception e) {
                Log.d("!! getFileFromRep", e.getMessage());
                return null;
            }
        }

        // pobierz string z wersja najnowszego apk
        public String get_apk_version_from_server() {
            try {
                // bezpieczna sciezka
                String path = getUpdatedBasePath("apk_version_server.txt");
                ATOOLS.saveUrl(path, "https://downloads.example/download/apk_version.txt");
                // wczytaj i wrzuc do zmiennej
                byte[] repbody = ATOOLS.loadBinaryFile(path);
                // Decoded with the platform default charset and returned untrimmed.
                String wersja = new String(repbody);
                return wersja;
            } catch (Exception e) { Log.d("!! GET.APK.VER", e.getMessage()); return ""; }
        }

        // pobierz plik apk
        public String download_apk() {
            try {
                // bezpieczna sciezka: katalog aplikacji, do ktorego inne aplikacje nie pisza
                String path = CTX.getFilesDir().getAbsolutePath() + "/pridavex.apk";
                ATOOLS.saveUrl(path, "https://downloads.example/download/pridavex.apk");
                // do Androida 6 instalator czyta plik bezposrednio (file://), od 7 przez FileProvider
                new java.io.File(path).setReadable(true, false);
                return path;
            } catch (Exception e) { Log.d("!! DOWNLOAD.APK", e.getMessage()); return ""; }
        }

        // bezpieczna sciezka
        public String getUpdatedBasePath(String filename) {
            return ATOOLS.getUpdatedBasePath(CTX, filename, false);
        }

        // zapisz baze z pliku; wyjatek, gdy nie ma danych (nieudane pobranie lub rozpakowanie) albo zapis sie nie udal
        public  void saveBase(String filename, byte[] body) throws Exception {
            String tempfile = "";
            // dodaj sciezke
            try {
                tempfile = getUpdatedBasePath(filename);
                // bez danych nie nadpisuj poprzedniej bazy
                if (body == null) throw new java.io.IOException("brak danych " + filename);
                if (!ATOOLS.saveBinary(tempfile, body)) throw new java.io.IOException("zapis " + tempfile);
                // out
                Log.d("!! saveBase", tempfile + "=" + Integer.toString(body.length));
            } catch (Exception e) { Log.d("!! saveBase error", tempfile); throw e; }
        }

        // pobierz i rozpakuj aktualizacje baz
        public Boolean update() {
            // Returns false at once when an update is already marked in progress. Every exit must
            // clear IS_UPDATING, or later updates stay blocked and base_version() keeps reporting
            // an update.
            try {

                if (ATOOLS.IS_UPDATING) {
                    Log.d("!! UPDATE", "already updating.");
                    return false;
                }

                // zablokuj rownolegla aktualizacje
                ATOOLS.IS_UPDATING = true;
                Log.d("!! update_task", "Start");

                // -----------------------------------------------------------------
                // zapisz plik aktualizacji repozytorium
                // -----------------------------------------------------------------
                byte[] repbody = getFileFromRep("rep.mks.17", "rep.mks.17");

                // czy repozytorium uzyskane (bez tego pobranie nie ma sensu)
                if ((repbody==null)||(repbody.length<100)) {
                    // A body under 100 bytes is treated as a failed download.
                    Log.d("!! update_task", "NULL REP");
                    add2log("Błąd", true);
                    // zwolnij zamek
                    ATOOLS.IS_UPDATING = false;
                    return false;
                }

                add2log("OK", true);

                // --------------------------------------------------------------------
                // rozpakuj
                // --------------------------------------------------------------------
                byte[] wynik = ATOOLS.decompress(repbody, 0);
                Log.d("!! REP LENGTH", Integer.toString(repbody.length) + "->" + Integer.toString(wynik.length));
                add2log("Repozytorium: " + Integer.toString(wynik.length), true);

                // --------------------------------------
                // przerob plik rep, usuwaj nullowe bajty
                // --------------------------------------
                ArrayList<Byte> a = new ArrayList<Byte>();
                // Zero bytes are dropped before decoding so the text parses as JSON.
                for (int i = 0; i < wynik.length; i++) {
                    if (wynik[i] != 0) a.add(wynik[i]);
                }
                // pobierz nowa liste bez bajtow zerowych
                wynik = ATOOLS.toByteArray(a);
                // zmien do tekstu

                String tekst = new String(wynik);
                // parsuj json
                JSONObject json = new JSONObject(tekst);
                // A missing "version" throws, so no base is fetched and the method returns false.
                String version = json.getString("version");
                // sprawdz json, dla testu wersja
                Log.d("!! REP VERSION", version);
                add2log("Wersja: " + version, true);

                // -----------------------------------------------------------------
                // zapisz baze 1
                // -----------------------------------------------------------------
                add2log("Baza 1...", false);
                // If base 1 fails, base 2 is never fetched and base_version keeps the old value.
                byte[] bazabody = getFileFromRep("android.dat_packed", "bin__1__android__2__dat.96.mks.17");
                saveBase("android.dat", ATOOLS.decompress(bazabody,0));
                add2log("OK", true);

                // -----------------------------------------------------------------
                // zapisz baze 2
                // -----------------------------------------------------------------
                add2log("Baza 2...", false);
                // If this fails after base 1 was saved, base_version still names the previous
                // version.
                bazabody = getFileFromRep("andapk01.dat_packed","bin__1__andapk01__2__dat.96.mks.17");
                saveBase("andapk01.dat", ATOOLS.decompress(bazabody,0));
                add2log("OK", true);

                // zapisz nowa wersje w store (dopiero gdy obie bazy sa zapisane)
                ST.setValue("base_version", version);

                add2log("Aktualizacja zakończona.", true);



            } catch (Exception e) {
                // zaloguj blad; bez raportu, jak przy braku repozytorium
                Log.d("!! update_task", e.getMessage());
                // zwolnij zamek
                ATOOLS.IS_UPDATING = false;
                return false;
            }

            // zapisz raport
            save_report();

            // zwolnij zamek
            ATOOLS.IS_UPDATING = false;
            // Reached only after both bases and the version were stored. The report is written
            // only on success.
            return true;
        }

        // dodaj do logu
        public void add2log(String line, Boolean add_new_line) {

        }

        // zapisz wynik aktualizacji
        public void save_report() {
            try {
            // raport
            JSONObject rep1 = new JSONObject();

            String today = ATOOLS.get_today();
            String clear_today = today.replaceAll("[^A-Za-z0-9]", "");
            // get_log_name consumes a report number from the counter.
            String logu_id = ST.get_log_name(clear_today, "0101");
            Log.d("!! save_report name", logu_id);

            // parametry
            JSONObject params = new JSONObject();
            params.put("date", today);
            params.put("title", "Aktualizacja pridavex");

            // lista zdarzen
            JSONArray infections = new JSONArray();
            // wersja bazy wirusow
            JSONObject vbv = new JSONObject();
            vbv.put("event", "Wersja bazy po aktualizacji");
            // Reads back the version just stored, so the report shows the new version.
            vbv.put("value", ATOOLS.formatDate(ST.getValueString("base_version")));
            // dodaj
            infections.put(vbv);

            // dodaj do raportu
            rep1.put("params",params);
            rep1.put("report", infections);

            // wypisz
            Log.d("!! save_report", rep1.toString(2));

            ST.save_log(logu_id, rep1.toString(2));
            } catch (Exception e) {
                Log.d("!! save_report", e.getMessage());
            }
        }


}
