package com.pridavex.pridavex;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Key-value store: each key is one file in a single folder shared by all instances.
 */
public class STORE {
    // debug log
    String path_debug_log = "";

    // zmienne dla store
    static String store_folder = "";

    /**
     * store_folder is static, so constructing any STORE repoints every existing instance.
     */
    STORE(String android_store_path) {
        // ustaw sciezki do katalogoww
        store_folder = android_store_path;
    }

    // pobierz pelna sciezke do pliku
    public String getStorePath(String folder) {
        String s = new File(store_folder, folder).getAbsolutePath();
        return s;
    }

    // zwroc nazwe pliku w store dla klucza
    public String storeFilename(String key) {
        // Hashing maps any key, including ones with slashes or spaces, to a fixed file name. The
        // key cannot be read back from the name.
        String key_name = ATOOLS.sha1(key);
        String file_name = "store_"+key_name+".dat";
        return getStorePath(file_name);
    }

    // pobierz log
    public String logFilename() {
        return getStorePath("arcabit_log.txt");
    }

    // pobierz linie wykluczenia
    public String exclFilename() {
        return getStorePath("user_exclusions.txt");
    }

    // zwroc pojedyncza wartosc
    public synchronized String load(String key) {
        // The lock is per instance. Different STORE objects share the same files but not this
        // lock.
        return ATOOLS.loadFileToString(storeFilename(key));
    }

    // zapisz pojedyncza wartosc
    public synchronized void save(String key, String value) {
        ATOOLS.saveStringToFile(storeFilename(key), value);
    }

    // set string value
    public void setValue(String key, String value) {
        save(key,value);
    }

    // set int value
    public void setValue(String key, int value) {
        String _value = Integer.toString(value);
        save(key, _value);
    }

    // get string
    public String getValueString(String key) {
        return load(key);
    }

    // get int
    public int getValueInt(String key) {
        String value = load(key);
        int i = 0;
        try {
            // Everything except digits and dots is stripped before parsing. "12\n" gives 12 and
            // "-5" gives 5, while an empty value or one with a dot returns 0.
            value = value.replaceAll("[^\\d.]", "");
            i = Integer.parseInt(value);
        } catch (Exception e)   {
            Log.d("!! getValueInt error", key+":"+e.getMessage());
        }
        return i;
    }

    // usun wartosc
    public void deleteValue(String key) {
        try {
            (new File(storeFilename(key))).delete();
        } catch (Exception e) { }
    }

    // pobierz tekst ze wszystkich kluczy
    public String listValues() {
        try {
            ArrayList<File> filelist = new ArrayList<File>();
            String results = "";
            results += store_folder + ":\r\n";
            ATOOLS.listFiles(store_folder, filelist);
            for (int i = 0; i < filelist.size(); i++) {
                String fl = filelist.get(i).getAbsolutePath();
                // Only key files are listed. Any path containing "store_" matches, and the log and
                // exclusion files are skipped.
                if (fl.indexOf("store_") >= 0) {
                    results += fl + ":" + ATOOLS.loadFileToString(fl) + "\r\n";
                }
            }
            return results;
        } catch (Exception e) {
            return "";
        }
    }

    // pobierz czas zaufania do zainstalowanej aplikacji
    // po tym czasie zaczynamy wymagac uprawnien od aplikacji
    public String getAppAcceptTime(String appname) {
        // Names are lower-cased, so accept times are shared across different casings of one app
        // name.
        appname = appname.toLowerCase();
        return getValueString("appaccept_" + appname);
    }

    // zapisz czas zatwierdzenia uprawnien aplikacji do wykonywania
    public String setAppAcceptTime(String appname) {
        appname = appname.toLowerCase();
        // Epoch milliseconds as a decimal string.
        String t = Long.toString(System.currentTimeMillis());
        setValue("appaccept_" + appname, t);
        return t;
    }

    public static String getStorePath() {
        return store_folder;
    }

    // dodaj do logu
    public void addToLog(String l) {
        // format daty
        String date_format = ATOOLS.getNow();

        // polaczony
        l = date_format+" "+"<b>"+l+"</b><br>";

        // dodaj do pliku
        ATOOLS.appendStringToFileBegin(logFilename(),l);
    }

    // wczytaj log
    public String loadLogs()
    {
        return ATOOLS.loadFileToString(logFilename());
    }

    // wyczysc log
    public void deleteLogs() {
        try { (new File(logFilename())).delete(); } catch (Exception e) { }
    }

    // pobierz linie wykluczen
    public String getExclusions()
    {
        // Lower-cased so that isExcluded, which lower-cases its arguments, compares
        // case-insensitively.
        return ATOOLS.loadFileToString(exclFilename()).toLowerCase();
    }

    // pobierz linie wykluczen
    public String getExclusionsNoLowerCase()
    {
        return ATOOLS.loadFileToString(exclFilename());
    }

    // dodaj linie
    public void addExclusion(String elem, String type, Boolean remover) {
        // Entries are written as "elem|type\n". With remover true, a matching entry is removed
        // first so the pair is not stored twice.
        Log.d("!! ADD", elem+":"+type);

        // jezeli dodajemy tylko z komorki
        if (remover) {
            removeExclusion(elem, type);
        }

        // dodaj do pliku
        ATOOLS.appendStringToFileBegin(exclFilename(), elem + "|" + type + "\n");
    }

    // usun linie
    public void removeExclusion(String key, String value) {
        // Rewrites the file by clearing it, then re-adding every line except the case-insensitive
        // match. Lines without exactly two "|"-separated parts are dropped.
        Log.d("!! REMOVE", key+":"+value);

        // pobierz liste wykluczen (plik tekstowy)
        String e = getExclusionsNoLowerCase();

        // czysc plik
        ATOOLS.saveStringToFile(exclFilename(), "");

        // dla kazdej linii
        String[] x = e.split("\n");

        for (int i = 0; i < x.length; i++) {
            // dziel kreska
            String[] ae = x[i].split("[|]");
            // sprawdz czy tablica ma okreslona ilosc
            if (ae.length == 2) {
                Log.d("!! ae1[0]", ae[0].toLowerCase() + " <> " + key.toLowerCase());
                Log.d("!! ae1[1]", ae[1].toLowerCase() + " <> " + value.toLowerCase());

                // nie porownuj ze soba
                if ( (!ae[0].toLowerCase().equals(key.toLowerCase())) || (!ae[1].toLowerCase().equals(value.toLowerCase())) ) {
                    // formacie dodany
                    addExclusion(ae[0], ae[1], false);
                }
            }
        }
    }

    // sprawdz czy jest wykluczony
    public Boolean isExcluded(String elem, String type) {
        elem = elem.toLowerCase();
        type = type.toLowerCase();
        String e_t = getExclusions();
        // Matches only a whole line: "app|x" does not match "myapp|x" or "app|xy". The leading
        // "\n" lets the first line match, and the trailing one relies on each entry ending in
        // "\n".
        String excl = elem + "|" + type;
        // caly wiersz pliku wykluczen, nie jego fragment
        Boolean blocked = ("\n" + e_t).indexOf("\n" + excl + "\n") >= 0;

        return blocked;
    }

    // pobierz kolejny numer raportu
    public int get_report_number() {
        try {
            // odczyt i zapis razem: wszystkie STORE dziela jeden katalog
            synchronized (STORE.class) {
                // Returns the current number, then stores the next one. On an empty store the
                // first call yields 0.
                int r = getValueInt("report_number");
                setValue("report_number", r + 1);
                return r;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    // pobierz kolejny numer raportu
    public String get_report_number_string() {
        // Zero-padded to 8 digits, e.g. 42 becomes "00000042".
        String report_number = Integer.toString(get_report_number());
        while (report_number.length()<8) report_number = "0"+report_number;
        return report_number;
    }

    // zwroc system time w postaci stringa
    public String getTickCountString() {
        try {
            // Hex of epoch milliseconds, padded to at least 8 digits.
            long timer = System.currentTimeMillis();
            String tick = Long.toHexString(timer);
            while (tick.length() < 8) tick = "0" + tick;
            return tick;
        } catch (Exception e) { return "00000000";}
    }

    // zwroc nazwe logu
    public String get_log_name(String date, String logu_id) {
        if (date.isEmpty()) date = ATOOLS.get_today();
        date = date.replaceAll("[^A-Za-z0-9]", "");
        // Each call consumes a report number. Example result: "<date>-00000042-<hex
        // millis>-0101.json".
        String short_log_name = date + "-" + get_report_number_string() + "-" + getTickCountString() + "-" + logu_id + ".json";
        return short_log_name;
    }

    // zwroc wersje bse
    public String base_version() {
        // jezeli w trakcie aktualizacji
        if (ATOOLS.IS_UPDATING) return "aktualizacja w toku...";
        // Callers get "brak" when no version is stored, or the in-progress text while IS_UPDATING
        // is set.
        String v = getValueString("base_version");
        if (v==null || v.isEmpty()) return "brak";
        return v;
    }

    // zapisz wynik pojedynczego korzystania
    public String save_log(String filename, String json_id) {
        // A mkdir failure is ignored, because the folder usually already exists.
        try { (new File(getStorePath("logs"))).mkdir(); } catch (Exception e) {}
        // bezpelna sciezka
        try {
            String path = getStorePath("logs")+"/"+filename;
            // zapisz
            ATOOLS.saveStringToFile(path, json_id);
            return path;
        } catch (Exception e) { Log.d("!! save_log", e.getMessage()); return ""; }
    }

    // zapisz liste infekcji
    public void save_infections_list(JSONArray infection_list) {
        try {
            String json_infect = "";
            if (infection_list!=null) {
                json_infect = infection_list.toString(2);
            }
            // A null list stores an empty file, which load_infections_list reads back as "[]".
            ATOOLS.saveStringToFile(getStorePath("infections.txt"), json_infect);
        } catch (Exception e) { }
    }

    // wczytaj plik
    public String load_file(String path) {
        return "";
    }

    // wczytaj liste infekcji
    public String load_infections_list() {
        // domyslnie jezeli bedzie baka
        String json_infect = "[]";
        try {
            json_infect = ATOOLS.loadFileToString(getStorePath("infections.txt"));
            if (json_infect==null) json_infect = "";
            if (json_infect.isEmpty()) json_infect = "[]";
        } catch (Exception e) { }
        return json_infect;
    }

    // sprawdz czy sa infekcje
    public Boolean has_infections() {
        try {
            // More than 10 bytes counts as infected, so a stored empty "[]" stays below the limit.
            return (ATOOLS.get_file_size(getStorePath("infections.txt")) > 10);
        } catch (Exception e) {
            return false;
        }
    }

    // debug log
    public void debug_log(String funk, String e) {
    }

    // zwroc liste logow
    public String list_logs() {
        try {
            ArrayList<File> filelist = new ArrayList<File>();
            ATOOLS.listFiles(getStorePath("logs")+"/", filelist);
            String files = "";
            for (int i=0; i<filelist.size(); i++) {
                files+=filelist.get(i)+"\n";
            }
            return files;
        } catch (Exception e) {
            Log.d("!! list_logs", e.getMessage());
            return "";
        }
    }

    // wykryto infekcje, zapisz raport
    public void save_report(String file, String infection_name) {
        try {
            // raport
            JSONObject rep1 = new JSONObject();

            // parametry
            String today = ATOOLS.get_today();
            String clear_today = today.replaceAll("[^A-Za-z0-9]", "");
            // "0202" marks detection reports in the file name, while UPDATER uses "0101".
            String logu_id = get_log_name(clear_today, "0202");
            JSONObject params = new JSONObject();
            params.put("date", today);
            params.put("title", "Monitor wykrył szkodliwy obiekt");

            // lista
            JSONArray list = new JSONArray();

            // element
            JSONObject elem = new JSONObject();
            elem.put("event", "Plik");elem.put("value", file);
            list.put(elem);

            // infekcja
            elem = new JSONObject();
            elem.put("event", "Infekcja");elem.put("value", infection_name);
            list.put(elem);

            // usuniety
            elem = new JSONObject();
            elem.put("event", "Akcja");elem.put("value", "Skasowany");
            list.put(elem);

            // wersja bazy
            elem = new JSONObject();
            elem.put("event", "Wersja bazy wirusów");elem.put("value", ATOOLS.formatDate(getValueString("base_version")));
            list.put(elem);

            // dodaj
            rep1.put("params", params);
            rep1.put("report", list);

            // artykuluj
            rep1.toString(2);
            // zapisz
            save_log(logu_id, rep1.toString(2));

        } catch (Exception e) { Log.d("!! save_report", e.getMessage()); }
    }


}
