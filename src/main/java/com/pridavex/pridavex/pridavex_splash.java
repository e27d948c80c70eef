/*
 * Shows a splash layout for three seconds, then closes it and opens the licence activity only when
 * the stored value "licencja_zaakceptowana2" reads 0.
 */
package com.pridavex.pridavex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class pridavex_splash extends AppCompatActivity {

    @Override
    public void onBackPressed(){}

    public void check_licence() {
        Intent intent = new Intent(this,pridavex_licencja.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pridavex_splash);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();

                STORE ST = new STORE(getApplicationContext().getFilesDir().getAbsolutePath());
                // Any nonzero value skips the licence screen.
                int x = ST.getValueInt("licencja_zaakceptowana2");
                if (x==0) {
                    check_licence();
                }
            }
        }, 3000);

    }

}
