/*
 * Runs a file scan on a background AsyncTask, shows its progress and lists the detected infections
 * so the user can ignore or remove them. onCreate builds the views and asks for storage permission
 * when needed, and start_scan then creates a fresh SCANNER and launches scan_files_task. That task
 * loads a newline-separated path list into FILES and calls SCAN_NEXT_FILE while advancing the
 * shared index scanner.i_FILE, posting every view change through runOnUiThread. Cleaning runs in
 * leczenie_task, which reads the checked rows, uninstalls "(app)" entries or deletes files, and
 * then rescans through koniec_leczenia. ATOOLS.IS_SCANNING is set while either task runs.
 */
package com.pridavex.pridavex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class pridavex_skanowanie extends AppCompatActivity {
    TextView tx_przeskanowane = null;
    TextView tx_zainfekowane = null;
    ProgressBar progress_bar = null;
    TextView tx_label_postep = null;
    final Handler handler = new Handler();
    Timer timer;
    TimerTask timerTask;
    ListView lista = null;
    ListaInfekcjiAdapter adapter = null;
    Button button_wylecz = null;
    SCANNER scanner = null;
    STORE ST = null;
    SETTINGS STGS = null;
    /**
     * Paths from ATOOLS.getFilesToScan split on newlines; scanner.i_FILE indexes it and its length
     * is the progress denominator.
     */
    String FILES[] = null;
    Context CTX = null;
    String log_name = "";
    String CURRENT_SCANNED_FILE_1 = null;
    /**
     * Starting at -1 makes the first progress update refresh the list, because any real size
     * differs from it.
     */
    int LAST_INFECTIONS_COUNT = -1;

    void SLEEP(int milisec) {
        try {
            Thread.sleep(milisec);
        } catch (Exception sleep_error) {

        }
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none; e.g.
     * "/sdcard/Download/x.apk" gives "x.apk", while "(app)com.example" comes back unchanged.
     */
    String just_filename(String plik) {
        int poz = plik.lastIndexOf("/");
        if (poz<0) {
            poz = 0;
        } else {
            poz++;
        }
        return plik.substring(poz);
    }

    void ensure_settings() {
        if (STGS==null) {
            STGS = new SETTINGS(getApplicationContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CTX = getApplicationContext();
        // A scanner exists before the adapter is attached, so getCount and getView have INFEKCJE
        // to read; start_scan later replaces it with a new one.
        scanner = new SCANNER(getApplicationContext());
        scanner.init();
        ensure_settings();
        if (ST==null) {
            ST = new STORE(CTX.getFilesDir().getAbsolutePath());
        }
        setContentView(R.layout.activity_pridavex_skanowanie2);
        button_wylecz = (Button)findViewById(R.id.button_wylecz);
        tx_przeskanowane = (TextView)findViewById(R.id.textView_przeskanowane);
        tx_zainfekowane = (TextView)findViewById(R.id.textView_zainfekowane);
        tx_zainfekowane.setText("");
        tx_przeskanowane.setText("");

        TextView title = (TextView) findViewById(R.id.textView_skanowanie_label1);
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Metropolis-Regular.otf");
        title.setTypeface(face);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setText("Skanowanie");
        title.setTextColor(Color.parseColor("#000000"));

        progress_bar = (ProgressBar)findViewById(R.id.progressBar_skanowanie);
        // The bar counts in tenths of a percent; update_progress_in_ui scales scanned/all onto
        // 0..1000.
        progress_bar.setMax(1000);

        tx_label_postep = (TextView)findViewById(R.id.textView_skanowanie_plik);
        tx_label_postep.setTypeface(face);
        tx_label_postep.setTextColor(Color.parseColor("#000000"));

        lista = (ListView)findViewById(R.id.list_skanowanie);
        adapter = new ListaInfekcjiAdapter();
        lista.setAdapter(adapter);

        // From API 23 storage access is granted at runtime, so when it is missing the scan is
        // deferred to onRequestPermissionsResult instead of starting here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                // skanowanie po odpowiedzi (onRequestPermissionsResult)
                return;
            }
        }
        start_scan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The scan starts whatever the answer was, without reading grantResults.
        start_scan();
    }

    /**
     * Posts the refresh to the UI thread so worker threads can call it; adapter changes must be
     * announced on the thread that draws the list.
     */
    synchronized void update_list() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {

                }
            }
        });
    }

    void toast_center(String tekst) {
        Toast toast = Toast.makeText(getApplicationContext(),tekst,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.show();
    }

    /**
     * Refused while ATOOLS.IS_SCANNING is set. The full path and virus name are read back from the
     * row's views, the first INFEKCJE entry matching both is removed (break stops after one), the
     * pair is saved as an exclusion in STORE, and a new scan is started.
     */
    public void click_ignoruj(View v) {
        try {
            if (ATOOLS.IS_SCANNING) {
                toast_center("Poczekaj na zakończenie skanowania.");
                return;
            }
            ConstraintLayout obj = (ConstraintLayout)v.getParent();
            TextView obj_filename = (TextView)obj.findViewById(R.id.textView_lista_infekcji_filename_full);
            TextView obj_wirus = (TextView)obj.findViewById(R.id.textView_lista_infekcji_wirus);
            String filename = obj_filename.getText().toString();
            String wirus = obj_wirus.getText().toString();
            Log.d("!! IGNORUJ", filename+":"+wirus);
            for(int a=0;a<scanner.INFEKCJE.size();++a) {
                if (scanner.INFEKCJE.get(a).wirus.equals(wirus) && scanner.INFEKCJE.get(a).plik.equals(filename)) {
                    scanner.INFEKCJE.remove(a);
                    break;
                }
            }
            update_list();
            ST.addExclusion(filename,wirus,true);
            koniec_leczenia();

        } catch (Exception e) {
            Log.d("!! click_ignoruj error:",e.getMessage());
        }
    }

    /**
     * Must run on the UI thread because it touches views. Replacing the scanner drops the previous
     * results; update_progress_in_ui("",0,1,0) clears both counters and sets the bar to 0*1000/1 =
     * 0.
     */
    public void start_scan () {
        button_wylecz.setVisibility(View.INVISIBLE);
        tx_label_postep.setText("Przygotowanie do skanowania...");
        tx_label_postep.setTextSize(16);
        tx_label_postep.setTextColor(Color.parseColor("#000000"));
        scanner = new SCANNER(CTX);
        scanner.init();
        LAST_INFECTIONS_COUNT = -1;
        update_progress_in_ui("",0,1,0);
        adapter.notifyDataSetChanged();

        start_async_scan();
    }

    /**
     * The entry is appended on the UI thread, so INFEKCJE changes on the same thread that the list
     * view reads it from; SCAN_NEXT_FILE waits for the size to grow before it continues.
     */
    synchronized void add_infekcja(String filename, String _wirus, String _akcja) {
        runOnUiThread(new Runnable() {
            String plik = filename;
            String wirus = _wirus;
            String akcja = _akcja;
            @Override
            public void run() {
                scanner.add_infekcja(plik,wirus,akcja);
               update_progress_in_ui("",scanner.i_FILE,FILES.length,scanner.INFEKCJE.size());
            }
        });
    }

    /**
     * Synchronized on the activity, so at most one scan call runs at a time.
     */
    public synchronized String scan_file(String sciezka) {
        return scanner.scan(sciezka);
    }

    /**
     * super.onBackPressed skips the empty override below and finishes the activity; isFinishing
     * then ends the scan loop in scan_files_task.
     */
    public void click_zakoncz_skanowanie(View v) {
        stop_scan();
        scanner.save_report();
        super.onBackPressed();
    }

    /**
     * A visible position returns its existing child view; any other position gets a row newly
     * built by the adapter, whose checkbox reflects the infection's stored leczyc flag.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, listView.getChildAt(pos), listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    public void click_wylecz(View v) {
        try {
            start_async_leczenie();
        } catch (Exception e) {
            Log.d("!! click_wylecz",e.getMessage());
        }
    }

    public void start_async_leczenie() {
        // Hiding the button keeps a second cleaning task from being started; on HONEYCOMB and
        // later the thread pool executor lets the task run in parallel rather than on the shared
        // serial executor.
        button_wylecz.setVisibility(View.INVISIBLE);
        AsyncTask task = new leczenie_task();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Posted to the UI thread because start_scan updates views and this is called from
     * leczenie_task's background thread.
     */
    void koniec_leczenia() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                start_scan();
            }
        });
    }

    /**
     * Stores the final infection count under "infections" and shows the cleaning button only when
     * at least one infection remains.
     */
    public void stop_scan() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tx_label_postep.setTextSize(20);
                ST.setValue("infections",scanner.INFEKCJE.size());
                if (scanner.INFEKCJE.size()>0) {
                    tx_label_postep.setText("Wykryto zagrożenia");
                    tx_label_postep.setTextColor(Color.parseColor("#ED1C00"));
                    button_wylecz.setVisibility(View.VISIBLE);
                } else {
                    tx_label_postep.setText("Skanowanie zakończone");
                    tx_label_postep.setTextColor(Color.parseColor("#008D25"));
                }
            }
        });
    }

    public synchronized void set_current_scanned1(String plik) {
        CURRENT_SCANNED_FILE_1 = plik;
    }

    public synchronized String get_current_scanned1() {
        return CURRENT_SCANNED_FILE_1;
    }

    /**
     * Row count follows scanner.INFEKCJE; getItem and getItemId return fixed values, so rows are
     * addressed only by position in getView.
     */
    class ListaInfekcjiAdapter extends BaseAdapter {
        @Override
        public synchronized int getCount() {
            return scanner!=null? scanner.INFEKCJE.size(): 0;
        }

        @Override
        public synchronized Object getItem(int position) {
            return null;
        }

        @Override
        public synchronized long getItemId(int position) {
            return 0;
        }

        @Override
        public synchronized View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // its own checkbox listener bound to the current infection.
            View _view = getLayoutInflater().inflate(R.layout.listainfekcje_layout,null);
            TextView v_plik = (TextView)_view.findViewById(R.id.textView_lista_infekcji_plik);
            TextView v_wirus = (TextView)_view.findViewById(R.id.textView_lista_infekcji_wirus);
            TextView v_filename = (TextView)_view.findViewById(R.id.textView_lista_infekcji_filename_full);
            Button v_button_usun = (Button)_view.findViewById(R.id.button_ignoruj);
            CheckBox v_checkbox = (CheckBox)_view.findViewById(R.id.checkBox_clean);
            // zaznaczenie zapamietane w infekcji: wiersz zbudowany od nowa (przewiniecie) go nie traci
            final SCANNER.infekcja_item infekcja = scanner.INFEKCJE.get(position);
            v_checkbox.setChecked(infekcja.leczyc);
            v_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton przycisk, boolean zaznaczony) {
                    infekcja.leczyc = zaznaczony;
                }
            });

            v_plik.setText(just_filename(scanner.INFEKCJE.get(position).plik));
            v_wirus.setText(scanner.INFEKCJE.get(position).wirus);
            v_filename.setText(scanner.INFEKCJE.get(position).plik);
            // The ignore button stays only on entries whose path starts with "(app)"; on all other
            // rows GONE hides it and frees its space.
            if (scanner.INFEKCJE.get(position).plik.indexOf("(app)")!=0) {
                v_button_usun.setVisibility(View.INVISIBLE);
                v_button_usun.setVisibility(View.GONE);
            }
            return _view;
        }
    }

    /**
     * E.g. scanned 250 of all 1000 gives 250*1000/1000 = 250, a quarter-full bar. An empty or null
     * filename keeps the previous label, and the list is refreshed only when the infection count
     * has changed since the last call.
     */
    void update_progress_in_ui(final String filename, final int scanned, final int all, final int infected) {
        runOnUiThread(new Runnable() {
             @Override
            public void run() {
                 try {
                     if (scanned > 0) {
                         tx_przeskanowane.setText("Przeskanowane obiekty: " + scanned);
                     } else {
                         tx_przeskanowane.setText("");
                     }
                     if (infected>0) {
                         tx_zainfekowane.setText("Zainfekowane obiekty: "+infected);
                     } else {
                         tx_zainfekowane.setText("");
                     }
                     progress_bar.setProgress(scanned*1000/all);
                     if (filename!=null && !filename.isEmpty()) {
                         tx_label_postep.setText(just_filename(filename));
                     }
                     if (scanner.INFEKCJE.size() != LAST_INFECTIONS_COUNT) {
                         LAST_INFECTIONS_COUNT = scanner.INFEKCJE.size();
                         update_list();
                     }
                 } catch (Exception update_progress_in_ui_runnable) {
                     Log.d("!! update_progress_in_ui runnable error",update_progress_in_ui_runnable.getMessage());
                 }
            }
        });

    }

    /**
     * Runs on the scan thread; an empty string from scan_file means no infection was found. The
     * index is advanced last, after any new infection has been added.
     */
    void SCAN_NEXT_FILE() {
        try {
            String plik = FILES[scanner.i_FILE];
            update_progress_in_ui(plik,scanner.i_FILE,FILES.length,scanner.INFEKCJE.size());
            String wirus = scan_file(plik);
            if (!wirus.isEmpty()) {
                int size1 = scanner.INFEKCJE.size();
                add_infekcja(plik,wirus,"Brak akcji");
                // wait until the UI thread has added the infection
                while (scanner.INFEKCJE.size() == size1) {
                    SLEEP(10);
                }
            }
            // Short pause between files before moving to the next index.
            SLEEP(10);
            scanner.i_FILE++;
        } catch (Exception e) {
            Log.d("!! SCAN_NEXT_FILE error",e.getMessage());
        }
    }

    public void start_async_scan() {
        AsyncTask task = new scan_files_task();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute(new Void[0]);
        }
    }

    @Override
    public void onBackPressed() {
    }

    private class scan_files_task extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Setting the flag here makes click_ignoruj refuse to act for the whole scan.
                ATOOLS.IS_SCANNING = true;
                String allfiles = ATOOLS.getFilesToScan(CTX,"");
                FILES = allfiles.split("\n");
                scanner.i_FILE = 0;
                // "Zakończ" (finish) przerywa skanowanie
                while(scanner.i_FILE<FILES.length && !isFinishing()) {
                    SCAN_NEXT_FILE();
                }
                // The timestamp is stored after the loop, including when the loop was cut short by
                // finishing the activity.
                ST.setValue("last_scan",ATOOLS.getNow());
                update_progress_in_ui("",scanner.i_FILE,FILES.length,scanner.INFEKCJE.size());
                Log.d("KONIEC_SKANOWANIA",Integer.toString(scanner.i_FILE)+":"+Integer.toString(scanner.INFEKCJE.size()));
                stop_scan();
                ATOOLS.IS_SCANNING = false;
            } catch (Exception e) {
                Log.d("**** scan_files_task",e.getMessage());
            }
            // Cleared again after the catch, so the flag is reset even when the scan throws.
            ATOOLS.IS_SCANNING = false;
            return null;
        }

        protected void onProgressUpdate( Integer... values) {
        }

        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Walks every list position and acts only on rows whose checkbox is checked. For "(app)"
     * entries the first five characters are stripped to get the name passed to
     * ATOOLS.uninstallApp, e.g. "(app)com.example" becomes "com.example"; any other path is
     * deleted if the file exists.
     */
    private class leczenie_task extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                ATOOLS.IS_SCANNING = true;
                CheckBox c_box;
                View view;
                for (int a=0;a<lista.getCount();++a) {
                    view = getViewByPosition(a, lista);
                    c_box = (CheckBox)view.findViewById(R.id.checkBox_clean);
                    if (c_box.isChecked()) {
                        TextView v_filename = (TextView)view.findViewById(R.id.textView_lista_infekcji_filename_full);
                        String fileName = v_filename.getText().toString();
                        // Progress here counts list positions; infected is passed as 0, so the
                        // infection counter line is cleared during cleaning.
                        update_progress_in_ui(fileName,a,lista.getCount(),0);
                        try {
                            if (fileName.indexOf("(app)")==0) { //App
                                String aname = fileName.substring(5);
                                ATOOLS.uninstallApp(CTX,aname);
                            } else { //Plik inny
                                File plik = new File(fileName);
                                if (plik.exists()) {
                                    plik.delete();
                                }
                            }

                        } catch (Exception e2) {
                            // A failure on one entry is logged and the loop moves on to the
                            // remaining rows.
                            Log.d("!! CLEAN",fileName+" : "+e2.getMessage());
                        }
                        SLEEP(10);
                    }
                }
                // After cleaning, the report is saved and a full rescan rebuilds the list; the
                // outer catch also rescans, so the list is rebuilt after a failed run too.
                scanner.save_report();
                koniec_leczenia();
                ATOOLS.IS_SCANNING = false;
            } catch (Exception e) {
                Log.d("**** leczenie_task",e.getMessage());
                koniec_leczenia();
                ATOOLS.IS_SCANNING = false;
            }
            return null;
        }

        protected void onProgressUpdate( Integer... values) {
        }

        protected void onPostExecute(Long result) {
        }
    }

}
