/*
 * Holds the app's scan switches and server list, persisting them as pretty-printed JSON under the
 * "settings" key of a STORE rooted at the app's files directory, and builds a JSON device report.
 * The constructor creates the store and the SERIAL helper before calling load(), because load()
 * needs ST and get_system_info() needs both ST and SRL. articulate() and load() mirror each other:
 * each boolean is written as 1 or 0 inside an "android" object, and load() reads any nonzero value
 * back as true. get_system_info() combines identifiers, licence days from SERIAL, memory, CPU
 * architecture, Google accounts and external storage sizes, and returns "{}" if any step throws.
 */
package com.pridavex.pridavex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SETTINGS {

    // dane
    STORE ST = null;
    Context CTX = null;
    // chmura
    Boolean skanowanie_w_chmurze = true;
    Boolean skanowanie_aplikacji = true;
    Boolean kontrola_uprawnien = true;
    Boolean skanowanie_pobieranych = true;
    // serwery
    String serwery = "";

    // konstruktor
    public SETTINGS(Context ctx) {
        // CTX must be set first, since ensure_st() and ensure_serial() both read it.
        CTX = ctx;
        // stworz STORE
        ensure_st();
        ensure_serial();
        // load settings
        load();
    }

    // sprawdz czy jest utworzony obiekt store
    public void ensure_st() {
        // Creation is lazy, so repeated calls keep the same STORE instance.
        if (ST==null) {
            String android_store_path = CTX.getFilesDir().getAbsolutePath();
            // STORE keeps its folder in a static field, so every STORE instance in the process
            // uses the path set here.
            ST = new STORE(android_store_path);
        }

    }

    // zapisz ustawienia
    public void save() {
        try {
            // artykuluj do zmiennej
            String settings = articulate();
            // zapisz
            ST.setValue("settings", settings);

        } catch (Exception e) {
            Log.d("!! SETTINGS save", e.getMessage());
        }
    }

    // wczytaj ustawienia
    public void load() {
        try {
            // sprobuj wczytac
            String json = ST.getValueString("settings");
            // A stored value shorter than 10 characters, such as "{}", counts as no saved settings
            // and leaves the field defaults unchanged; a null value throws on length() and the
            // outer catch has the same effect.
            if (json.length()<10) return;
            // parsuj json
            JSONObject js = new JSONObject(json);
            // pobierz sekcje android
            JSONObject slist = js.getJSONObject("android");

            // pojedyncze czynnosci
            int sw = slist.getInt("skanowanie_w_chmurze");
            // getInt throws if a key is missing, and the outer catch then ends load(); fields
            // already read keep their new values and the rest keep their current ones.
            skanowanie_w_chmurze = sw!=0;

            int sa = slist.getInt("skanowanie_aplikacji");
            skanowanie_aplikacji = sa!=0;

            int ku = slist.getInt("kontrola_uprawnien");
            kontrola_uprawnien = ku!=0;

            // skanowanie pobieranych
            try {
                // This key has its own try, so settings saved without it still load, and a missing
                // key resets the switch to true.
                int sp = slist.getInt("skanowanie_pobieranych");
                skanowanie_pobieranych = sp!=0;
            } catch (Exception E) { skanowanie_pobieranych = true; }


            // pobierz liste serwerow
            try {
                // A missing server list resets to an empty string instead of aborting the load.
                serwery = slist.getString("serwery");
            } catch (Exception e) { serwery = ""; }

            Log.d("SETTINGS load", articulate());

        } catch (Exception e) { Log.d("!! SETTINGS load", e.getMessage()); }
    }

    // artykuluj
    public String articulate()  {
        // On failure this returns "", which save() would store and load() would later treat as no
        // settings.
        try {
            // obiekt json
            JSONObject js = new JSONObject();
            // android
            JSONObject slist = new JSONObject();

            // pojedyncze czynnosci
            slist.put("skanowanie_w_chmurze", skanowanie_w_chmurze ? 1 : 0);
            slist.put("skanowanie_aplikacji", skanowanie_aplikacji ? 1 : 0);
            slist.put("kontrola_uprawnien", kontrola_uprawnien ? 1 : 0);
            slist.put("skanowanie_pobieranych", skanowanie_pobieranych ? 1 : 0);

            // liste serwerow
            slist.put("serwery", serwery);

            // dodaj do glownego json
            js.put("android", slist);
            // zwroc json
            return js.toString(2);
        } catch (Exception e) { Log.d("!! JSON articulate", e.getMessage()); return ""; }
    }

    /**
     * Created by ensure_serial(); get_system_info() dereferences it without a null check.
     */
    SERIAL SRL = null;
    // sprawdz czy jest utworzony obiekt serial
    void  ensure_serial() {
        if (SRL==null) SRL = new SERIAL(CTX);
    }

    // zwroc identyfikator komputera
    public String get_pridavex_guid() {
        try {
            // pobierz z konfuguracji, jezeli nie ma - wygeneruj
            String guid = ST.getValueString("pridavex_guid");
            // A null value passes this check and throws on isEmpty(); the catch below then
            // generates and stores a fresh UUID.
            if (guid!=null) guid = guid.trim();
            // Any id under 4 characters after trimming, for example "ab", is replaced by a random
            // UUID and saved, so later calls return that same id.
            if (guid.isEmpty()||(guid.length()<4)) {
                guid = UUID.randomUUID().toString();
                ST.setValue("pridavex_guid", guid);
            }
            return guid;
        } catch (Exception e) {
            // generuj uuid
            try {
                String guid = UUID.randomUUID().toString();
                ST.setValue("pridavex_guid", guid);
                return guid;
            } catch (Exception E) {
                // If the store cannot be written either, an empty id is returned and nothing is
                // persisted.
                return "";
            }
        }
    }

    // pobierz mac
    public String get_mac() {
        try {
            // pobierz adres mac
            String wlan = ATOOLS.getMACAddress("wlan0");
            String eth0 = ATOOLS.getMACAddress("eth0");
            String mac = "";
            // With wlan "x" and eth0 "y" the result is "x y"; with only eth0 it is " y", with a
            // leading space; with neither it is "".
            if (!wlan.isEmpty()) mac+=wlan;
            if (!eth0.isEmpty()) mac+=" "+eth0;
            return mac;
        } catch (Exception e) {
            return "";
        }
    }

    // nazwa urzadzenia
    public String get_name() {
        try {
            return ATOOLS.getDeviceName();
        } catch (Exception e) { return ""; }
    }

    // pobierz ip
    public String get_ip() {
        try {
            // ip v4
            String ip = ATOOLS.getIPAddress(true);
            // jezeli takie nie istnieje, to pobierz ipv6
            if (ip.isEmpty()) ip = ATOOLS.getIPAddress(false);
            return ip;
        } catch (Exception e) {
            return "";
        }
    }

    String get_user() {
        Cursor c = null;
        try {
            ContentResolver cr = CTX.getApplicationContext().getContentResolver();
            c = cr.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            // The result of moveToFirst() is not checked, so an empty profile makes getString
            // throw, and the method returns "".
            c.moveToFirst();
            String userName = c.getString(c.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
            c.close();
            return userName;
        } catch (Exception e) {
            // Closes the cursor on the failure path too, because the close above is skipped when
            // an exception occurs.
            if (c != null) c.close();
            Log.d("!! get_user", e.getMessage());
            return "";
        }
    }

    // lista kont google oddzielona przecinkami
    String get_google_accounts() {
        try {
            Account[] accounts = AccountManager.get(CTX).getAccountsByType("com.google");
            String users = "";
            // Names are joined with ", " and no trailing separator: two accounts give "a, b", and
            // none give "".
            for (int i = 0; i < accounts.length; i++) {
                users += accounts[i].name;
                if (i < accounts.length - 1) users += ", ";
            }
            return users;
        } catch (Exception e) {
            Log.d("!! get_google_accounts", e.getMessage());
            return "";
        }
    }

    // wygeneruj info o systemie
    public String get_system_info(String location) {
        try {
            // seria
            String serial = SRL.read_serial_from_store();

            // glowny json
            JSONObject js = new JSONObject();

            // pary klucz -> wartosc
            js.put("base", ATOOLS.formatDate(ST.base_version()).replaceAll("[.]","-")); // data bazy
            // Calling this may generate and persist a new guid as a side effect.
            js.put("guid", get_pridavex_guid()); // guid vir
            js.put("mac", get_mac());
            js.put("name", get_name());
            js.put("ip", get_ip());
            js.put("android", 1);
            js.put("location", location);

            // lista lic
            JSONArray la = new JSONArray();
            // login serial
            JSONObject netl = new JSONObject();
            // serial and serial_format carry the same string.
            String serial_f = serial;
            netl.put("serial", serial);
            netl.put("serial_format", serial_f);
            // pozostala liczba dni aktualizacji
            int expire = SRL.validate("");
            if (expire==-1) expire = -1;
            // The value from SERIAL is stored as is; "expired" below is 1 for any negative value
            // (for example -1) and 0 for zero or more.
            netl.put("pozostala_liczba_dni_aktualizacji", expire);
            // czy wygaslo
            netl.put("expired", (expire<0) ? 1 : 0);
            // licencja
            la.put(netl);
            js.put("serial", la);

            // lista sekcji si
            JSONArray sia = new JSONArray();
            // pojedyncza sekcja
            JSONObject si = new JSONObject();
            // informacje systemowe
            // pamiec ram
            si.put("memory", ATOOLS.getMemory(CTX)/1024/1024);
            // system operacyjny
            si.put("system", "Android SDK "+ATOOLS.getAndroidVersion());
            // info procesora
            String processorArchitecture = "";
            // The JVM's os.arch value fills both processor fields, and stays empty if reading it
            // throws.
            try { processorArchitecture = System.getProperty("os.arch");  } catch (Exception e) { }
            si.put("processor_identifier", processorArchitecture);
            si.put("processor_name", processorArchitecture);
            // lista zalogowanych
            si.put("logged_users", get_google_accounts());

            // dyski
            JSONArray disks = new JSONArray();
            // These defaults ("---", 0, 0) are reported when external storage is not mounted or
            // StatFs fails.
            String path = "---";
            long total = 0;
            long free = 0;;

            boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isExternalStorageAvailable) {
                try {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    StatFs stat = new StatFs(path);
                    // Both factors are cast to long before multiplying so the product cannot
                    // overflow int: 4096-byte blocks × 2,000,000 blocks = 8,192,000,000 bytes,
                    // which is 7812 MiB after the two divisions.
                    long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getBlockCount();
                    total = bytesAvailable / 1024 / 1024;
                    free = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / 1024 / 1024;
                } catch (Exception e) { }
            }

            // The disks array is positional: path, total MiB, then free MiB.
            disks.put(path);
            disks.put(total);
            disks.put(free);

            si.put("disks", disks);


            // dodaj sekcje si do listy
            sia.put(si);
            js.put("si", sia);

            // zwroc json
            return js.toString(2);
        } catch (Exception e) {
            Log.d("!! get_system_info", e.getMessage());
            // A failure anywhere, including in SRL or ST, yields an empty JSON object instead of a
            // partial report.
            return "{}";
        }
    }


}
