/*
 * Runs the app's main status screen. onCreate styles the labels and starts the background work: a
 * service, a foreground service, an hourly job, an async status loop and, if enough time has
 * passed, an update thread. setState turns STORE, SERIAL, the ATOOLS scanning flag and has_cloud
 * into the status image and four text lines. onResume, the status loop and the timer task all call
 * setState. The loop pings the scan server every cycle, flips has_cloud and asks the UI thread to
 * redraw and to act on a pending scan request. ensure_store must run before anything reads ST.
 */
package com.pridavex.pridavex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MksVirActivity extends AppCompatActivity {

    /**
     * Filled by start_timer_setState, which needs initializeTimerTask_setState to build timerTask
     * before scheduling it.
     */
    Timer timer;
    TimerTask timerTask;

    /**
     * Created lazily by ensure_store and ensure_serial. setState and the status loop read ST, and
     * update_days_left reads SRL, so both must exist before those run.
     */
    STORE ST = null;
    SERIAL SRL = null;

    /**
     * Bound to the thread that builds the activity, the main thread, so timer callbacks posted
     * through it touch views safely.
     */
    final Handler handler = new Handler();

    TextView tx_status = null;
    TextView tx_baza = null;
    TextView tx_skanowanie = null;
    TextView tx_abonament = null;

    /**
     * Written by the status_task background thread and read on the UI thread through
     * has_connection. It starts true, so the first draw shows the cloud as reachable until a ping
     * fails.
     */
    Boolean has_cloud = true;

    /**
     * Recreates ST if needed and redraws, so coming back from the scan, update or settings screens
     * shows current data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ensure_store();
        setState();
    }

    void ensure_store() {
        if (ST == null) {
            // STORE is rooted in the app's private files directory.
            String cp = getApplicationContext().getFilesDir().getAbsolutePath();
            ST = new STORE(cp);
        }
    }

    void ensure_serial() {
        if (SRL == null) {
            SRL = new SERIAL(getApplicationContext());
        }
    }

    /**
     * Registers job id 1 for JOBSCHEDULER to run every 3,600,000 ms (one hour) and to persist
     * across reboots. Scheduling again with the same id replaces the earlier job rather than
     * adding a second one. Failures are only logged.
     */
    private void schedule_job() {
        try {
            Log.d("!! schedule_job (A)","ENTER");
            JobScheduler jobScheduler =
                    (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

            ComponentName componentName = new ComponentName(this, JOBSCHEDULER.class);

            JobInfo jobInfo =
                    new JobInfo.Builder(1, componentName)
                            .setPeriodic(1000 * 60 * 60)        // co godzinę
                            .setPersisted(true)
                            .build();

            jobScheduler.schedule(jobInfo);

        } catch (Exception e) {
            Log.d("!! schedule_job error", e.getMessage());
        }
    }

    /**
     * ContextCompat uses startForegroundService on API 26+ and startService below; the
     * "inputExtra" text is handed to FRGSRV.
     */
    public void start_FRGSRV() {
        Log.d("!! start_FRGSRV", "Enter");
        try {
            Intent serviceIntent = new Intent(this, FRGSRV.class);
            serviceIntent.putExtra("inputExtra", "pridavex jest aktywny (F)");

            ContextCompat.startForegroundService(this, serviceIntent);
        } catch (Exception e) {
            Log.d("!! start_FRGSRV error", e.getMessage());
        }
    }

    public void stop_FRGSRV() {
        Log.d("!! stop_FRGSRV", "Enter");
        try {
            Intent serviceIntent = new Intent(this, FRGSRV.class);
            stopService(serviceIntent);
        } catch (Exception e) {
            Log.d("!! stop_FRGSRV error", e.getMessage());
        }
    }

    /**
     * Starts SERVICE through the application context, so it is not tied to this activity, then
     * schedules the hourly job.
     */
    void start_service() {
        Context cnx = this.getApplicationContext();
        final Intent intent = new Intent(cnx, SERVICE.class);
        cnx.startService(intent);
        schedule_job();
    }


    /**
     * The HTML entity in icon_part is decoded to its character and followed by a space and the
     * caption. Character 0 gets font_awes and the rest gets font_metro, which assumes the decoded
     * icon is a single char. Any exception yields null.
     */
    public SpannableStringBuilder get_string_with_icon(String icon_part, String caption) {
        try {
            String start_caption = Html.fromHtml(icon_part).toString() + " " + caption;

            SpannableStringBuilder str = new SpannableStringBuilder(start_caption);
            str.setSpan(new CustomTypefaceSpan("", font_awes),     0,  1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            str.setSpan(new CustomTypefaceSpan("", font_metro), 1, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return (str);
        } catch (Exception e) { return (null); }
    }

    /**
     * A null spannable from get_string_with_icon leaves the button with empty text instead of
     * failing.
     */
    public void setOptionButton(TextView tx, String icon_part, String caption) {
        try {
            SpannableStringBuilder sb = get_string_with_icon(icon_part, caption);
            if (sb != null) {
                tx.setText(sb);
            } else {
                tx.setText("");
            }
        } catch (Exception e) {
            Log.d("!! SET_OPTION_BUTTON", e.getMessage());
        }
    }

    /**
     * Both must be loaded in onCreate before any setOptionButton call, because
     * get_string_with_icon builds spans from them.
     */
    Typeface font_metro = null;
    Typeface font_awes = null;

    /**
     * The order matters. Store and serial come first and views are looked up before the first
     * setState, because setState reads ST and SRL and writes to the four labels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ensure_store();
        ensure_serial();

        setContentView(R.layout.pridavex);

        // Both fonts load before the buttons below are built with them.
        font_metro = Typeface.createFromAsset(getAssets(), "fonts/Metropolis-Regular.otf");
        font_awes = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        tx_status = (TextView)findViewById(R.id.textView_status);
        tx_baza = (TextView)findViewById(R.id.textView_baza);
        tx_skanowanie = (TextView)findViewById(R.id.textView_skanowanie);
        tx_abonament = (TextView)findViewById(R.id.textView_abonament);

        tx_status.setTypeface(font_metro);
        tx_status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tx_status.setTextColor(Color.parseColor("#EC1C00"));

        tx_baza.setTypeface(font_metro);
        tx_baza.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tx_baza.setTextColor(Color.parseColor("#000000"));

        tx_skanowanie.setTypeface(font_metro);
        tx_skanowanie.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tx_skanowanie.setTextColor(Color.parseColor("#000000"));

        tx_abonament.setTypeface(font_metro);
        tx_abonament.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tx_abonament.setTextColor(Color.parseColor("#000000"));

        TextView tx;

        tx = (TextView)findViewById(R.id.textView_b_skanowanie);
        tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        tx.setTextColor(Color.parseColor("#000000"));
        setOptionButton(tx, "&#xf002;", "Skanowanie");

        tx = (TextView)findViewById(R.id.textView_b_aktualizacja);
        tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        tx.setTextColor(Color.parseColor("#000000"));
        setOptionButton(tx, "&#xf019;", "Aktualizacja");

        tx = (TextView)findViewById(R.id.textView_b_ustawienia);
        tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        tx.setTextColor(Color.parseColor("#000000"));
        setOptionButton(tx, "&#xf013;", "Ustawienia");

        tx = (TextView)findViewById(R.id.textView_b_raporty);
        tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        tx.setTextColor(Color.parseColor("#000000"));
        setOptionButton(tx, "&#xf274;", "Raporty");

        // Draws once right away; after that the status loop takes over redraws.
        setState();
        start_async_status();

        start_service();
        start_FRGSRV();

        Log.d("!! SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
        // On API 23+, if the app is not exempt from battery optimisation, this opens the system
        // request screen for this package through a "package:<name>" URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String PN = getApplicationContext().getPackageName();
            Log.d("!! POWER MANAGER", PN);
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(PN)) {
                Log.d("!! POWER MANAGER", "trying to ask.");
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + PN));
                startActivity(intent);
            }
        }

        // Each permission is asked for in its own request, all with request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission( Manifest.permission.INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INSTALL_PACKAGES}, 1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission( Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        }

        // Acts on a scan request raised elsewhere before the splash screen is pushed on top.
        check_rq();

        show_splash();

        // Throttles auto updates using seconds since the epoch. If last_auto_update is 1,000,000
        // and now is 1,010,000, the difference of 10,000 does not exceed 14,400 (four hours), so
        // no update runs. Above 14,400 the update runs and now is stored. Any exception while
        // reading the store counts as due.
        Boolean go_update = false;
        try {
            int curr_timestamp_s = (int)(System.currentTimeMillis() / 1000);
            int last_auto_update = ST.getValueInt("last_auto_update");
            if (curr_timestamp_s - last_auto_update > (60 * 60 * 4)) {      // raz na 4 godziny
                go_update = true;
                ST.setValue("last_auto_update", curr_timestamp_s);
            } else {
                Log.d("!! ACTIVITY", "No Auto Update This Time.");
            }
        } catch (Exception e) { go_update = true; }

        if (go_update) {
            Log.d("!! ACTIVITY", "Auto Update.");
            start_update();
        }
    }

    /**
     * UPDATER.update runs on a plain thread that is not tied to the activity's lifecycle, so it
     * keeps running after the screen closes.
     */
    void start_update() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                UPDATER U = new UPDATER(getApplicationContext());
                U.update();
            }
        };
        thread.start();
    }

    /**
     * RQ_START_SCAN is a one-shot flag. It is cleared before opening the scan screen so that the
     * status loop, which calls check_rq every cycle, does not open it again. The view argument is
     * null because click_skanowanie ignores it.
     */
    void check_rq() {
        if (ATOOLS.RQ_START_SCAN) {
            ATOOLS.RQ_START_SCAN = false;
            click_skanowanie(null);
        }
    }

    /**
     * The first run is after 1 s and then every 1 s. initializeTimerTask_setState must run first,
     * because schedule uses timerTask.
     */
    void start_timer_setState() {
        timer = new Timer();
        initializeTimerTask_setState();
        timer.schedule(timerTask, 1000, 1000);
    }

    public void initializeTimerTask_setState() {

        // run executes on the Timer's own thread, so setState is posted through handler to reach
        // the UI thread. tmp_state cycles 0, 1, 2, 0.
        timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        setState();
                        tmp_state++;
                        if (tmp_state > 2) tmp_state = 0;
                    }
                });
            }
        };
    }

    int tmp_state = 0;

    public Boolean has_infections() {
        return ST.has_infections();
    }

    public Boolean is_base_old() {
        return false;
    }

    public Boolean has_connection() {
        return has_cloud;
    }

    /**
     * The scanning flag takes precedence over the stored value. A null or empty stored value shows
     * "brak".
     */
    public String last_scan() {
        if (ATOOLS.IS_SCANNING) {
            return "skanowanie w toku...";
        } else {
            String ls = ST.getValueString("last_scan");

            if (ls == null || ls.isEmpty()) {
                return "brak";
            } else {
                return ls;
            }
        }
    }

    /**
     * setState reads a negative result as an expired subscription and 0 as its last day.
     */
    public int update_days_left() {
        return SRL.validate("");
    }

    /**
     * Only the value part is bold. For example, "Abonament: " is 11 chars, so with "5 dni" the
     * bold span covers 11 to 16.
     */
    public SpannableStringBuilder span(String caption, String value_ls) {

        SpannableStringBuilder str = new SpannableStringBuilder(caption+value_ls);
        int start = caption.length();
        int end = str.length();
        str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return str;
    }

    /**
     * Priority order: infections give red. Otherwise a non-negative day count is checked for a
     * connection and then base age, which gives green or orange. A negative count gives red
     * "expired". The orange default image covers both the no-cloud and the old-base cases.
     */
    protected void setState() {
        ensure_store();
        ImageView im = (ImageView)findViewById(R.id.imageViewState);

        String name = "/res/drawable/v_orange.png";

        int update_days_left = this.update_days_left();

        if (has_infections()) {
            name = "/res/drawable/v_red.png";
            tx_status.setText(span("", "Wykryto zagrożenia"));
            tx_status.setTextColor(Color.parseColor("#EC1C00"));
        } else {
            if ((update_days_left >= 0) && (update_days_left != -1 )) {
                if (has_connection()) {
                    if (is_base_old()) {
                        tx_status.setText(span("", "Baza nie jest aktualna"));
                        tx_status.setTextColor(Color.parseColor("#ECA600"));
                    } else {
                        name = "/res/drawable/v_green.png";
                        tx_status.setText(span("", "Nie wykryto problemów"));
                        tx_status.setTextColor(Color.parseColor("#00E773"));
                    }
                } else {
                    tx_status.setText(span("", "Brak połączenia z chmurą"));
                    tx_status.setTextColor(Color.parseColor("#ECA600"));
                }
            } else {
                name = "/res/drawable/v_red.png";
                tx_status.setText(span("", "Abonament wygasł"));
                tx_status.setTextColor(Color.parseColor("#EC1C00"));
            }
        }

        // The image is read as a classpath resource from inside the APK by path rather than
        // through R.drawable, and the stream is closed once it is decoded.
        InputStream is = this.getClass().getResourceAsStream(name);
        Drawable draw = Drawable.createFromStream(is, null);
        try { is.close(); } catch (Exception e) { }
        im.setImageDrawable(draw);
        im.requestLayout();

        // A base version starting with "2" is treated as a date and formatted by
        // ATOOLS.formatDate; any other value is shown as is. substring(0,1) needs a non-empty
        // string.
        String base_version = ST.base_version();
        if (base_version.substring(0,1).equals("2")) {
            base_version = ATOOLS.formatDate(base_version);
        }
        tx_baza.setText(span("Wersja bazy: ", base_version));

        String value_ls = last_scan();

        tx_skanowanie.setText(span("Skanowanie: ", value_ls));

        // For example, 0 gives "Ostatni dzień abonamentu", 1 gives "1 dzień" and 5 gives "5 dni".
        // A negative count keeps the expired text.
        String abonament_str = "Abonament wygasł";
        if ((update_days_left >= 0) && (update_days_left != -1 )) {
            if (update_days_left == 0) abonament_str = "Ostatni dzień abonamentu";
            else
            if (update_days_left == 1) abonament_str = "1 dzień";
            else
                abonament_str = Integer.toString(update_days_left)+" dni";
        }

        tx_abonament.setText(span("Abonament: ", abonament_str));
    }

    public native String stringFromJNI();

    /**
     * Shows a cancelable dialog whose OK button just dismisses it.
     */
    public void sayHello(String what) {

        String appname = "pridavex";
        new AlertDialog.Builder(this)
                .setTitle(appname)
                .setMessage(what)
                .setCancelable(true)
                .setNeutralButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .create()
                .show();
    }

    /**
     * The short toast is centred vertically, not at the default bottom position.
     */
    void toast_center(String what) {
        Toast toast = Toast.makeText(getApplicationContext(), what, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Also called from check_rq with a null view. The IS_SCANNING guard keeps a second scan screen
     * from being started while one is running.
     */
    public void click_skanowanie(View v) {
        if (ATOOLS.IS_SCANNING) {
            toast_center("Skanowanie jest już uruchomione.");
        } else {
            Intent myIntent = new Intent(MksVirActivity.this, pridavex_skanowanie.class);
            MksVirActivity.this.startActivity(myIntent);
        }
    }

    /**
     * IS_UPDATING guards this the same way, so only one update screen is started at a time.
     */
    public void click_aktualizacja(View v) {
        if (ATOOLS.IS_UPDATING) {
            toast_center("Aktualizacja jest już uruchomiona.");
        } else {
            Intent myIntent = new Intent(MksVirActivity.this, pridavex_aktualizacja.class);
            MksVirActivity.this.startActivity(myIntent);
        }
    }

    public void click_ustawienia(View v) {
        Intent myIntent = new Intent(MksVirActivity.this, pridavex_ustawienia.class);
        MksVirActivity.this.startActivity(myIntent);
    }

    public void click_raporty(View v) {
        Intent myIntent = new Intent(MksVirActivity.this, pridavex_raporty.class);
        MksVirActivity.this.startActivity(myIntent);
    }

    /**
     * The splash activity is pushed over this one on every onCreate.
     */
    public void show_splash() {
        Intent myIntent = new Intent(MksVirActivity.this, pridavex_splash.class);
        MksVirActivity.this.startActivity(myIntent);
    }

    /**
     * An interrupt is swallowed, so after cancel(true) the loop wakes early and then exits when it
     * checks isCancelled.
     */
    void SLEEP(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    // petla statusu trwa do zamkniecia ekranu (onDestroy)
    AsyncTask<Void, Void, Void> zadanie_statusu = null;

    /**
     * execute() runs on AsyncTask's shared serial executor. Because this loop only ends on cancel,
     * other execute() calls in the process queue behind it.
     */
    public void start_async_status() {
        zadanie_statusu = new status_task();
        zadanie_statusu.execute();
    }

    /**
     * cancel(true) sets the cancelled flag and interrupts the sleeping worker, which lets the loop
     * end.
     */
    @Override
    protected void onDestroy() {
        if (zadanie_statusu != null) zadanie_statusu.cancel(true);
        super.onDestroy();
    }

    /**
     * Runs one background loop per screen. Each cycle it pings the server, gathers changed values,
     * sleeps, then hands the redraw and check_rq to the UI thread.
     */
    private class status_task extends AsyncTask<Void, Void, Void> {

        /**
         * Holds the values from the previous cycle, so that a change triggers a redraw.
         */
        String last_scan = "";
        String base_version = "";

        @Override
        protected Void doInBackground(Void... args) {
            while (!isCancelled()) {
                try {
                    Boolean refresh = false;
                    // Only an exact "pong" counts as online. refresh is set only when has_cloud
                    // actually flips.
                    String o = ATOOLS.sendPost(ATOOLS.getScanServer() + "/ping", null);
                    if (!o.equals("pong")) {
                        if (has_cloud) refresh = true;
                        has_cloud = false;
                    } else {
                        if (!has_cloud) refresh = true;
                        has_cloud = true;
                    }

                    String last_scan_now = last_scan();
                    if (last_scan_now != last_scan) { last_scan = last_scan_now; refresh = true; }
                    String base_version_now = ST.base_version();
                    if (base_version_now != base_version) { base_version = base_version_now; refresh = true; }

                    // The 3000 ms sleep sets the cycle length, so a change reaches the screen
                    // within about 3 s plus the ping time.
                    SLEEP(3000);

                    // setState touches views, so it must run on the UI thread.
                    if (refresh) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setState();
                            }
                        });
                    }

                    // Runs every cycle, so a scan requested through ATOOLS.RQ_START_SCAN opens
                    // here within one cycle.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            check_rq();
                        }
                    });

                } catch (Exception e) {
                    // błąd jest logowany, a pętla działa dalej; kończy się przy zamknięciu ekranu albo gdy zawiedzie samo logowanie
                    try {
                        Log.d("**** status_task [1]", e.getMessage());
                    } catch (Exception e2) {
                        Log.d("**** status_task [2]", e2.getMessage());
                        return null;
                    }
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        }
    }


}
