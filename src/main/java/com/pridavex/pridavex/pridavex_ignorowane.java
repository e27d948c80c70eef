/*
 * Lists the user's exclusions, pairs of a file name and a detection name held in STORE, and lets
 * the user remove one. read_ignorowane parses the store's newline-separated "file|virus" text into
 * IGNOROWANE. show_ignorowane fills that list and attaches ListaIgnorowanychAdapter, which reads
 * it by position. A row's button calls click_nie_ignoruj, which reads both strings from that row,
 * removes the exclusion from the store, then rereads the list and notifies the adapter. Removal is
 * refused while ATOOLS.IS_SCANNING is set, and the screen closes only through
 * click_zamknij_ignorowane.
 */
package com.pridavex.pridavex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

//**************************************************************************************************************************************************************************************************************************
public class pridavex_ignorowane extends AppCompatActivity {
    STORE ST     = null;
    Context CTX  = null;
    TextView tx_log = null;
    /**
     * Set in show_ignorowane.
     */
    ListView lista  = null;
    Class getclass = null;

    /**
     * Null until show_ignorowane runs. update_ignore_list notifies it after each reread.
     */
    ListaIgnorowanychAdapter adapter = null;

    // (klasa ignorowaczki)
    class ignor_item
    {
        /**
         * Text shown in the row's file view, and later read back as the removal key.
         */
        public String filename;
        /**
         * Text shown in the row's detection view, and the second half of the removal key.
         */
        public String virus;
    }

    /**
     * Cleared and refilled in place. The adapter reads this same list object, so a reread followed
     * by notifyDataSetChanged is enough to refresh the rows.
     */
    public ArrayList<ignor_item> IGNOROWANE = new ArrayList<ignor_item>();

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getclass = this.getClass();
        setContentView(R.layout.activity_pridavex_ignorowane);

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
        TextView ignorowane_label = (TextView) findViewById(R.id.textView_ignorowane_label1);
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Metropolis-Regular.otf");
        ignorowane_label.setTypeface(tf);
        ignorowane_label.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        ignorowane_label.setText("Obiekty ignorowane");
        ignorowane_label.setTextColor(Color.parseColor("#000000"));

        //---
        show_ignorowane();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void read_ignorowane()
    {
     try
     {
      // Clearing first means repeated reads replace the entries rather than append duplicates.
      IGNOROWANE.clear();

      //---
      String ign = ST.getExclusionsNoLowerCase();
      // One exclusion per line. Blank lines are skipped below. If the store returns null, the
      // split throws and the outer catch leaves the list empty.
      String[] ignorowane = ign.split("\n");

      //---
      for (int i=0; i<ignorowane.length; i++)
      {
           if (!ignorowane[i].isEmpty())
           {
            try
            {
             Log.d("!! IGN", ignorowane[i]);
             // The separator is written as the class "[|]" because split takes a regex and a bare
             // "|" would match the empty string. "a.apk|Trojan.X" gives ["a.apk", "Trojan.X"]. A
             // line without "|" has no v[1], throws, and is skipped by the inner catch. Any parts
             // after the second are ignored.
             String[] v = ignorowane[i].split("[|]");

             ignor_item ii = new ignor_item();
             ii.filename = v[0];
             ii.virus    = v[1];
             IGNOROWANE.add(ii);
            }
            catch (Exception e)
            {
             Log.d("!! read_ignorowane[1]",e.getMessage());
            }
           }
      }

     }
     catch (Exception e)
     {
     }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void show_ignorowane()
    {
     try
     {
      // The list is filled before the adapter is attached, so the first layout already shows every
      // entry.
      read_ignorowane();

      //---
      lista = (ListView) findViewById(R.id.list_ignorowane);
      adapter = new pridavex_ignorowane.ListaIgnorowanychAdapter();
      lista.setAdapter(adapter);

      //---
     }
     catch (Exception e)
     {
      Log.d("!! show_ignorowane[2]",e.getMessage());
     }
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    synchronized void update_ignore_list()
    {
     // The reread runs on the calling thread and the notify is posted to the UI thread.
     // Synchronizing on the activity keeps two rereads from interleaving their clear and add
     // steps.
     read_ignorowane();
     this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
              try
              {adapter.notifyDataSetChanged();}
              catch (Exception e)
              {;}
          }
      });

    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void click_zamknij_ignorowane(View view)
    {
     super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    void toast_center(String tekst)
    {
        // Short toast placed at the vertical centre of the screen.
        Toast toast = Toast.makeText(getApplicationContext(), tekst, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.show();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void click_nie_ignoruj(View view)
    {
     try
     {
      // Removal is refused during a scan, and the list is left untouched.
      if (ATOOLS.IS_SCANNING)
      {
       toast_center("Poczekaj na zakończenie skanowania.");
       return;
      }

      // Assumes the button and both text views share one ConstraintLayout parent in the row
      // layout. The key is the displayed text, which is the same pair parsed from the store.
      ConstraintLayout CL = (ConstraintLayout) view.getParent();
      TextView TV1        = (TextView) CL.findViewById(R.id.textView_ignor_file);
      TextView TV2        = (TextView) CL.findViewById(R.id.textView_ignor_virus);

      String file  = TV1.getText().toString();
      String virus = TV2.getText().toString();

      //---
      Log.d("!! NIE IGNORUJ", file+":"+virus);
      // The store is changed before the list is reread, so the refreshed list no longer contains
      // this pair.
      ST.removeExclusion(file, virus);

      //---
      update_ignore_list();
     }
     catch (Exception e)
     {
      Log.d("!! click_nie_ignoruj:", e.getMessage());
     }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
     // zablokowanie
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // wewnętrzna klasa obsługująca przepływ danych do-z aktywności przez dodatek ListView
    class ListaIgnorowanychAdapter extends BaseAdapter
    {
        //---
        public synchronized int getCount()
        {
            // Row count follows IGNOROWANE directly.
            return IGNOROWANE.size();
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
                V = getLayoutInflater().inflate(R.layout.listaingorowanych_layout, null);

                //---
                TextView TX1 = (TextView) V.findViewById(R.id.textView_ignor_file);
                TextView TX2 = (TextView) V.findViewById(R.id.textView_ignor_virus);


                // The font is loaded from assets again for each row. The detection name is shown
                // in bold.
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Metropolis-Regular.otf");
                TX1.setTypeface(tf);
                TX2.setTypeface(tf, Typeface.BOLD);

                //---
                ignor_item I = IGNOROWANE.get(position);

                // ustawienia etykiet
                TX1.setText(I.filename);
                TX2.setText(I.virus);

                //---
                break;
            }
            while (true);

            return V;
        }

    }

}
