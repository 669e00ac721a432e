/*
 * Lets the user pick the speed unit and the coordinate format, stored as speedType and
 * gpsCoordType in the "APP_PREF" preferences that the main screen reads when it formats a fix. On
 * start, each pair of radio buttons is checked from the stored value, with 0 (km/h, decimal
 * degrees) as the default. Pressing Apply writes 0 or 1 for each setting and commits them. A
 * banner ad loads at the end of onCreate.
 */
package com.selritro.herve.gpslocationsharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class parameters_activity extends AppCompatActivity {

    RadioButton kmhRadioButton;
    RadioButton mphRadioButton;
    RadioButton ddRadioButton;
    RadioButton dmsRadioButton;
    Button applyBTN;
    private AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parameters_activity);
        kmhRadioButton = findViewById(R.id.kmsButton);
        mphRadioButton = findViewById(R.id.mphButton);
        ddRadioButton = findViewById(R.id.ddButton);
        dmsRadioButton = findViewById(R.id.dmsButton);
        applyBTN = findViewById(R.id.applyBTN);
        SharedPreferences sharedpreferences = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        // A single editor is kept for the Apply handler, so every click writes into it and
        // commits.
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        int speedType = sharedpreferences.getInt("speedType", 0);
        // Any non-zero stored value checks mph, which is how the main screen treats it too.
        if (speedType==0) {
            kmhRadioButton.setChecked(true);
            mphRadioButton.setChecked(false);
        }
        else
        {
            kmhRadioButton.setChecked(false);
            mphRadioButton.setChecked(true);
        }
        int gpsCoordType = sharedpreferences.getInt("gpsCoordType", 0);
        if (gpsCoordType==0) {
            ddRadioButton.setChecked(true);
            dmsRadioButton.setChecked(false);
        }
        else
        {
            ddRadioButton.setChecked(false);
            dmsRadioButton.setChecked(true);
        }
        applyBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only the km/h button is read. If it is unchecked, mph (1) is written; the
                // coordinate choice below works the same way.
                if(kmhRadioButton.isChecked())
                {
                    editor.putInt("speedType",0);
                }
                else
                {
                    editor.putInt("speedType",1).commit();
                }
                if(ddRadioButton.isChecked())
                {
                    editor.putInt("gpsCoordType",0);
                }
                else
                {
                    editor.putInt("gpsCoordType",1);
                }
                // commit writes synchronously, so the main screen sees the new values the next
                // time it formats a fix.
                editor.commit();
            }
        });
        /* admobs */
        MobileAds.initialize(this, getString(R.string.id_application_admobs));
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
}
