/*
 * Runs a one-shot update of the app's data files in the background and shows its progress as a
 * growing text log. onCreate opens the data store, styles the label and log view, then starts
 * update_task. The task downloads and decompresses a repository descriptor, reads its "version",
 * fetches and saves two database files through UPDATER, and records the version in STORE only
 * after both are saved. It then compares the bundled APK version with the server's and may
 * download and install a new APK. The static ATOOLS.IS_UPDATING flag stops a second update from
 * starting while one runs, and text reaches the screen only through add2log.
 */
package com.pridavex.pridavex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

//**************************************************************************************************************************************************************************************************************************
public class pridavex_aktualizacja extends AppCompatActivity {
    static pridavex_aktualizacja static_aktualizacja   = null;
    // ---
    STORE ST     = null;
    /**
     * Application context; it is what UPDATER and ATOOLS.installApk receive.
     */
    Context CTX  = null;
    /**
     * Created in onCreate and used by the background task for every download, the saves, the
     * server version check and the report.
     */
    UPDATER UPD  = null;
    TextView tx_log = null;

    /**
     * Accumulated log text. The whole string is written back to tx_log on each addition, so it is
     * only touched inside UI-thread runnables.
     */
    String update_log = "";

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("!! pridavex_aktualizacja","onCreate");
        setContentView(R.layout.activity_pridavex_aktualizacja);

        CTX = this.getApplicationContext();
        UPD = new UPDATER(CTX);

        //---
        // (otwórz magazyn danych aplikacji)
        if (ST == null)
        {
            // The store is rooted at the app's private files directory, the same directory the
            // other screens open, so values such as base_version are shared with them.
            String dirPath = this.getFilesDir().getAbsolutePath();
            ST = new STORE(dirPath);
        }

        //---
        // etykieta
        TextView aktualizacja_label = (TextView) findViewById(R.id.textView_aktualizacja_label1);
        // One font is loaded from assets and shared by the label and the log view.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Metropolis-Regular.otf");
        aktualizacja_label.setTypeface(tf);
        aktualizacja_label.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);
        aktualizacja_label.setText("Aktualizacja");
        aktualizacja_label.setTextColor(Color.parseColor("#000000"));

        //---
        // pole log
        tx_log = (TextView) findViewById(R.id.textView_update_log);
        tx_log.setTypeface(tf);
        tx_log.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        tx_log.setTextColor(Color.parseColor("#000000"));

        //---
        start_async_update();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void click_zamknij_aktualizacje(View view)
    {
     // Calls the superclass directly because this class overrides onBackPressed with an empty
     // body. The view argument is not read, so a null view also works.
     super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void back_to_main()
    {
     // Posts the close to the UI thread so it can be requested from a background thread. Any
     // exception during the close is swallowed.
     this.runOnUiThread(new Runnable() {
         @Override
         public void run() {
             try
             {
                click_zamknij_aktualizacje(null);
             }
             catch (Exception e)
             {;}
         }
      });
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void add2log(String newlog, Boolean nnl)
    {
     // The arguments are copied into fields of the Runnable, and the append happens later on the
     // UI thread. For example, add2log("Baza 1...", false) followed by add2log("OK", true) yields
     // the single line "Baza 1...OK". A null nnl fails when unboxed, and the catch handles that.
     this.runOnUiThread(new Runnable() {
         String t      = newlog;
         Boolean do_nl = nnl;

         @Override
         public void run() {
             try
             {
              update_log += t;
              if (do_nl) {update_log+='\n';}
              tx_log.setText(update_log);
             }
             catch (Exception e)
             {
              Log.d("!! UPDATE_LOG error",e.getMessage());
             }
         }
      });
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // asynchroniczna aktualizacja
    public void start_async_update()
    {

     Log.d("!! start_async_update","Start");
     AsyncTask uo = new update_task();

     // From Honeycomb on, AsyncTask.execute uses a serial executor, so the thread pool executor is
     // requested explicitly to let this task run alongside other tasks. Older versions use plain
     // execute.
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
     {
      uo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
     }
     else
     {
      uo.execute();
     }

     // Logged as soon as the task is queued, not when the update finishes.
     Log.d("!! start_async_update","Done");
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
     // zablokowanie
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private class update_task extends AsyncTask<Void, Void, Void>
    {
        /**
         * The do/while(false) body runs exactly once. Only the path that completes normally falls
         * out to save_report, while each error path returns early and skips the report.
         */
        @Override
        protected Void doInBackground(Void... arg0)
        {
            do {

                try
                {
                 // If another update holds the flag, the task returns without clearing it, since
                 // the flag belongs to that update.
                 if (ATOOLS.IS_UPDATING)
                 {
                   Log.d("!! UPDATE (activity)","already updating.");
                   return null;
                 }
                 ATOOLS.IS_UPDATING = true;

                 add2log("Łączenie z serwerem aktualizacji...", false);
                 Log.d("!! update_task","Start");

                 // (pobierz rep)
                 byte[] rep = UPD.getFileFromRep("rep.mks.17","rep.mks.17");
                 // A missing descriptor and one shorter than 100 bytes are both treated as a
                 // connection failure. The log shows "Błąd" ("Error") and the flag is released.
                 if (rep==null||rep.length<100)
                 {
                  Log.d("!! update_task","NULL REP");
                  add2log("Błąd", true);
                  ATOOLS.IS_UPDATING = false;
                  return null;
                 }
                 add2log("OK", true);

                 // (rozpakuj)
                 int packed_len = rep.length;
                 // packed_len is kept only so the log can show the size before and after
                 // decompression.
                 rep = ATOOLS.decompress(rep,0);
                 Log.d("!! REP LENGTH",Integer.toString(packed_len)+"->"+Integer.toString(rep.length));

                 // (wyświetl długość repozytorium)
                 add2log("Repozytorium: "+Integer.toString(rep.length), true);

                 // (usuń bajty zerowe)
                 String json_line = "";
                 // Zero bytes are dropped before the bytes are decoded as text with the platform
                 // default charset. For example, the bytes '{', 0, '}' become "{}".
                 ArrayList<Byte> B = new ArrayList<Byte>();
                 for (int i=0; i<rep.length; i++) {if (rep[i]!=0) {B.add(rep[i]);}}
                 rep = ATOOLS.toByteArray(B);
                 json_line = new String(rep);

                 // (odczytaj wersję)
                 JSONObject jObj = new JSONObject(json_line);
                 // getString throws if "version" is absent. That lands in the outer catch, so no
                 // base is downloaded and base_version is left unchanged.
                 String vers = jObj.getString("version");

                 Log.d("!! REP VERSION",vers);
                 add2log("Wersja: "+vers, true);

                 // (pobierz bazy)
                 add2log("Baza 1...", false);
                 // Each base is downloaded, decompressed, and saved under its local name. The
                 // bases are fetched in order, and an exception in either one ends the task
                 // through the outer catch.
                 UPD.saveBase("android.dat", ATOOLS.decompress(UPD.getFileFromRep("android.dat_packed", "bin__1__android__2__dat.96.mks.17"), 0));
                 add2log("OK", true);

                 add2log("Baza 2...", false);
                 UPD.saveBase("andapk01.dat",ATOOLS.decompress(UPD.getFileFromRep("andapk01.dat_packed","bin__1__andapk01__2__dat.96.mks.17"),0));
                 add2log("OK", true);

                 // (nowa wersja dopiero po zapisaniu obu baz)
                 ST.setValue("base_version", vers);

                 // The base update counts as finished here. The APK check below has its own catch,
                 // so its failures are only logged and the report is still saved.
                 add2log("Aktualizacja zakończona.", true);

                 // (sprawdź wersję apka z plkiu wersji w assets)
                 try
                 {
                  InputStream in = getApplicationContext().getAssets().open("txt/apk_version.txt");
                  // available() is taken as the full length of the asset, and the whole file is
                  // read in one call.
                  byte[] buffer = new byte[in.available()];
                  in.read(buffer);
                  in.close();

                  String installed_v = new String(buffer);
                  // Both versions are reduced to their digits alone. For example, "1.2.3\n"
                  // becomes "123", so only the digit strings are compared.
                  installed_v = installed_v.replaceAll("[^0-9]","");
                  Log.d("!! INSTALLED.V",installed_v);

                  String server_v = UPD.get_apk_version_from_server();
                  server_v = server_v.replaceAll("[^0-9]","");
                  Log.d("!! SERVER.V",server_v);

                  // An empty server version skips the check. Any difference from the installed
                  // version, not only a higher one, triggers the download.
                  if (!server_v.isEmpty() && !installed_v.equals(server_v))
                  {
                   Log.d("!! UPDATE.APK", server_v);

                   String apkfile = UPD.download_apk();
                   // An empty path from download_apk means no file was obtained, and nothing is
                   // installed.
                   if (!apkfile.isEmpty())
                   {
                    // (instalacja)
                    Log.d("!! APK.PATH", apkfile);
                    ATOOLS.installApk(CTX, apkfile);
                   }
                  }

                 }
                 catch (Exception e)
                 {
                  Log.d("!! VERSION.TXT", e.getMessage());
                 }


                }
                catch (Exception e)
                {
                 // (błąd pobrania lub zapisu bazy: bez nowej wersji i raportu)
                 Log.d("!! update_task",e.getMessage());
                 // This catch is reached when the descriptor, its JSON, or either base fails.
                 // base_version is not written and no report is saved.
                 add2log("Błąd", true);
                 ATOOLS.IS_UPDATING = false;
                 return null;
                }
            }
            while (false);
            // Reached only after both bases were saved. The flag is released after the report is
            // written.
            UPD.save_report();
            ATOOLS.IS_UPDATING = false;
            return null;
        }

        /**
         * Both methods are empty; the task shows its progress only through add2log.
         */
        protected void onProgressUpdate(Integer... progress) {}
        protected void onPostExecute(Long result)            {}
    }

}
