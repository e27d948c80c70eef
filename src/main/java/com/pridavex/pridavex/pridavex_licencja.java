/*
 * Shows the bundled license text and makes the user choose. Accepting writes
 * licencja_zaakceptowana2 = 1 to the shared store and closes the screen. Declining asks ATOOLS to
 * uninstall the app's own package. Back does nothing, so only those two buttons leave the screen.
 */
package com.pridavex.pridavex;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;

//**************************************************************************************************************************************************************************************************************************
public class pridavex_licencja extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.activity_pridavex_licencja);

     //---

     Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Metropolis-Regular.otf");
     TextView MV = (TextView) findViewById(R.id.textView_licencja_label1);
     MV.setTypeface(tf);
     MV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
     MV.setText("Licencja");
     MV.setTextColor(Color.parseColor("#000000"));

     //---
     TextView TL1 = (TextView) findViewById(R.id.textView_licencja);
     TL1.setTypeface(tf);
     TL1.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
     TL1.setTextColor(Color.parseColor("#000000"));

     //---

     try
     {
      // The whole asset is read into a buffer sized by available() and decoded with the platform
      // default charset. A failure is only logged and leaves the text view empty.
      InputStream in = this.getApplicationContext().getAssets().open("txt/licencja.txt");
      byte[] buffer = new byte[in.available()];
      in.read(buffer);
      in.close();

      String licencja = new String(buffer);
      TL1.setText(licencja);
      // Lets the TextView scroll long license text by itself.
      TL1.setMovementMethod(new ScrollingMovementMethod());
     }
     catch (Exception e)
     {
      Log.d("!! LICENCJE", e.getMessage());
     }

    }

    //---
    public void click_A(View view)
    {
     // Opens the store in the same private files directory the other screens use, so they can read
     // the acceptance flag.
     String dirPath = this.getApplicationContext().getFilesDir().getAbsolutePath();
     STORE ST = new STORE(dirPath);
     ST.setValue("licencja_zaakceptowana2",1);
     // Calls the superclass directly, because the overridden back handler below does nothing.
     super.onBackPressed();
    }

    //---
    public void click_N(View view)
    {
     // The package name is written out here, not read from the context.
     ATOOLS.uninstallApp(this.getApplicationContext(), "com.pridavex.pridavex");
    }

    @Override
    public void onBackPressed()
    {
    }
}
