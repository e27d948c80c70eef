/*
 * Shows a detection screen for one file: onCreate styles four labels with an asset font, reads the
 * "file" and "virus" strings from the launching intent's extras and writes them into the
 * virus_file and virus_name labels. It then calls save_report. save_report_old builds a JSON
 * report of the detection and passes it to the STORE kept in ST, which is rooted at the app's
 * private files directory.
 */
package com.pridavex.pridavex;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class pridavex_virus extends AppCompatActivity {

    /**
     * Calls the superclass back handling directly to close this screen.
     */
    public void click_close_virus(View view) {
        super.onBackPressed();
    }

    //STORE
    STORE ST = null;
    /**
     * Empty defaults, so both labels get blank text when the extras are missing.
     */
    String filename = "";
    String virus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pridavex_virus);

        // ST is built from the absolute path of the app's internal files directory, once per
        // activity instance.
        if(ST==null)
        {
            String path = getApplicationContext().getFilesDir().getAbsolutePath();
            ST = new STORE(path);
        }

        //fonts
        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Metropolis-Regular.otf");

        TextView textView;

        //pridavex label1
        textView = (TextView) findViewById(R.id.virus_label1);
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        textView.setTextColor(Color.parseColor("#000000"));

        //pridavex label2
        textView = (TextView) findViewById(R.id.virus_label2);
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(Color.parseColor("#000000"));

        //pridavex label3
        textView = (TextView) findViewById(R.id.virus_name);
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(Color.parseColor("#000000"));

        //pridavex label4
        textView = (TextView) findViewById(R.id.virus_file);
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(Color.parseColor("#000000"));

        // If the activity was started without extras, getExtras() returns null and the resulting
        // exception is swallowed, leaving both fields empty.
        try
        {
            filename = getIntent().getExtras().getString("file");
            virus = getIntent().getExtras().getString("virus");
        }
        catch (Exception E)
        {
        }
        // textView still points at virus_file from the last styling block, so the file name goes
        // there before the variable is switched to virus_name.
        textView.setText(filename);
        textView = (TextView) findViewById(R.id.virus_name);
        textView.setText(virus);

        //save report
        save_report();
    }

    /**
     * Builds {params:{date,title}, report:[...]}, where report holds four event/value pairs: the
     * file, the threat name, the action text and the formatted base_version read from ST, then
     * saves it indented by two spaces. Any exception is caught and only logged.
     */
    public void save_report_old()
    {
        try
        {
            //date
            String date = ATOOLS.get_today();
            // Keeps only ASCII letters and digits of the date, so separators and spaces vanish
            // before it forms the log name together with the code 0202.
            String date_clean = date.replaceAll("[^A-Za-z0-9]", "");
            String log = ST.get_log_name(date_clean,"0202");

            JSONObject obj_general = new JSONObject();
            obj_general.put("date", date);
            obj_general.put("title","Monitor wykrył szkodliwy obiekt");

            JSONArray jsonArray = new JSONArray();

            JSONObject obj_virus = new JSONObject();
            obj_virus.put("event", "Plik");
            obj_virus.put("value", filename);
            jsonArray.put(obj_virus);

            obj_virus = new JSONObject();
            obj_virus.put("event", "Infekcja");
            obj_virus.put("value", virus);
            jsonArray.put(obj_virus);

            obj_virus = new JSONObject();
            obj_virus.put("event", "Akcja");
            obj_virus.put("value", "Skasowany");
            jsonArray.put(obj_virus);

            obj_virus = new JSONObject();
            obj_virus.put("event", "Wersja bazy wirusów");
            obj_virus.put("value", ATOOLS.formatDate(ST.getValueString("base_version")));
            jsonArray.put(obj_virus);

            JSONObject obj = new JSONObject();
            obj.put("params",obj_general);
            obj.put("report",jsonArray);
            obj.toString(2);
            ST.save_log(log, obj.toString(2));
        }
        catch (Exception e) {
            Log.d("!! save_report",e.getMessage());
        }
    }

    public void save_report()
    {
    }

}
