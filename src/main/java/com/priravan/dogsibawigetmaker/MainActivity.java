/*
 * Runs the main screen. It builds a ShibaSettings from the checked radio buttons, check boxes and
 * text fields and hands it to the static MyService.instance, which also holds the four hat slots
 * and the four glasses slots. A Handler repeats a task every 100 ms that steps through twelve
 * frame drawables and shows the current one on whichever animal button is checked. setItems reads
 * the hat and glasses slots from storage in onCreate and again in each onResume. The list dialog
 * changes a slot by swapping it with a pool item, and saveItems writes the slots back after each
 * swap and in onDestroy. Startup also asks for overlay, storage and accessibility setup, loads two
 * banner ads and counts launches toward a rating dialog.
 */
package com.priravan.dogsibawigetmaker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the overlay settings screen. onActivityResult uses it to tell that return
     * apart from the accessibility settings screen, which is started with code 0.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234; // sdk >= 23 권한 획득 용도
    EditText Right = null;
    EditText Left = null;
    /**
     * Created while the activity is constructed, so every runnable posted to it runs on the main
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Current animation frame. run keeps it in 0..11, and updateDisplayedImage uses it as the
     * index into each twelve-entry frame list.
     */
    private int Frame = 0;
    /**
     * At most one progress dialog is in use at a time. The add, clock and save actions return
     * early while it shows, and updateProgress dismisses it.
     */
    private MyProgressDialog mProgressDialog = null;

    /**
     * Each list receives twelve frame drawable ids in onCreate, one for every Frame value. A list
     * with fewer entries would throw at the first missing index.
     */
    ArrayList<Integer> lDog = new ArrayList<>();
    ArrayList<Integer> lCat = new ArrayList<>();
    ArrayList<Integer> lCat2 = new ArrayList<Integer>();
    ArrayList<Integer> lCat3 = new ArrayList<Integer>();

    RadioButton radioDog = null;
    RadioButton radioCat = null;
    RadioButton radioCat2 = null;
    RadioButton radioCat3 = null;

    /**
     * Three word choices for each side. The index of the checked one becomes typeRight or
     * typeLeft.
     */
    RadioButton radioRWord[] = new RadioButton[3];
    RadioButton radioLWord[] = new RadioButton[3];

    /**
     * Four slot buttons per group. updateItems sets slot n to the drawable of glassesArray[n] or
     * hatArray[n] in MyService.instance.
     */
    RadioButton m_rbG[] = new RadioButton[4];
    RadioButton m_rbH[] = new RadioButton[4];
    /**
     * Each image button opens the item dialog for its group. It is shown only after its group
     * switches to a button whose text is not X.
     */
    ImageButton mimgBtnG = null;
    ImageButton mimgBtnH = null;

    ShibaLayout hintShiba = null;

    MySharedPreferences preferences = null;

    /**
     * Pools of items that are in no slot. loadItems fills them with every numbered drawable,
     * updateItems removes the slot items, and the list dialog offers what is left.
     */
    ArrayList<Integer> mItemHats = new ArrayList<>();
    ArrayList<Integer> mItemGlasses = new ArrayList<>();
    ArrayList<Integer> mItemWings = new ArrayList<>();

    /**
     * Posted 1000 ms after a progress dialog is shown, so each dialog stays up for about one
     * second.
     */
    Runnable updateProgress = new Runnable() {
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    };

    // 화면 표시부분
    Runnable updateDisplayedImage = new Runnable() {
        // Only the checked animal button gets the new frame; unchecked ones keep the drawable they
        // last received. The theme-aware getDrawable exists from API 21, and older versions use
        // the one-argument form.
        public void run() {

            if (radioDog.isChecked()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    radioDog.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(lDog.get(Frame), getTheme()), null, null, null);
                } else {
                    radioDog.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(lDog.get(Frame)), null, null, null);
                }
            }
            if (radioCat.isChecked()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    radioCat.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(lCat.get(Frame), getTheme()), null, null, null);
                } else {
                    radioCat.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(lCat.get(Frame)), null, null, null);
                }
            }
            if (radioCat2.isChecked()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    radioCat2.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(lCat2.get(Frame), getTheme()), null, null, null);
                } else {
                    radioCat2.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(lCat2.get(Frame)), null, null, null);
                }
            }
            if (radioCat3.isChecked()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    radioCat3.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(lCat3.get(Frame), getTheme()), null, null, null);
                } else {
                    radioCat3.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(lCat3.get(Frame)), null, null, null);
                }
            }
        }
    };

    // 애니메이션 이미지 프레임 업데이트
    Runnable run = new Runnable() {
        public void run() {
            // post only queues the display task, so it runs after the Frame++ below and shows the
            // following frame. Starting from 0, the first frame shown is 1, and after 11 the index
            // wraps back to 0.
            handler.post(updateDisplayedImage); // 이미지 화면 표시

            Frame++;
            if (Frame > 11) Frame = 0;

            // Reposts itself, so the loop runs until onDestroy removes it. Twelve frames at 100 ms
            // each make one 1.2-second cycle.
            handler.postDelayed(run, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //서비스 등록
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            Intent service = new Intent("com.priravan.dogsibawigetmaker");
            service.setPackage("com.priravan.dogsibawigetmaker");
            startService(service);
        }else{
            checkOverlayPermission();
            checkStoragePermission();
        }
        // Shown while the static sPackageName is still null. OK opens the accessibility settings
        // with request code 0, Cancel just closes, and the dialog can't be dismissed any other
        // way.
        if(MyAccessibilityService.sPackageName == null) {
            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MainActivity.this);
            alert_confirm.setMessage(getString(R.string.desc_lollipoptask)).setCancelable(false)
                    .setPositiveButton(getString(R.string.popup_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    startActivityForResult(intent, 0);
                                }
                            })
                    .setNegativeButton(getString(R.string.popup_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
            AlertDialog alert = alert_confirm.create();
            alert.show();
        }


        // Declared final so the click and check listeners below can read the groups when they
        // fire.
        final RadioGroup rgG = (RadioGroup) findViewById(R.id.radiogroup_g);
        final RadioGroup rgH = (RadioGroup) findViewById(R.id.radiogroup_h);
        m_rbG[0] = (RadioButton) findViewById((R.id.rb_g1));
        m_rbG[1] = (RadioButton) findViewById((R.id.rb_g2));
        m_rbG[2] = (RadioButton) findViewById((R.id.rb_g3));
        m_rbG[3] = (RadioButton) findViewById((R.id.rb_g4));
        m_rbH[0] = (RadioButton) findViewById((R.id.rb_h1));
        m_rbH[1] = (RadioButton) findViewById((R.id.rb_h2));
        m_rbH[2] = (RadioButton) findViewById((R.id.rb_h3));
        m_rbH[3] = (RadioButton) findViewById((R.id.rb_h4));

        mimgBtnG = (ImageButton)findViewById(R.id.imgbtn_glasses);
        mimgBtnG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog lists the current glasses pool, and mSelectedItem indexes into that
                // same list.
                final ItemListDialog dialog = new ItemListDialog(MainActivity.this, mItemGlasses);
                RadioButton rb = (RadioButton) findViewById(rgG.getCheckedRadioButtonId());
                // The child index minus one gives the slot, so child 1 is slot 0 and child 4 is
                // slot 3. The button is only visible after a non-X choice in this group, which
                // gives this a slot to work with.
                final int curSelect = rgG.indexOfChild(rb) - 1;

                dialog.setTitle(getString(R.string.popup_select));
                dialog.setCancelable(true);
                dialog.setSelectListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When nothing was picked the dialog is only dismissed, and slots and pool
                        // stay unchanged.
                        if(dialog.mSelectedItem > -1) {
                            int Select = mItemGlasses.get(dialog.mSelectedItem);
                            //멤버 변환
                            ArrayList<Integer> glasses = new ArrayList<>();
                            // The picked item goes into the chosen slot and the old slot item
                            // takes the picked item's place in the pool, so the two trade places.
                            // Example: slots [a,b,c,d], pool [e,f], curSelect 1, pick 0 gives
                            // slots [a,e,c,d] and pool [b,f].
                            Collections.addAll(glasses, MyService.instance.glassesArray);
                            glasses.set(curSelect, Select);
                            mItemGlasses.set(dialog.mSelectedItem, MyService.instance.glassesArray[curSelect]);
                            //멤버 교체
                            updateItems(glasses, null);
                            // onResume reloads the saved slots, so the swap is saved at once.
                            saveItems();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Starts hidden; only the group's change listener below makes it visible.
        mimgBtnG.setVisibility(View.INVISIBLE);

        mimgBtnH = (ImageButton)findViewById(R.id.imgbtn_hats);
        mimgBtnH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ItemListDialog dialog = new ItemListDialog(MainActivity.this, mItemHats);
                RadioButton rb = (RadioButton) findViewById(rgH.getCheckedRadioButtonId());
                final int curSelect = rgH.indexOfChild(rb) - 1;

                dialog.setTitle(getString(R.string.popup_select));
                dialog.setCancelable(true);
                dialog.setSelectListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(dialog.mSelectedItem > -1) {
                            int Select = mItemHats.get(dialog.mSelectedItem);
                            //멤버 변환
                            ArrayList<Integer> hats = new ArrayList<>();
                            // Same swap as for glasses, on hatArray and the hat pool. updateItems
                            // receives null for glasses, so those slots are left alone.
                            Collections.addAll(hats, MyService.instance.hatArray);
                            hats.set(curSelect, Select);
                            mItemHats.set(dialog.mSelectedItem, MyService.instance.hatArray[curSelect]);
                            //멤버 교체
                            updateItems(null, hats);
                            saveItems();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        mimgBtnH.setVisibility(View.INVISIBLE);

        setAd();

        // Checking the dog at start makes it the first button the animation updates and makes
        // nType 0 by default.
        radioDog = (RadioButton) findViewById(R.id.radio_dog);
        radioDog.setChecked(true);
        radioCat = (RadioButton) findViewById(R.id.radio_cat);
        radioCat2 = (RadioButton) findViewById(R.id.radio_cat2);
        radioCat3 = (RadioButton) findViewById(R.id.radio_cat3);
        final CheckBox chkFast = (CheckBox) findViewById(R.id.checkBox_fast);
        final CheckBox club = (CheckBox) findViewById(R.id.checkBox_night);

        rgG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton rb = (RadioButton) findViewById(checkedId);
                // Any text other than X counts as a slot choice and reveals the item button.
                if(rb.getText().toString().equals("X")){//x
                   mimgBtnG.setVisibility(View.INVISIBLE);
                }else{//o
                   mimgBtnG.setVisibility(View.VISIBLE);
                }
                Utils.I().Log("", "checkedID : " + checkedId);
            }
        });

        rgH.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) findViewById(checkedId);
                if(rb.getText().toString().equals("X")){//x
                    mimgBtnH.setVisibility(View.INVISIBLE);
                }else{//o
                    mimgBtnH.setVisibility(View.VISIBLE);
                }
                Utils.I().Log("", "checkedID : " + checkedId);
            }
        });

        Right = (EditText) findViewById(R.id.input_right);
        Left = (EditText) findViewById(R.id.input_left);
        radioRWord[0] = (RadioButton) findViewById((R.id.radio_r1));
        radioRWord[1] = (RadioButton) findViewById((R.id.radio_r2));
        radioRWord[2] = (RadioButton) findViewById((R.id.radio_r3));
        radioLWord[0] = (RadioButton) findViewById((R.id.radio_l1));
        radioLWord[1] = (RadioButton) findViewById((R.id.radio_l2));
        radioLWord[2] = (RadioButton) findViewById((R.id.radio_l3));

        Button btn = (Button) findViewById(R.id.btn_add);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores taps while the previous tap's progress dialog is still up, which is
                // about one second.
                if (mProgressDialog != null && mProgressDialog.isShowing()) return;

                // Defaults to 1 when none of the three buttons is checked; a checked button's
                // index replaces it in the loop.
                int rIndex = 1;
                int lIndex = 1;
                for (int i = 0; i < 3; i++) {
                    if (radioRWord[i].isChecked()) rIndex = i;
                    if (radioLWord[i].isChecked()) lIndex = i;
                }

                ShibaSettings settings = new ShibaSettings();
                settings.textRight  = Right.getText().toString();
                settings.textLeft   = Left.getText().toString();
                settings.optionFast = chkFast.isChecked();
                settings.optionClub = club.isChecked();

                RadioButton rb = (RadioButton) findViewById(rgG.getCheckedRadioButtonId());
                // Uses the whole child index, not minus one as the slot dialog does, so this value
                // is the slot number plus one.
                settings.optionGlasses = rgG.indexOfChild(rb);

                rb = (RadioButton) findViewById(rgH.getCheckedRadioButtonId());
                settings.optionHat = rgH.indexOfChild(rb);

                // The default 3 is the same value radioCat3 gives, so if no animal button were
                // checked the third cat would be used.
                int nType = 3;
                if      (radioDog.isChecked())  nType = 0;
                else if (radioCat.isChecked())  nType = 1;
                else if (radioCat2.isChecked()) nType = 2;
                else if (radioCat3.isChecked()) nType = 3;

                settings.nType      = nType;
                settings.typeRight  = rIndex;
                settings.typeLeft   = lIndex;
                // Needs MyService.instance to be set; the service gets these settings, and this
                // activity only shows the progress dialog and toast.
                MyService.instance.addShiba(settings);

                mProgressDialog = MyProgressDialog.show(MainActivity.this, "", "", true);
                handler.postDelayed(updateProgress, 1000);
                MyService.instance.ToastMsgL(getString(R.string.toast_generation));


            }
        });

        Button btn_clock = (Button) findViewById(R.id.btn_clock);
        btn_clock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) return;

                int rIndex = 1;
                int lIndex = 1;
                for (int i = 0; i < 3; i++) {
                    if (radioRWord[i].isChecked()) rIndex = i;
                    if (radioLWord[i].isChecked()) lIndex = i;
                }

                // Same gathering as the add button, except that the text fields are left unset and
                // isClock is true.
                ShibaSettings settings = new ShibaSettings();
                settings.optionFast = chkFast.isChecked();
                settings.optionClub = club.isChecked();

                RadioButton rb = (RadioButton) findViewById(rgG.getCheckedRadioButtonId());
                settings.optionGlasses = rgG.indexOfChild(rb);

                rb = (RadioButton) findViewById(rgH.getCheckedRadioButtonId());
                settings.optionHat = rgH.indexOfChild(rb);

                int nType = 3;
                if      (radioDog.isChecked())  nType = 0;
                else if (radioCat.isChecked())  nType = 1;
                else if (radioCat2.isChecked()) nType = 2;
                else if (radioCat3.isChecked()) nType = 3;

                settings.nType = nType;
                settings.typeRight = rIndex;
                settings.typeLeft = lIndex;
                settings.isClock = true;
                MyService.instance.addShiba(settings);

                mProgressDialog = MyProgressDialog.show(MainActivity.this, "", "", true);
                handler.postDelayed(updateProgress, 1000);
                MyService.instance.ToastMsgL(getString(R.string.toast_generation));
            }
        });

        Button bnt_otherapp = (Button) findViewById(R.id.bnt_otherapp);
        bnt_otherapp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);

            }
        });

        // The frame lists are filled before the animation loop is posted below.
        // updateDisplayedImage indexes them, so this order is required.
        lDog.add(R.drawable.dog_0);
        lDog.add(R.drawable.dog_1);
        lDog.add(R.drawable.dog_2);
        lDog.add(R.drawable.dog_3);
        lDog.add(R.drawable.dog_4);
        lDog.add(R.drawable.dog_5);
        lDog.add(R.drawable.dog_6);
        lDog.add(R.drawable.dog_7);
        lDog.add(R.drawable.dog_8);
        lDog.add(R.drawable.dog_9);
        lDog.add(R.drawable.dog_10);
        lDog.add(R.drawable.dog_11);

        lCat.add(R.drawable.cat_0);
        lCat.add(R.drawable.cat_1);
        lCat.add(R.drawable.cat_2);
        lCat.add(R.drawable.cat_3);
        lCat.add(R.drawable.cat_4);
        lCat.add(R.drawable.cat_5);
        lCat.add(R.drawable.cat_6);
        lCat.add(R.drawable.cat_7);
        lCat.add(R.drawable.cat_8);
        lCat.add(R.drawable.cat_9);
        lCat.add(R.drawable.cat_10);
        lCat.add(R.drawable.cat_11);

        lCat2.add(R.drawable.cat01_0);
        lCat2.add(R.drawable.cat01_1);
        lCat2.add(R.drawable.cat01_2);
        lCat2.add(R.drawable.cat01_3);
        lCat2.add(R.drawable.cat01_4);
        lCat2.add(R.drawable.cat01_5);
        lCat2.add(R.drawable.cat01_6);
        lCat2.add(R.drawable.cat01_7);
        lCat2.add(R.drawable.cat01_8);
        lCat2.add(R.drawable.cat01_9);
        lCat2.add(R.drawable.cat01_10);
        lCat2.add(R.drawable.cat01_11);

        lCat3.add(R.drawable.cat02_0);
        lCat3.add(R.drawable.cat02_1);
        lCat3.add(R.drawable.cat02_2);
        lCat3.add(R.drawable.cat02_3);
        lCat3.add(R.drawable.cat02_4);
        lCat3.add(R.drawable.cat02_5);
        lCat3.add(R.drawable.cat02_6);
        lCat3.add(R.drawable.cat02_7);
        lCat3.add(R.drawable.cat02_8);
        lCat3.add(R.drawable.cat02_9);
        lCat3.add(R.drawable.cat02_10);
        lCat3.add(R.drawable.cat02_11);

        // The global scale is the width of the first dog frame divided by 100. A 150-pixel-wide
        // frame gives 1.5, stored in the shared Utils instance.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), lDog.get(0));
        Utils.I().fGlobalScale = bitmap.getWidth() / 100f;
        Utils.I().Log("", "Scale : " + Utils.I().fGlobalScale);

        String sHint = "";
        // Any result other than 0, 1 or 2 leaves sHint empty.
        switch (Utils.I().getRandom(3, 0)) {
            case 0:
                sHint = getString(R.string.hint_01);
                break;
            case 1:
                sHint = getString(R.string.hint_02);
                break;
            case 2:
                sHint = getString(R.string.hint_03);
                break;
            default:
                break;
        }

        sHint.split(",");
        Utils.I().getRandom(2, 0);
        // Starts the animation loop; its first tick comes after 100 ms.
        handler.postDelayed(run, 100);

        preferences = new MySharedPreferences(this);
        // Launches are counted only until the rate flag is stored as true. Counting from 0,
        // creations 1 to 11 store 1 to 11, the twelfth reads 11, which is above 10, shows the
        // popup and resets the count to 0.
        if (!preferences.getValue(MySharedPreferences.PREF_MAIN_RATE, false)) {
            int RateCount = preferences.getValue(MySharedPreferences.PREF_MAIN_RATE_COUNT, 0);
            if (RateCount > 10) {
                showRatePopup();
                preferences.put(MySharedPreferences.PREF_MAIN_RATE_COUNT, 0);
            } else {
                preferences.put(MySharedPreferences.PREF_MAIN_RATE_COUNT, RateCount + 1);
            }
        }

        // onResume follows onCreate and calls setItems again. The pool clearing inside setItems
        // keeps this second run from adding every item twice.
        setItems();

    }

    @Override
    public void onResume() {
        super.onResume();
        setItems();
        Utils.I().Log("", " onResume ");
    }

    /**
     * Finds drawables named hat0, hat1 and so on, then glasses0, glasses1 and so on, and appends
     * their ids. Each search stops at the first missing number: if hat0 to hat5 exist but hat6
     * does not, six hats are added and hat7 is never tried.
     */
    void loadItems(){
        int nCount = 0;
        String name = "hat" + nCount;
        int drawableResourceId = 1;
        // The start value of 1 only lets the loop begin; getIdentifier returns 0 for a missing
        // name, and the break ends the scan.
        while(drawableResourceId > 0){
            drawableResourceId = this.getResources().getIdentifier(name, "drawable", this.getPackageName());
            if(drawableResourceId < 1) break;
            mItemHats.add(drawableResourceId);
            nCount++;
            Utils.I().Log("", "               " + name);
            name = "hat" + nCount;
        }
        nCount = 0;
        name = "glasses" + nCount;
        drawableResourceId = 1;
        while(drawableResourceId > 0){
            drawableResourceId = this.getResources().getIdentifier(name, "drawable", this.getPackageName());
            if(drawableResourceId < 1) break;
            mItemGlasses.add(drawableResourceId);
            Utils.I().Log("", "               " + drawableResourceId);
            nCount++;
            Utils.I().Log("", "               " + name);
            name = "glasses" + nCount;
        }

        Utils.I().Log("", "hats : " + mItemHats.size() + " glasses : " + mItemGlasses.size());
    }

    /**
     * Replaces the hat slots, the glasses slots or both; a null list leaves that group unchanged.
     * Each list must hold at most four ids, because the slot arrays and slot buttons have four
     * places; fewer ids leave the remaining array entries null.
     */
    void updateItems(ArrayList<Integer> glasses, ArrayList<Integer> hats){
        if(hats != null) {
            MyService.instance.hatArray = new Integer[4];
            int nCount = 0;
            for (Integer id : hats) {
                // id is an Integer, so this calls remove(Object) and removes by value, not by
                // index. A slot item leaves the pool, and an id not in the pool changes nothing.
                mItemHats.remove(id); //드로워블 아이디가 있는 ArrayList에서 삭제
                MyService.instance.hatArray[nCount] = id;
                setItemDrawable(m_rbH[nCount], id);
                nCount++;
            }
        }
        if(glasses != null){
            MyService.instance.glassesArray = new Integer[4];
            int nCount = 0;
            for(Integer id : glasses){
                mItemGlasses.remove(id);
                MyService.instance.glassesArray[nCount] = id;
                setItemDrawable(m_rbG[nCount], id);
                nCount++;
            }
        }
    }

    /**
     * Puts the drawable on the left side of the button, with the same API 21 split as the
     * animation.
     */
    void setItemDrawable(RadioButton rb, int id){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rb.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(id, getTheme()), null, null, null);
        } else {
            rb.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(id), null, null, null);
        }
    }

    void setItems(){ //저장된 데이타 불러오기
        // Slot ids come from storage and fall back to the four default items when nothing was
        // saved. Each of the ones that follow is then taken out of a freshly scanned pool.
        Map<String, String> map = Utils.I().loadItems(getApplicationContext());

        ArrayList<Integer> ItemHats = new ArrayList<>();
        ArrayList<Integer> ItemGlasses = new ArrayList<>();

        // A non-empty map must hold both the hats and glasses keys, each a comma-separated list of
        // integer ids in the form saveItems writes.
        if(!map.isEmpty()) {
            String sHats[] = map.get("hats").split(",");
            Utils.I().Log("", "sHats " +  sHats.length);
            for(String id : sHats)
                ItemHats.add(Integer.parseInt(id));

            String sGlasseses[] = map.get("glasses").split(",");
            Utils.I().Log("", "sGlasseses " +  sGlasseses.length);
            for(String id : sGlasseses) {
                ItemGlasses.add(Integer.parseInt(id));
                Utils.I().Log("", id);
            }
        }else { //없으면 기본 4개
            ItemHats.add(R.drawable.hat0);
            ItemHats.add(R.drawable.hat1);
            ItemHats.add(R.drawable.hat2);
            ItemHats.add(R.drawable.hat3);
            ItemGlasses.add(R.drawable.glasses0);
            ItemGlasses.add(R.drawable.glasses1);
            ItemGlasses.add(R.drawable.glasses2);
            ItemGlasses.add(R.drawable.glasses3);
        }
        // The pools are filled anew, so this call takes the slot items out of full pools and an
        // item that a reset put back in no slot returns to its pool.
        mItemHats.clear();
        mItemGlasses.clear();
        loadItems();
        // The argument order is glasses first, then hats.
        updateItems(ItemGlasses, ItemHats);
        Utils.I().Log("", "hats : " + mItemHats.size() + " glasses : " + mItemGlasses.size());
    }

    /**
     * Joins the slot ids with commas under the keys hats and glasses and stores them through
     * Utils. Example: hatArray [10,11,12,13] gives "10,11,12,13".
     */
    void saveItems(){
        Map<String, String> map = new HashMap<>();
        StringBuilder builder = new StringBuilder();
        for(Integer id : MyService.instance.hatArray) {
            builder.append(id);
            builder.append(",");
        }
        // Drops the trailing comma. With the four-entry arrays updateItems creates, the builder is
        // never empty at this point.
        builder.deleteCharAt(builder.length()-1);
        Utils.I().Log("", builder.toString());
        map.put("hats", builder.toString());

        StringBuilder builderG = new StringBuilder();
        for(Integer id : MyService.instance.glassesArray) {
            builderG.append(id);
            builderG.append(",");
        }
        builderG.deleteCharAt(builderG.length()-1);
        Utils.I().Log("", builderG.toString());
        map.put("glasses", builderG.toString());
        Utils.I().saveItems(getApplicationContext(), map);
    }

    /**
     * Loads the bottom and top banners, each with its own request. The country is only written to
     * the log.
     */
    void setAd(){
        Locale locale = this.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        Utils.I().Log("", "country = " + country);

        AdRequest adRequest = new AdRequest.Builder().build();
        AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(adRequest);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        AdView mAdView2 = (AdView) findViewById(R.id.adViewtop);
        mAdView2.loadAd(adRequest2);
    }

    @Override
    public void onDestroy() {
        Utils.I().Log("", " onDestroy ");

        // The slots and the service's data are saved before the views and callbacks are torn down.
        saveItems();
        MyService.instance.saveShiba();

        if(hintShiba != null){
            hintShiba.onDestroy();
            hintShiba = null;
        }

        // Removing run ends the 100 ms loop, and removing the other two keeps any queued display
        // update or dismissal from running after destroy.
        handler.removeCallbacks(updateProgress);
        handler.removeCallbacks(run);
        handler.removeCallbacks(updateDisplayedImage);

        run = null;
        updateDisplayedImage = null;
        updateProgress = null;

        lCat.clear();
        lDog.clear();

        super.onDestroy();

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        for(int i = 0; i< processes.size(); i++){
            if(!processes.get(i).processName.equals(getPackageName())) {
                android.os.Process.killProcess(processes.get(i).pid);
            }
        }

        Utils.I().Log("", "onDestroy");
    }

    @TargetApi(Build.VERSION_CODES.M)
    void checkStoragePermission() {
        // Checks only the write storage grant, but requests the whole list. Request code 0 leads
        // to the matching case in onRequestPermissionsResult.
        if (getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{android.Manifest.permission.GET_TASKS,
                            android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                            android.Manifest.permission.SYSTEM_ALERT_WINDOW,
                            Manifest.permission.INTERNET,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                    0);

        }
        else{
            //서비스 등록
            Intent service = new Intent("com.priravan.dogsibawigetmaker");
            service.setPackage("com.priravan.dogsibawigetmaker");
            startService(service);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // The last result belongs to the last requested permission, WRITE_EXTERNAL_STORAGE,
                // the grant that checkStoragePermission looks at, and only that result decides. Any
                // other outcome closes the activity.
                if (grantResults.length > 0
                        && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                    //서비스 등록
                    Intent service = new Intent("com.priravan.dogsibawigetmaker");
                    service.setPackage("com.priravan.dogsibawigetmaker");
                    startService(service);
                }
                else finish();
                return;
            }
        }
    }

    /**
     * Without overlay access this opens the system screen for this package; onActivityResult
     * finishes the activity if access is still missing on return.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkOverlayPermission() {
        // Android 6.0(23)버전에서 부터 런타임권한체크를 해야한다
        if (!Settings.canDrawOverlays(this)) {
            // 체크 후 오버레이권한이 없다면
            // 오버레이 권한 화면으로 이동시킨다.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay request is handled; the return from the accessibility settings, code 0,
        // does nothing here.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (!Settings.canDrawOverlays(this)) {
                finish();
                return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Settings opens SettingActivity and reports the item as handled. Share and save fall
        // through to the superclass result.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_share) {
            String mySharedLink = "https://goo.gl/tXbrbN";
            String mySubject = getString(R.string.app_name);
            int myRequestId = 1001;

            // Sends the app name as subject and a fixed text through a chooser; no result for
            // request code 1001 is handled.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, mySubject);
            intent.putExtra(Intent.EXTRA_TEXT, mySharedLink);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.menu_share)), myRequestId);
        } else if (id == R.id.action_save) {
            // A save while the progress dialog still shows is ignored. Otherwise the service saves
            // and a one-second dialog follows.
            if (mProgressDialog != null && mProgressDialog.isShowing()) return super.onOptionsItemSelected(item);

            MyService.instance.saveShiba();

            mProgressDialog = MyProgressDialog.show(MainActivity.this, "", "", true);
            handler.postDelayed(updateProgress, 1000);
        }

        return super.onOptionsItemSelected(item);
    }

    void showRatePopup(){
        AlertDialog.Builder ab;
        ab = new AlertDialog.Builder(MainActivity.this);
        // The inflated layout supplies the checkbox whose state each button stores as the rate
        // flag.
        View checkboxLayout = LayoutInflater.from(this).inflate(R.layout.checkbox, null);
        final CheckBox dontShowAgain = (CheckBox) checkboxLayout.findViewById(R.id.skip);
        ab.setView(checkboxLayout);
        ab.setTitle(getString(R.string.rate_now));

        // Not cancelable, so only one of the three buttons closes it, and each of them writes the
        // rate flag.
        ab.setMessage(getString(R.string.rate_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.rate_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.priravan.dogsibawigetmaker")));
                                // A checked box stores true, which stops both the counting and the
                                // popup in later onCreate calls; an unchecked box lets counting
                                // resume from 0.
                                preferences.put(MySharedPreferences.PREF_MAIN_RATE, dontShowAgain.isChecked());
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.rate_report),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent it = new Intent(Intent.ACTION_SEND);
                                // Opens a mail send intent with a fixed recipient before storing
                                // the flag.
                                it.setType("plain/text");
                                String[] tos = {"feedback@mail.example"};
                                it.putExtra(Intent.EXTRA_EMAIL, tos);
                                startActivity(it);
                                preferences.put(MySharedPreferences.PREF_MAIN_RATE, dontShowAgain.isChecked());
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton(getString(R.string.rate_late),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                preferences.put(MySharedPreferences.PREF_MAIN_RATE, dontShowAgain.isChecked());
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = ab.create();
        alert.show();

    }
}
