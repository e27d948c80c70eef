package com.pridavex.pridavex;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks installed apps and files, caches each file verdict by SHA-1 for the current run and
 * collects the detections that save_report writes out.
 */
public class SCANNER {

    /**
     * Maps a lowercase hex SHA-1 to its verdict, where "" means the file was already found clean.
     * init clears it, so it only lasts for one scan_device run.
     */
    Map SCAN_RES_MAP = null;
    STORE ST = null;
    SETTINGS STGS = null;
    Context CTX = null;
    String scan_date = "";
    /**
     * Stays -1 until scan_device sets it to the number of listed entries, and save_report prints
     * it unchanged.
     */
    int i_FILE = -1;
    public ArrayList<infekcja_item> INFEKCJE = new ArrayList<infekcja_item>();

    /**
     * Holds the lowercased lines of the decrypted base. Lines containing "[excl]" are exclusions
     * and every other non-empty line is a name fragment to flag.
     */
    String[] malicious_apps = {};
    boolean g_check_perm =true;

    public SCANNER(Context nCTX){
        CTX = nCTX;
        ensure_st();
        init();
    }

    public void ensure_st(){
        if(ST == null) {
            String rootdir = CTX.getFilesDir().getAbsolutePath();
            ST = new STORE(rootdir);
        }
        if(STGS == null) {
            STGS = new SETTINGS(CTX);
        }
    }
    public void add_infekcja(String plik, String wirus, String akcja){
        infekcja_item tmp = new infekcja_item();
        tmp.plik = plik;
        tmp.wirus = wirus;
        tmp.akcja = akcja;
        INFEKCJE.add(tmp);
    }
    /**
     * Resets the cache, the detection list and the report date, then reloads the app list.
     * scan_device calls this on every run, so nothing carries over from a previous run.
     */
    public void init(){
        SCAN_RES_MAP = new HashMap();
        INFEKCJE = new ArrayList<infekcja_item>();
        scan_date = ATOOLS.get_today();
        i_FILE = -1;

        reloadScanengine(); 
    }

    /**
     * Returns 40 lowercase hex chars for a 20-byte digest, or "" if the digest cannot be made or
     * bb is null.
     */
    public static String do_sha1(byte[] bb) {
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA1");
            crypt.update(bb, 0, bb.length);
            Formatter formatter = new Formatter();
            for (byte b : crypt.digest()) {
                formatter.format("%02x", b);
            }
            return formatter.toString();
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * The test-string search only runs on buffers under 300 bytes. The bytes are decoded with the
     * default charset and a match anywhere counts.
     */
    public synchronized String internal_scan_buffer(byte[] bb){
        String xx = "X5O!P%@AP[4\\PZX54(P^)7CC)7}";
        xx += "$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
        try{
            if(bb.length<300) {
                String ss = new String(bb);
                if (ss.indexOf(xx) >= 0)
                    return "EICAR.TestFile.1";
            }
        }catch(Exception e){
            Log.d("!! internal_scan_buffer", (e.getMessage()!=null)?e.getMessage():"pusto");
        }
        return "";
    }

    /**
     * An entry starting with "(app)" names an installed app rather than a file path. Returns ""
     * when nothing is found.
     */
    public synchronized String scan(String fnm1){

        String df_res = "";
        String fsha1 = "";
        try{
            if(fnm1.indexOf("(app)") == 0) {
                df_res = "";
                // The name-list check runs first. A hit excluded by ST.isExcluded falls through to
                // the permission check instead of being reported.
                if(this.STGS.skanowanie_aplikacji)df_res = this.scanAndApk(fnm1);
                if((!df_res.isEmpty())&&(!ST.isExcluded(fnm1,df_res)))return df_res;
                if(this.STGS.kontrola_uprawnien)df_res = this.scanPerm(fnm1);
                if((!df_res.isEmpty())&&(!ST.isExcluded(fnm1,df_res)))return df_res;
                return "";
            } 

            // This size limit is checked before the whole file is read into memory.
            if(ATOOLS.get_file_size(fnm1)>20623360)return "";
            byte[] bb = ATOOLS.loadBinaryFile(fnm1);
            if(bb == null)return "";

            fsha1 = do_sha1(bb);

            String fsha1_lc = fsha1.toLowerCase();

            if(
                (fsha1_lc.equals("3395856ce81f2b7382dee72602f798b642f14140"))||
                (fsha1_lc.equals("bec1b52d350d721c7e22a6d4bb0a92909893a3ae"))||
                (fsha1_lc.equals("a105f104ddd25869f1b81a64f19752afedd45422"))||
                (fsha1_lc.equals("9332acb909426bb297950c4d54f401a43b065368"))||
                (fsha1_lc.equals("fbaa1525a4913d6e4eedcaeace24328926350f2b"))||
                (fsha1_lc.equals("3aa7d02bef485987d92fa65208c8d06bd6029077"))||
                (fsha1_lc.equals("f10b2ede913eb0286b393d2c5575eaa3a40e0f77"))||
                (fsha1_lc.equals("b195fb177a10f511a1f9c3364a85640be013f2e4"))||
                (fsha1_lc.equals("bec1b52d350d721c7e22a6d4bb0a92909893a3ae"))||
                (fsha1_lc.equals("1d86d0e3cd832e7fa2077eaa3faff41951467b8d"))||
                (fsha1_lc.equals("3a5a91b58bb38454dedd90c2fc498a29a4def82c"))||
                (fsha1_lc.equals("2481fb4ebcc232e0e061b79470b10a9ee1fac07e"))||
                (fsha1_lc.equals("d27265074c9eac2e2122ed69294dbc4d7cce9141"))
            )return "EICAR.TestFile";

            if(
                    (fsha1_lc.equals("e76cce5e4ff70bc32bb4decaa924c6f95335cffc"))||
                    (fsha1_lc.equals("bb289beec351c5a0c5a18a821db9cf6cc7a1cf5b"))
            )return "Arcabit.TestFile";

            // The built-in check runs after the hash lists and before the cache.
            df_res = internal_scan_buffer(bb);
            if(!df_res.isEmpty())return df_res;

            // A cached "" also returns here, so a duplicate file in the same run does not trigger
            // a second cloud query.
            if(SCAN_RES_MAP.containsKey(fsha1))return (String)SCAN_RES_MAP.get(fsha1);

            if(STGS.skanowanie_w_chmurze){
                // Requiring more than 4 bytes keeps the bb[3] read in bounds.
                if(bb.length>4 && bb.length<52480000){
                    // ELF, ZIP/APK, OLE and MZ executables are checked in the cloud
                    if (
                            (bb[1]==(byte)0x45 && bb[2]==(byte)0x4c && bb[3]==(byte)0x46)||
                                    (bb[0]==(byte)0x50 && bb[1]==(byte)0x4b)||
                                    (bb[0]==(byte)0xd0 && bb[1]==(byte)0xcf)||
                                    (bb[0]==(byte)0x4d && bb[1]==(byte)0x5a)
                            ){

                        // If do_sha1 failed it returned "", which skips the cloud lookup.
                        if(fsha1.length()==40){
                            ATOOLS.hexStringToByteArray(fsha1);
                            String res;
                            // A "send" reply requests the file body. A "v:" reply carries the
                            // verdict after the prefix. Any other reply of two or more chars ends
                            // up cached as clean, while a shorter one throws and goes uncached.
                            res = ATOOLS.sendPost(ATOOLS.getScanServer()+"/check?sha1="+fsha1+"&fnm="+fnm1+"&guid=ANDROID_GENERIC",null);
                            if(res.equals("send")){
                                // If compression returns null nothing is uploaded, and the file is
                                // cached as clean.
                                byte[] bbgz = ATOOLS.compress(bb);
                                if(bbgz != null){
                                    res = ATOOLS.sendPost(ATOOLS.getScanServer()+"/scan?sha1="+fsha1+"&fnm="+fnm1+"&guid=ANDROID_GENERIC",bbgz);
                                    if(res.substring(0,2).equals("v:")){
                                        res = res.substring(2);
                                        SCAN_RES_MAP.put(fsha1,res);
                                        return res;
                                    }

                                }
                            }else{
                                if(res.substring(0,2).equals("v:")){
                                    res = res.substring(2);
                                    SCAN_RES_MAP.put(fsha1,res);
                                    return res;
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            // blad (np. chmury) nie jest wynikiem: bez zapamietania, plik sprawdzany ponownie
            Log.d("!! scan", fnm1+" : "+e.getMessage());
            return "";
        }
        // Every file without a verdict is marked clean for the rest of the run.
        SCAN_RES_MAP.put(fsha1,"");
        return "";
    }
    public String getUpdatedBasePath(String fnm){
        return ATOOLS.getUpdatedBasePath(this.CTX,fnm,true);
    }
    public String getTmpPath(String fnm){
        // This only builds the path and creates nothing on disk.
        File file = new File(CTX.getCacheDir() + "/temp", fnm);
        return file.getAbsolutePath();
    }
    /**
     * Reads the asset in a single read sized by available(). Returns null on IOException.
     */
    public byte[] getDefaultBase(String fnm){
        try{
            AssetManager am = CTX.getAssets();
            InputStream istr = am.open("base/"+fnm);
            byte[] buffer = new byte[istr.available()];
            istr.read(buffer);
            istr.close();
            return buffer;

        }catch(IOException e){
            Log.d("!! getDefaultBase", (e.getMessage()!=null)?e.getMessage():"pusto");
        }
        return null;
    }
    /**
     * An updated base file is used whenever getUpdatedBasePath gives a non-empty path. Otherwise
     * the packaged asset is used.
     */
    public byte[] getBase(String fnm){
        try{
            String ufnm = getUpdatedBasePath(fnm);
            if(!ufnm.isEmpty()){
                return ATOOLS.loadBinaryFile(ufnm);
            }

            return getDefaultBase(fnm);


        }catch(Exception e){
            Log.d("!! getBase", (e.getMessage()!=null)?e.getMessage():"pusto");
        }

        return null;
    }
    /**
     * On failure malicious_apps keeps its previous value, which starts as an empty array. In that
     * state scanAndApk flags nothing and scanPerm returns early.
     */
    public boolean reloadScanengine(){
        try{
            byte[] bb;
            bb = getBase("andapk01.dat");
            bb = ATOOLS.decrypt_buffer(bb);
            // Stripping CR and lowercasing lets the lines match lowercased names regardless of the
            // file's line endings.
            String aa[] = (new String(bb)).replace("\r", "").toLowerCase().split("\n");
            malicious_apps = aa;
            return true;

        } catch (Exception e) {
            Log.d("!! reloadScanengine", (e.getMessage()!=null)?e.getMessage():"pusto");
        }
        return false;
    }

    public String scanPerm(String fnm1){
        String r = "";
        if(!g_check_perm)return r;
        // Fewer than two lines is treated as no base loaded, so the check is skipped.
        if(malicious_apps.length<2)return r;
        if(fnm1.indexOf("(app)")==0)fnm1 = fnm1.substring(5);
        if(isAppExcluded(fnm1))return r;
        r = ATOOLS.getPackagePerm(CTX, fnm1);
        // SEND_SMS is the only permission that gets flagged.
        if(r.indexOf("SEND_SMS")>=0){
            ATOOLS.ping("[android][perm_SEND_SMS]"+fnm1);
            r = "Aplikacja moze wysylac SMS-y";
            return r;
        }
        r="";
        return r;
    }

    /**
     * The compared name still includes the "(app)" prefix, and any non-exclusion line contained in
     * it counts as a hit.
     */
    public String scanAndApk(String fnm1){
        String r = "";
        String t = fnm1.toLowerCase();
        for(int i = 0;i<malicious_apps.length;i++){
            if(malicious_apps[i].isEmpty())continue;

            if(malicious_apps[i].indexOf("[excl]")>=0)continue;
            if(t.indexOf(malicious_apps[i])>=0){
                r = "Potencjalnie niechciana aplikacja";
                return r;
            }
        }
        r = "";
        return r;
    }
    /**
     * The match runs the other way from scanAndApk: the exclusion line must contain the whole
     * lowercased name.
     */
    public boolean isAppExcluded(String fnm1){
        String t = fnm1.toLowerCase();
        for(int i = 0;i<malicious_apps.length;i++){
            if(malicious_apps[i].isEmpty())continue;
            if(malicious_apps[i].indexOf("[excl]")<0)continue;
            if(malicious_apps[i].indexOf(t)>=0){
                return true;
            }
        }
        return false;
    }

    public void save_report(){
        try{
            // The log name ends in "0302" when there were detections and "0301" otherwise.
            String fnm = ST.get_log_name(scan_date,(INFEKCJE.size()>0)?"0302":"0301");

            JSONObject params = new JSONObject();
            params.put("date",scan_date);
            params.put("title","Skanowanie urządzenia");

            JSONArray report = new JSONArray();
            JSONObject rec = new JSONObject();

            rec = new JSONObject();
            rec.put("event","Skanowane ścieżki");
            rec.put("id","scanned_paths");
            rec.put("value","Całe urządzenie");
            report.put(rec);

            rec = new JSONObject();
            rec.put("event","Liczba przeskanowanych obiektów");
            rec.put("id","scanned_count");
            // This is the count after splitting, so an empty listing still counts as one entry.
            rec.put("value",Integer.toString(i_FILE));
            report.put(rec);

            if(INFEKCJE.size()==0){
                rec = new JSONObject();
                rec.put("event","Nie wykryto infekcji.");
                rec.put("value","");
                report.put(rec);
            }else{
                rec = new JSONObject();
                rec.put("event","Liczba infekcji");
                rec.put("id","infected_count");
                rec.put("value",Integer.toString(INFEKCJE.size()));
                report.put(rec);
            }
            rec = new JSONObject();
            rec.put("event","Wersja bazy wirusów");
            rec.put("value",ATOOLS.formatDate(ST.base_version()));
            report.put(rec);

            if(INFEKCJE.size()>0){
                JSONArray aInfekcjeJS = new JSONArray();
                JSONArray arr = new JSONArray();
                JSONObject jobj = new JSONObject();

                JSONArray labels = new JSONArray();
                labels.put("Infekcja");
                labels.put("Akcja");
                labels.put("Plik");
                arr.put(labels);

                for(int i = 0;i<INFEKCJE.size();i++){
                    labels = new JSONArray();
                    labels.put(INFEKCJE.get(i).wirus);
                    labels.put(INFEKCJE.get(i).akcja);
                    labels.put(INFEKCJE.get(i).plik);
                    arr.put(labels);

                    jobj = new JSONObject();
                    jobj.put("action","noaction");
                    jobj.put("virus", INFEKCJE.get(i).wirus);
                    jobj.put("file", INFEKCJE.get(i).plik);
                    jobj.put("date_txt",this.scan_date);
                    aInfekcjeJS.put(jobj);
                }
                report.put(arr);
                ST.save_infections_list(aInfekcjeJS);
            } else{
                // Passing null replaces the stored list when nothing was found.
                ST.save_infections_list(null);
            }

            JSONObject logobj = new JSONObject();
            logobj.put("params",params);
            logobj.put("report",report);


            ST.save_log(fnm, logobj.toString(2));
        }catch(Exception e){
            Log.d("!! save_report",e.getMessage());
        }
    }
    volatile Boolean IS_SCANNING = false;
    /**
     * Because this shares the lock with scan, a caller waits until the file currently being
     * scanned is done.
     */
    public synchronized Boolean is_scanning(){
        return this.IS_SCANNING;
    }

    public void scan_device(){
        int i;
        this.IS_SCANNING = true;
        Log.d("!! SCAN_DEVICE", "START");
        ATOOLS.IS_SCANNING = this.IS_SCANNING;
        String all_files;
        all_files = ATOOLS.getFilesToScan(this.CTX, "");

        String aa[] = all_files.split("\n");

        // init runs after the listing, so the cache, the detections and the app list are fresh for
        // this run.
        init();
        i_FILE = aa.length;

        for(i = 0; i<aa.length;i++){
            String res = "";
            res = scan(aa[i]);

            Log.d("!! SCAN_DEVICE", aa[i]+" : " + res);

            if(!res.isEmpty()){
                add_infekcja(aa[i],res,"Brak akcji");
            }
        }
        ST.setValue("last_scan",ATOOLS.getNow());
        save_report();

        ATOOLS.IS_SCANNING = false;
        Log.d("!! SCAN_DEVICE", "DONE");
        this.IS_SCANNING = false;
    }

    /**
     * Each item holds one detection: the path or app entry, the verdict and the action text.
     */
    class infekcja_item{
        public String plik;
        public String wirus;
        public String akcja;
        // zaznaczona do leczenia na liscie ekranu skanowania
        public boolean leczyc = true;
    }
}
