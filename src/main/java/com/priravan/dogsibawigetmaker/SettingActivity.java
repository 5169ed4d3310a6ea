/*
 * Settings screen that binds five switches to preference keys read elsewhere, such as "visible",
 * "path" and "effect" in MyService, and offers feedback, reset and store-link buttons. Each switch
 * starts from the stored value and writes back as soon as it is toggled. A banner ad loads with
 * the screen, and an interstitial is shown, if loaded, each time the user goes back, whether by
 * the back key or the toolbar's up arrow.
 */
package com.priravan.dogsibawigetmaker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SettingActivity extends AppCompatActivity {
    /**
     * Created in setAd at the end of onCreate; displayInterstitial assumes it exists.
     */
    InterstitialAd interstitial = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(getString(R.string.menu_settings));
        ab.setDisplayHomeAsUpEnabled(true);

        // One wrapper shared by all the listeners below; final so the anonymous classes can use
        // it.
        final MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());

        Switch switchVisible = (Switch) findViewById(R.id.switch_visible);
        // When on, MyService.DetectCheck stops changing overlay visibility; off by default.
        switchVisible.setChecked(preferences.getValue("visible", false));
        switchVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                preferences.put("visible", checked);
            }
        });

        Switch switch24 = (Switch) findViewById(R.id.switch_24);
        switch24.setChecked(preferences.getValue("24hour", false));
        switch24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                preferences.put("24hour", checked);
            }
        });
        Switch switchPath = (Switch) findViewById(R.id.switch_gallery);
        // The switch shows on only when "path" holds DCIM; an unset key reads as Downloads, so it
        // starts off.
        switchPath.setChecked(Environment.DIRECTORY_DCIM.equals(preferences.getValue("path", Environment.DIRECTORY_DOWNLOADS)));
        switchPath.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // MyService.openShare looks the shared file up in the directory stored here.
                if( checked )
                    preferences.put("path", Environment.DIRECTORY_DCIM);
                else
                    preferences.put("path", Environment.DIRECTORY_DOWNLOADS);
            }
        });

        Switch switchEffect = (Switch) findViewById(R.id.switch_effect);
        // Read by MyService.playSound, which plays nothing while this is off.
        switchEffect.setChecked(preferences.getValue("effect", false));
        switchEffect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                preferences.put("effect", checked);
            }
        });
        Switch switchMp4 = (Switch) findViewById(R.id.switch_mp4);
        switchMp4.setChecked(preferences.getValue("mp4", false));
        switchMp4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                preferences.put("mp4", checked);
            }
        });

        Button report = (Button)findViewById(R.id.btn_report);
        report.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Opens a mail chooser addressed to a fixed feedback address with an empty body.
                Intent it=new Intent(Intent.ACTION_SEND);
                String[] mailaddr={"feedback@mail.example"};
                it.setType("message/rfc822");
                it.putExtra(Intent.EXTRA_EMAIL, mailaddr);
                it.putExtra(Intent.EXTRA_TEXT,"");
                startActivity(Intent.createChooser(it, "Send mail..."));
            }
        });

        Button init = (Button)findViewById(R.id.btn_init);
        init.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wipes every preference, resets the stored items through Utils, then leaves;
                // onBackPressed also gives the interstitial its chance to show.
                preferences.clear();
                Utils.I().initItems(getApplicationContext());
                finish();
                onBackPressed();
            }
        });

        Button other = (Button)findViewById(R.id.btn_other);
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the developer's store listing in whatever app handles the link.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=sampledev")));
            }
        });

        setAd();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow takes the same path as the back key, so it shows the
            // interstitial too.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Shown before the activity finishes; if it has not loaded yet, back goes on without an
        // ad.
        displayInterstitial();
        super.onBackPressed();
    }

    void setAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView mAdView =  (AdView) findViewById(R.id.adView);

        mAdView.loadAd(adRequest);

        interstitial = new InterstitialAd(this);
        // The interstitial starts loading now so it can be ready by the time the user leaves.
        interstitial.setAdUnitId(getString(R.string.banner_ad_unit_id3));
        AdRequest adRequest3 = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest3);

    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
}
