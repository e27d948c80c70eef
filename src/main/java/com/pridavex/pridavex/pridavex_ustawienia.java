/*
 * Runs the settings screen: onCreate builds the shared SERIAL and SETTINGS objects, styles the
 * labels with one asset font, then copies stored values into the views through fillSerialField and
 * fillSettings. The four switches change only the views until the save button copies them back
 * into STGS and calls save. License and server edits each go through an AlertDialog built from the
 * new_serial_dialog layout, whose OK handler writes through SRL or STGS and then refreshes the
 * matching view. The back key is ignored, and opening the screen sends the user to the system
 * usage-access settings when that permission is missing.
 */
package com.pridavex.pridavex;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

public class pridavex_ustawienia extends AppCompatActivity {

    /**
     * Calls the superclass back handling directly, since this class overrides onBackPressed with
     * an empty body; calling onBackPressed() here would do nothing, so this button is how the
     * screen closes.
     */
    public void click_zamknij_ustawienia(View view) {
        super.onBackPressed();
    }

    /**
     * Created lazily in onCreate by ensure_serial and ensure_settings; fillSerialField,
     * fillSettings, storeSettings and the dialog handlers dereference them without null checks, so
     * they must run after onCreate has set both.
     */
    SERIAL SRL = null;
    SETTINGS STGS = null;

    /**
     * Creates SRL once per activity instance from the application context; later calls keep the
     * existing object, and the two debug logs bracket the constructor call.
     */
    void ensure_serial() {
        if(SRL==null)
        {
            Log.d("!! ensure_serial [1]","01");
            SRL = new SERIAL(getApplicationContext());
            Log.d("!! ensure_serial [1]","02");
        }
    }

    /**
     * Same lazy rule as ensure_serial, applied to STGS.
     */
    void ensure_settings() {
        if(STGS==null)
        {
            STGS = new SETTINGS(getApplicationContext());
        }
    }

    /**
     * Shows only the first 14 characters of the stored serial followed by "-...". If reading fails
     * or the serial is shorter than 14 characters, substring throws and the empty catch leaves the
     * label's previous text in place.
     */
    void fillSerialField()
    {
        try
        {
            //licence number
            TextView textView = (TextView) findViewById(R.id.textView_ustawienia_numer_licencji);
            textView.setText(SRL.read_serial_from_store().substring(0,14)+"-...");
        }
        catch (Exception e) {}
    }

    /**
     * Copies STGS into the views: one switch per boolean flag plus the server text. Calling it
     * again overwrites any switch the user toggled but has not saved yet.
     */
    void fillSettings()
    {
        //cloud_scan
        Switch switch_cloud = (Switch) findViewById(R.id.switch_cloud);
        switch_cloud.setChecked(STGS.skanowanie_w_chmurze);
        //app_scan
        Switch switch_app = (Switch) findViewById(R.id.switch_app);
        switch_app.setChecked(STGS.skanowanie_aplikacji);
        //permission_control
        Switch switch_perm = (Switch) findViewById(R.id.switch_perm);
        switch_perm.setChecked(STGS.kontrola_uprawnien);
        //download_scan
        Switch switch_download = (Switch) findViewById(R.id.switch_download);
        switch_download.setChecked(STGS.skanowanie_pobieranych);
        // servers
        TextView textView_servers = (TextView) findViewById(R.id.textView_ustawienia_serwery);
        // An empty server string shows a fixed placeholder message instead of a blank label;
        // STGS.serwery must not be null here, because isEmpty is called on it.
        if(!STGS.serwery.isEmpty())
            textView_servers.setText(STGS.serwery);
        else
            textView_servers.setText("brak adresów serwerów");
    }

    /**
     * Inverse of fillSettings for the four switches only; the server list is stored separately by
     * click_zmien_serwery. save() runs once, after all four fields are set.
     */
    void storeSettings()
    {
        //cloud_scan
        Switch switch_cloud = (Switch) findViewById(R.id.switch_cloud);
        STGS.skanowanie_w_chmurze = switch_cloud.isChecked();
        //app_scan
        Switch switch_app = (Switch) findViewById(R.id.switch_app);
        STGS.skanowanie_aplikacji = switch_app.isChecked();
        //permission_control
        Switch switch_perm = (Switch) findViewById(R.id.switch_perm);
        STGS.kontrola_uprawnien = switch_perm.isChecked();
        //download_scan
        Switch switch_download = (Switch) findViewById(R.id.switch_download);
        STGS.skanowanie_pobieranych = switch_download.isChecked();
        STGS.save();
    }

    public void click_zapisz_ustawienia(View view) { storeSettings(); }

    /**
     * Opens pridavex_ignorowane on top of this screen without finishing it, so this screen stays
     * in the back stack.
     */
    public void click_obiekty_ignorowane(View view) {
        Intent intent = new Intent(this, pridavex_ignorowane.class);
        startActivity(intent);
    }

    /**
     * Opens the system Usage Access settings list. FLAG_ACTIVITY_NEW_TASK is needed because
     * onCreate passes the application context, which is not an activity, and starting an activity
     * from such a context without that flag throws.
     */
    void showAndroidSettings(Context context) {
        Intent usageAccessSettingsIntent = new Intent(
                android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
        usageAccessSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        usageAccessSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(usageAccessSettingsIntent);
    }

    /**
     * Reports whether the get_usage_stats app-op is granted to this package. Only MODE_ALLOWED
     * counts, so MODE_DEFAULT, MODE_IGNORED or MODE_ERRORED give false, and a failed lookup of the
     * own package also gives false. Below KitKat, where AppOpsManager does not exist, it returns
     * true, so the settings prompt is not shown.
     */
    boolean hasUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats",
                        applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);

            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SRL and STGS must exist before fillSerialField and fillSettings run further down in this
        // method.
        ensure_serial();
        ensure_settings();

        setContentView(R.layout.activity_pridavex_ustawienia);

        //label
        TextView textView = (TextView) findViewById(R.id.textView_ustawienia_label1);
        // Loaded once from assets and reused for every label below; each label gets its own size,
        // and the section headers also get the bold style.
        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "fonts/Metropolis-Regular.otf");
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        textView.setText("Ustawienia");
        textView.setTextColor(Color.parseColor("#000000"));

        //nl_label
        textView = (TextView) findViewById(R.id.textView_ustawienia_nl_label);
        textView.setTypeface(myCustomFont, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(Color.parseColor("#000000"));

        //sc_label
        textView = (TextView) findViewById(R.id.textView_ustawienia_sc_label);
        textView.setTypeface(myCustomFont, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(Color.parseColor("#000000"));

        //admin_label
        textView = (TextView) findViewById(R.id.textView_ustawienia_admin_label);
        textView.setTypeface(myCustomFont, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTextColor(Color.parseColor("#000000"));

        //licence number
        textView = (TextView) findViewById(R.id.textView_ustawienia_numer_licencji);
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(Color.parseColor("#000000"));
        // The label is styled first; its text comes from fillSerialField, not from this block.
        fillSerialField();

        //cloud label
        textView = (TextView) findViewById(R.id.textView_ustawienia_cloud_label);
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.parseColor("#000000"));
        //app label
        textView = (TextView) findViewById(R.id.textView_ustawienia_app_label);
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.parseColor("#000000"));
        //perm label
        textView = (TextView) findViewById(R.id.textView_ustawienia_perm_label);
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.parseColor("#000000"));
        //download label
        textView = (TextView) findViewById(R.id.textView_ustawienia_download);
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(Color.parseColor("#000000"));

        //servers
        textView = (TextView) findViewById(R.id.textView_ustawienia_serwery);
        textView.setTypeface(myCustomFont);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(Color.parseColor("#000000"));

        // Runs only after the switch and server views are inflated and styled; it reads STGS,
        // which ensure_settings created above.
        fillSettings();

        //version
        try {
            // Reads the whole asset into a buffer sized by available(), decodes it with the
            // platform default charset and shows it as "Build: <version> [<guid>]". Any failure,
            // including a missing asset, skips the version label silently.
            InputStream is = getApplicationContext().getAssets().open("txt/apk_version.txt");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String version = new String(buffer);
            textView = (TextView) findViewById(R.id.textView_version);
            textView.setText("Build: "+version+" ["+STGS.get_pridavex_guid()+"]");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            textView.setTextColor(Color.parseColor("#505050"));
        }
        catch (Exception e) {
        }

        //settings
        if(!hasUsageAccess(getApplicationContext()))
        {
            // When usage access is missing, a long toast explains it and the system settings
            // screen opens at once; this happens on every onCreate until access is granted.
            toast_center_long("Włącz dostęp do informacji o użyciu dla aplikacji pridavex.");
            showAndroidSettings(getApplicationContext());
        }
    }

    /**
     * Short toast centred vertically with no offset; toast_center_long differs only in its
     * duration.
     */
    void toast_center(String mm)
    {
        Toast toast = Toast.makeText(getApplicationContext(), mm, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    void toast_center_long(String mm)
    {
        Toast toast = Toast.makeText(getApplicationContext(), mm, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * edit_hint and edit_serial look up the same dialog_nsd_serial field, so the hint lands on the
     * field the OK handler reads. The dialog stays open on invalid input and closes only on cancel
     * or an accepted serial.
     */
    public void click_zmien_licencje(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.new_serial_dialog, null);
        Button btn_next = (Button) mView.findViewById(R.id.dialog_nsd_ok);
        Button btn_cancel = (Button) mView.findViewById(R.id.dialog_nsd_anuluj);
        EditText edit_hint = (EditText)mView.findViewById(R.id.dialog_nsd_serial);
        edit_hint.setHint("Numer licencji");
        final EditText edit_serial = (EditText)mView.findViewById(R.id.dialog_nsd_serial);
        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        //anuluj
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        //ok
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String serial = edit_serial.getText().toString();
                if (serial.equals("tester"))
                {
                    serial = "ANDROID-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-X";
                }
                // A result of -1 is the only rejection; any other value counts as accepted, after
                // which fillSerialField re-reads the store to refresh the truncated label.
                if(SRL.validate(serial)==-1)
                {
                    toast_center("Wpisany numer nie jest prawidłowy.");
                }
                else
                {
                    fillSerialField();
                    dialog.dismiss();
                    toast_center("Numer został zmieniony.");
                }
            }
        });
        dialog.show();
    }

    /**
     * Reuses the license dialog layout with a different hint, prefilled with the current server
     * string when it is not empty.
     */
    public void click_zmien_serwery(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.new_serial_dialog, null);
        Button btn_next = (Button) mView.findViewById(R.id.dialog_nsd_ok);
        Button btn_cancel = (Button) mView.findViewById(R.id.dialog_nsd_anuluj);
        final EditText edit_serwery = (EditText)mView.findViewById(R.id.dialog_nsd_serial);
        edit_serwery.setHint("Adresy serwerów");
        if(!STGS.serwery.isEmpty())
            edit_serwery.setText(STGS.serwery);
        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        //anuluj
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        //ok
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is stored exactly as typed, with no trimming or format check, so
                // clearing the field saves an empty string and the label then shows the
                // placeholder. fillSettings also resets the four switches to the stored flags,
                // discarding unsaved toggles.
                String servers_str = edit_serwery.getText().toString();
                STGS.serwery = servers_str;
                STGS.save();
                fillSettings();
                dialog.dismiss();
                toast_center("Adresy serwerów zostały zmienione.");
            }
        });
        dialog.show();
    }

    // block back button
    @Override
    public void onBackPressed() {

    }
}
