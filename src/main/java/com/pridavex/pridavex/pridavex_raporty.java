/*
 * Lists saved report files and labels each one by its kind and date. show_reports takes file paths
 * from ST.list_logs(), one per line, and sorts them in reverse string order. It deletes entries
 * beyond the first 101 and turns each remaining path into a report_item whose label and icon
 * colour come from the file-name suffix. The date comes from the first 14 characters of the file
 * name. ListaRaportowAdapter draws one row per item and loads its icon PNG as a class resource.
 * Back is blocked, and the screen closes through click_zamknij_raporty.
 */
package com.pridavex.pridavex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

//**************************************************************************************************************************************************************************************************************************
public class pridavex_raporty extends AppCompatActivity {
    STORE ST     = null;
    Context CTX  = null;
    TextView tx_log = null;
    ListView lista = null;
    /**
     * Used by the adapter to open icon images with getResourceAsStream.
     */
    Class getclass = null;

    /**
     * Created after RAPORTY is filled, and it reads that list by position.
     */
    ListaRaportowAdapter adapter = null;

    // (przechowuj wpisy na liście aż do zamknięcia formularza)
    class report_item
    {
        /**
         * Full path as returned by the store. The date is also taken from it.
         */
        public String filename;
        public String date;
        public String info;
        /**
         * show_reports sets only "green" or "red". The adapter also recognises "orange" and treats
         * any other value as green.
         */
        public String icon;
    }

    //---
    public ArrayList<report_item> RAPORTY = new ArrayList<report_item>();

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getclass = this.getClass();
        setContentView(R.layout.activity_pridavex_raporty);

        CTX = this.getApplicationContext();

        //---
        // (otwórz magazyn danych aplikacji)
        if (ST == null)
        {
            String dirPath = this.getFilesDir().getAbsolutePath();
            ST = new STORE(dirPath);
        }

        //---
        // etykieta
        TextView raporty_label = (TextView) findViewById(R.id.textView_raporty_label1);
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Metropolis-Regular.otf");
        raporty_label.setTypeface(tf);
        raporty_label.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);
        raporty_label.setText("Raporty");
        raporty_label.setTextColor(Color.parseColor("#000000"));

        //---
        show_reports();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void show_reports()
    {
     try
     {
      //---
      String fl = ST.list_logs();
      // One path per line. Empty entries are skipped below.
      String[] files = fl.split("\n");
      // Descending string order, so an empty entry sorts after every non-empty one.
      Arrays.sort(files, Collections.reverseOrder());

      // (dodaj napisy raportów)
      for (int i=0; i<files.length; i++)
      {
       try
       {

        // Indices 0 to 100 are kept, 101 entries in total. Every later path is deleted from disk,
        // not just hidden.
        if (i>100)
        {
         // (usuń stare logi)
         File f = new File(files[i]);
         f.delete();
         continue;
        }

        // (pusty wpis => pomijaj)
        if (files[i].isEmpty()) {continue;}

        try
        {
            //---
            report_item itm = new report_item();
            itm.filename = files[i];
            itm.date     = "";
            itm.info     = "Raport";
            itm.icon     = "green";

            //---
            // (określ typ raportu po nazwie pliku)
            int b = itm.filename.indexOf("-0302.json");
            if (b >= 0)
            {
             itm.icon = "red";
             itm.info = "Skanowanie - infekcje";
            }

            //---
            // skanowanie - OK
            b = itm.filename.indexOf("-0301.json");
            if (b >= 0)
            {
             itm.icon = "green";
             itm.info = "Skanowanie - OK";
            }

            //---
            b = itm.filename.indexOf("-0101.json");
            if (b >= 0)
            {
             itm.icon = "green";
             itm.info = "Aktualizacja";
            }

           //---
           b = itm.filename.indexOf("-0202.json");
           if (b >= 0)
           {
            itm.icon = "red";
            itm.info = "Monitor - infekcja";
           }

           // (wyodrębnij datę raportu)
           b = itm.filename.lastIndexOf('/');
           String ds = itm.filename.substring(b+1);
           ds = ds.substring(0,14);
           itm.date = ATOOLS.formatDate(ds);


           // (dodaj wpis)
           RAPORTY.add(itm);

          }
          catch (Exception e)
          {
            Log.d("!! show_reports", e.getMessage());
          }
       }
       catch (Exception e) {}
      }

      //---
      lista = (ListView) findViewById(R.id.list_raporty);

      //---

      // (ustaw obsługę przepływu danych)
      adapter = new pridavex_raporty.ListaRaportowAdapter();
      // Attached after the loop, so the adapter sees the complete list.
      lista.setAdapter(adapter);
     }
     catch (Exception e)
     {
      Log.d("!! show_reports",e.getMessage());
     }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void click_zamknij_raporty(View view)
    {
     super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
     // zablokowanie
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // wewnętrzna klasa obsługująca przepływ danych do-z aktywności przez dodatek ListView
    class ListaRaportowAdapter extends BaseAdapter
    {
        //---
        public synchronized int getCount()
        {
            // Row count follows RAPORTY directly.
            return RAPORTY.size();
        }

        //---
        public synchronized Object getItem(int pos)
        {
            // No item objects or ids are supplied, because rows are built from position alone.
            return null;
        }

        //---
        public synchronized long getItemId(int pos)
        {
            return 0;
        }

        //---
        public synchronized View getView(int position, View convertView, ViewGroup parent)
        {
            View V = null;

            do
            {
                // A new row is inflated on every call and convertView is not reused. The loop runs
                // once and exits at the break.
                V = getLayoutInflater().inflate(R.layout.listaraportow_layout, null);

                //---
                TextView TX1 = (TextView) V.findViewById(R.id.textView_report_date);
                TextView TX2 = (TextView) V.findViewById(R.id.textView_report_info);
                ImageView IMG = (ImageView) V.findViewById(R.id.image_report_icon);

                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Metropolis-Regular.otf");
                TX1.setTypeface(tf);
                TX2.setTypeface(tf, Typeface.BOLD);

                //---
                report_item I = RAPORTY.get(position);

                // ustawienia etykiet
                TX1.setText(I.date);
                TX2.setText(I.info);

                //---
                // (ikonka - określ plik ikonki)
                String icon_path = "/res/drawable/v_green.png";
                // Green is the default, and "red" or "orange" replaces it.
                if (I.icon.equals("red"))    {icon_path = "/res/drawable/v_red.png";}
                if (I.icon.equals("orange")) {icon_path = "/res/drawable/v_orange.png";}

                // The PNG is read as a Java class-loader resource, not through Android resource
                // ids. A null stream is logged and the row keeps the layout's own image.
                InputStream is = getclass.getResourceAsStream(icon_path);

                try
                {
                    //---
                    if (is==null)
                    {
                     Log.d("!! adapter", "is == null");
                    }
                    else
                    {
                        Drawable s = Drawable.createFromStream(is, "");
                        if (s!=null)
                        {
                            IMG.setImageDrawable(s);
                            IMG.requestLayout();
                        }
                        else
                        {
                            Log.d("!! adapter", "dimg == null");
                        }
                    }

                }
                catch (Exception e) {}
                // The stream is closed whether or not decoding succeeded.
                try { if (is!=null) is.close(); } catch (Exception e) {}

                //---
                break;
            }
            while (true);

            return V;
        }

    }
}
