/*
 * Static helpers shared by the services, activities and tests: flags for background work, date and
 * hex formatting, file I/O, gzip and XOR for base files, HTTP requests and device queries. Most
 * helpers catch their own exceptions, log them under a "!! " tag and return null, "", false or 0,
 * so callers check the result instead of catching. saveUrl throws instead, so a failed download
 * reaches its caller. Every HTTP call goes through polacz, which re-encodes the URL and sets the
 * timeouts.
 */
package com.pridavex.pridavex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// wspolne narzedzia aplikacji: flagi, daty, pliki, pakowanie, siec i informacje o urzadzeniu
public class ATOOLS {

    // flagi pracy w tle
    public static volatile Boolean IS_SCANNING = false;
    /**
     * Boxed volatile flags, so a write from a worker thread is seen by other threads; START and
     * AktualizacjaTest wait for IS_UPDATING to fall back to false before they read the screen.
     */
    public static volatile Boolean IS_UPDATING = false;
    public static volatile Boolean RQ_START_SCAN = false;

    // klucz szyfrowania plikow baz (ten sam w zaslepce serwera aktualizacji)
    static final byte[] KLUCZ_BAZY = "pridavex-baza".getBytes(StandardCharsets.US_ASCII);

    // ------------------------------------------------------------------ daty i tekst

    // data i czas, z ktorych cyfry nazywaja raporty
    public static String get_today() {
        // A new SimpleDateFormat is built on each call because the class is not thread-safe; it
        // uses the default locale and time zone and always gives 19 characters.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // data i czas dla uzytkownika
    public static String getNow() {
        // Same layout as get_today but with dots in the date part, the form the tests match on
        // report and version rows.
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
    }

    // yyyyMMdd[HHmm[ss]] -> yyyy.MM.dd[ HH:mm[:ss]], inny tekst bez zmian
    public static String formatDate(String d) {
        try {
            // Only strings of exactly 8, 12 or 14 digits are reformatted; null and any other text
            // come back unchanged, e.g. "12345678" gives "1234.56.78" and "123456789012" gives
            // "1234.56.78 90:12".
            if (d == null || !d.matches("\\d{8}(\\d{4}(\\d{2})?)?")) return d;
            String r = d.substring(0, 4) + "." + d.substring(4, 6) + "." + d.substring(6, 8);
            if (d.length() >= 12) r += " " + d.substring(8, 10) + ":" + d.substring(10, 12);
            if (d.length() == 14) r += ":" + d.substring(12, 14);
            return r;
        } catch (Exception e) { return d; }
    }

    public static String sha1(String tekst) {
        // Hashes the UTF-8 bytes with SCANNER.do_sha1; a null argument throws
        // NullPointerException, which is not caught here.
        return SCANNER.do_sha1(tekst.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] hexStringToByteArray(String s) {
        // Length is halved with rounding down, so an odd last character is dropped; "0aff" gives
        // {0x0A, -1}, and a non-hex pair throws NumberFormatException.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    // ------------------------------------------------------------------ pliki

    public static String loadFileToString(String path) {
        byte[] bb = loadBinaryFile(path);
        // A missing or unreadable file gives "", the same as an empty file.
        if (bb == null) return "";
        return new String(bb, StandardCharsets.UTF_8);
    }

    public static void saveStringToFile(String path, String tekst) {
        saveBinary(path, tekst.getBytes(StandardCharsets.UTF_8));
    }

    // dopisz tekst przed stara zawartoscia
    public static void appendStringToFileBegin(String path, String tekst) {
        // Reads the whole file and rewrites it, so the newest entry comes first; a missing file
        // counts as empty.
        saveStringToFile(path, tekst + loadFileToString(path));
    }

    public static byte[] loadBinaryFile(String path) {
        try {
            File f = new File(path);
            // Directories and missing paths return null without a log line; only read errors are
            // logged.
            if (!f.isFile()) return null;
            InputStream in = new java.io.FileInputStream(f);
            // The stream is closed in finally even when readAll throws.
            try { return readAll(in); } finally { in.close(); }
        } catch (Exception e) {
            Log.d("!! loadBinaryFile", path + " : " + e.getMessage());
            return null;
        }
    }

    // false, gdy zapis sie nie udal
    public static boolean saveBinary(String path, byte[] bb) {
        try {
            File f = new File(path);
            // Parent folders are created first; if that fails, FileOutputStream throws and the
            // method returns false.
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            // The file is truncated and overwritten, not appended to.
            try { out.write(bb); } finally { out.close(); }
            return true;
        } catch (Exception e) {
            Log.d("!! saveBinary", path + " : " + e.getMessage());
            return false;
        }
    }

    public static long get_file_size(String path) {
        // File.length returns 0 for a missing path.
        return new File(path).length();
    }

    // wszystkie pliki ponizej katalogu
    public static void listFiles(String dir, ArrayList<File> out) {
        // listFiles returns null for a non-directory or an unreadable one; recursion is
        // depth-first and out is added to, never cleared.
        File[] lista = new File(dir).listFiles();
        if (lista == null) return;
        for (File f : lista) {
            if (f.isDirectory()) listFiles(f.getAbsolutePath(), out);
            else out.add(f);
        }
    }

    public static byte[] toByteArray(ArrayList<Byte> a) {
        byte[] b = new byte[a.size()];
        // Unboxing a null element throws NullPointerException.
        for (int i = 0; i < b.length; i++) b[i] = a.get(i);
        return b;
    }

    // zaktualizowana baza w katalogu aplikacji; "" gdy jeszcze jej nie ma (only_if_exists)
    public static String getUpdatedBasePath(Context ctx, String fnm, boolean only_if_exists) {
        // Path is <filesDir>/base/<fnm>; with only_if_exists false it is returned even when the
        // file is missing, so it can be used as a save target.
        File f = new File(new File(ctx.getFilesDir(), "base"), fnm);
        if (only_if_exists && !f.isFile()) return "";
        return f.getAbsolutePath();
    }

    // ------------------------------------------------------------------ pakowanie

    public static byte[] compress(byte[] bb) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(bb);
            // Closing the gzip stream writes the trailer; toByteArray before close would give an
            // incomplete archive.
            gz.close();
            return bos.toByteArray();
        } catch (Exception e) { return null; }
    }

    public static byte[] decompress(byte[] bb, int offset) {
        try {
            // offset skips leading bytes before the gzip data; a bad offset or corrupt data is
            // caught and gives null.
            return readAll(new GZIPInputStream(new ByteArrayInputStream(bb, offset, bb.length - offset)));
        } catch (Exception e) {
            Log.d("!! decompress", "" + e.getMessage());
            return null;
        }
    }

    // pliki baz sa szyfrowane powtarzanym kluczem XOR
    public static byte[] decrypt_buffer(byte[] bb) {
        byte[] r = new byte[bb.length];
        // XOR is its own inverse, so the same call encrypts and decrypts; the key repeats with
        // period KLUCZ_BAZY.length.
        for (int i = 0; i < bb.length; i++) r[i] = (byte) (bb[i] ^ KLUCZ_BAZY[i % KLUCZ_BAZY.length]);
        return r;
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    // ------------------------------------------------------------------ siec

    // serwer skanowania w chmurze
    public static String getScanServer() {
        // Base address of the cloud scan server; ping appends "/ping".
        return "https://scan.example";
    }

    // jak HTTP Androida: spacje i litery spoza ASCII w sciezce i zapytaniu kodowane procentowo
    static HttpURLConnection polacz(String url) throws Exception {
        URL u = new URL(url);
        // The multi-argument URI constructor quotes characters that are illegal in a URI, and
        // toASCIIString percent-encodes non-ASCII ones, so a space becomes %20, as ChmuraTest
        // needs for "zażółć plik.bin".
        u = new URL(new java.net.URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef()).toASCIIString());
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        // Connect timeout of 5 s and read timeout of 30 s; a timeout throws, and callers turn that
        // into their own failure value.
        c.setConnectTimeout(5000);
        c.setReadTimeout(30000);
        return c;
    }

    // POST, odpowiedz jako tekst; "" przy kazdym bledzie
    public static String sendPost(String url, byte[] body) {
        try {
            HttpURLConnection c = polacz(url);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            if (body != null) out.write(body);
            out.close();
            // Any status other than 200 gives "", the same as a network failure, so callers cannot
            // tell the two apart.
            if (c.getResponseCode() != 200) return "";
            InputStream in = c.getInputStream();
            try { return new String(readAll(in), StandardCharsets.UTF_8); } finally { in.close(); }
        } catch (Exception e) {
            Log.d("!! sendPost", url + " : " + e.getMessage());
            return "";
        }
    }

    // pobierz url do pliku; wyjatek gdy sie nie uda
    public static void saveUrl(String path, String url) throws Exception {
        HttpURLConnection c = polacz(url);
        // A non-200 status is thrown as IOException with the code and URL, so nothing is written.
        if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode() + " " + url);
        InputStream in = c.getInputStream();
        // A failed save is also thrown, so the caller sees a single failure path.
        try { if (!saveBinary(path, readAll(in))) throw new java.io.IOException("zapis " + path); } finally { in.close(); }
    }

    public static void ping(String tekst) {
        // The reply is discarded; a failure only shows in the log.
        sendPost(getScanServer() + "/ping", tekst.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ urzadzenie

    // pliki ponizej root (pusty: cala pamiec zewnetrzna), potem (app)<pakiet> dla aplikacji nie-systemowych
    public static String getFilesToScan(Context ctx, String root) {
        StringBuilder sb = new StringBuilder();
        try {
            // null or empty root means the whole external storage.
            if (root == null || root.isEmpty()) root = Environment.getExternalStorageDirectory().getAbsolutePath();
            ArrayList<File> pliki = new ArrayList<File>();
            listFiles(root, pliki);
            for (File f : pliki) sb.append(f.getAbsolutePath()).append("\n");
            for (ApplicationInfo ai : ctx.getPackageManager().getInstalledApplications(0)) {
                // Only non-system packages are listed, each as "(app)" plus the package name, the
                // form SCANNER.scanAndApk accepts in the tests.
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) sb.append("(app)").append(ai.packageName).append("\n");
            }
        } catch (Exception e) {
            // On an error the lines collected so far are still returned.
            Log.d("!! getFilesToScan", "" + e.getMessage());
        }
        return sb.toString();
    }

    // uprawnienia, o ktore prosi pakiet
    public static String getPackagePerm(Context ctx, String pakiet) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pakiet, PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the package asks for none; an unknown package
            // throws and gives "".
            if (pi.requestedPermissions == null) return "";
            StringBuilder sb = new StringBuilder();
            for (String p : pi.requestedPermissions) sb.append(p).append("\n");
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    public static void installApk(Context ctx, String path) {
        try {
            File f = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because ctx can be an application or service context, not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.d("!! installApk", "" + e.getMessage());
        }
    }

    public static void uninstallApp(Context ctx, String pakiet) {
        try {
            // ACTION_DELETE only opens the system uninstall prompt; the user has to confirm.
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pakiet));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.d("!! uninstallApp", "" + e.getMessage());
        }
    }

    public static String getMACAddress(String iface) {
        try {
            // getByName returns null for an unknown interface, and getHardwareAddress can return
            // null; either throws here and gives "".
            byte[] mac = NetworkInterface.getByName(iface).getHardwareAddress();
            StringBuilder sb = new StringBuilder();
            // Colon-separated upper-case hex, e.g. bytes 0x0A and 0xFF give "0A:FF".
            for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    public static String getIPAddress(boolean ipv4) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a.isLoopbackAddress()) continue;
                    // Four address bytes mean IPv4, sixteen mean IPv6; the first non-loopback
                    // match in enumeration order is returned.
                    boolean jest_v4 = a.getAddress().length == 4;
                    if (jest_v4 == ipv4) return a.getHostAddress();
                }
            }
        } catch (Exception e) { }
        return "";
    }

    public static String getDeviceName() {
        try { return Build.MANUFACTURER + " " + Build.MODEL; } catch (Exception e) { return ""; }
    }

    public static long getMemory(Context ctx) {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            // Total RAM in bytes; 0 if the service call fails.
            return mi.totalMem;
        } catch (Exception e) { return 0; }
    }

    public static String getAndroidVersion() {
        // The API level number, not the release name.
        return Integer.toString(Build.VERSION.SDK_INT);
    }
}
