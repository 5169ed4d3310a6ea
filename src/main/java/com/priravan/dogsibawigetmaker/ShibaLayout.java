/*
 * Shows an animated pet in a floating overlay window that the user can drag, tap and share. The
 * constructor adds the window and then schedules runnables on two handlers. One runnable builds
 * twelve decorated frame bitmaps, another cycles them on a timer, and the others hide the remove
 * button, close the share panel and show an interstitial ad. Dragging moves the window and writes
 * the new position into the settings object passed in by the caller. An inner AsyncTask uploads a
 * saved file and caches the returned link. onDestroy stops every runnable, removes the window and
 * recycles the frames.
 */
package com.priravan.dogsibawigetmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Widget Base Window
 *
 */
public class ShibaLayout extends RelativeLayout {

    /**
     * Milliseconds allowed between two touch-ups for performDoubleClick to report a double tap.
     */
    private final int DOUBLE_CLICK_TIME_INTERVAL = 500;
    /**
     * Frame count; dogImages and every position table hold exactly 12 rows, so changing this means
     * changing all of them.
     */
    private final int numOfFrame = 12;	// How many anis image

    /**
     * Delay between frame changes in milliseconds; the constructor halves it to 50 when optionFast
     * is set, so a full 12-frame loop takes 1.2 s normally and 0.6 s fast.
     */
    private int TIMER_PERIOD = 100;
    /**
     * Index of the next frame that run will show; it wraps to 0 after numOfFrame - 1.
     */
    private int frameNum		= 0;	// Current ani image index
    /**
     * setWindow replaces this with the global scale before any frame is built; it multiplies font
     * sizes, stroke widths and every position table entry.
     */
    private float nScale		= 2.0f;	// Default scale image
    /**
     * Filled by setDisplayImage, read by run and recycled in onDestroy.
     */
    ArrayList<Bitmap> Listimg = new ArrayList<>();	// Pre-load bitmap
    /**
     * Only onDestroy clears this; run reposts itself only while it is true.
     */
    private boolean isPlay = true;

    private ImageView dogView = null;	// Ani view

    /**
     * The START values hold the raw pointer position and the PREV values hold the window position
     * at ACTION_DOWN; each move is applied as an offset from them.
     */
    float PREV_Y = 0;
    float START_Y = 0;
    float PREV_X = 0;
    float START_X = 0;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private View layout;

    /**
     * Shared with the caller; this class writes textLeft, textRight, iX and iY into it.
     */
    public ShibaSettings mSettings = null;	// Current settings

    /**
     * File name, relative to the public directory named by the "path" preference, that
     * UploaderTask reads.
     */
    public String sFileName			= "";
    public String sFileMp4Name		= "";
    MySharedPreferences preferences	= null;
    /**
     * Text sizes indexed by typeLeft and typeRight, so those must be 0 to 2; e.g. type 0 at scale
     * 2 gives 48 px.
     */
    int [] fontSize = { 24, 19, 14 };

    /**
     * mHandler drives the frames, clock and ad, while handler drives the remove-button and
     * share-panel timers; onDestroy removes callbacks from each one separately.
     */
    private Handler mHandler = null;
    Context mContext = null;
    private Handler handler	= new Handler();
    private ImageButton imgbtn_close = null;
    /**
     * While true, touch-ups neither reveal the remove button nor open the share panel.
     */
    boolean isHint				= false;

    /**
     * Stays null unless the random draw in the constructor is below 3, in which case
     * displayInterstitial does nothing.
     */
    InterstitialAd interstitial = null;

    /**
     * Constructor
     */
    public ShibaLayout(Context context, ShibaSettings settings) {
        // Order matters here: the clock text is set before the frames are built, and setWindow
        // inflates the layout before findViewById looks anything up.
        super(context);
        mContext = context;
        mHandler = new Handler();
        mSettings = settings;
        preferences = new MySharedPreferences(mContext);

        // Clock mode puts AM/PM in textLeft and hh:mm in textRight. At 14:05 with 24-hour off,
        // HOUR is 2, giving "02:05" and "PM"; with 24-hour on, 2 + 12 gives "14:05". At midnight
        // with 24-hour off, HOUR 0 becomes 12.
        if(settings.isClock == true) {
            Calendar calendar = Calendar.getInstance();
            int isAMorPM = calendar.get(Calendar.AM_PM);
            if(isAMorPM == 0) {
                mSettings.textLeft	= "AM";
            }
            else {
                mSettings.textLeft	= "PM";
            }
            boolean is24 = preferences.getValue("24hour", false);

            StringBuilder	sTime = new StringBuilder();
            int Hour = calendar.get(Calendar.HOUR);
            if(is24 == true && isAMorPM == Calendar.PM) {
                Hour = Hour + 12;
            } else if(is24 == false && Hour == 0) {
                Hour = 12;
            }
            sTime.append(String.format("%02d", Hour));
            sTime.append(":");
            sTime.append(String.format("%02d", calendar.get(Calendar.MINUTE)));
            mSettings.textRight = sTime.toString();

            // Waits until the next minute boundary; at 12:30:45 the delay is 15, so the frames are
            // rebuilt 15000 ms later.
            int delay = 60 - calendar.get(Calendar.SECOND);
            mHandler.postDelayed(setDisplayImage, delay * 1000);
        }
        // Halves the frame period: 100 becomes 50.
        if(settings.optionFast == true)
            TIMER_PERIOD = TIMER_PERIOD / 2;

        // Must run before findViewById, because it inflates layout_shiba into this view.
        setWindow();

        dogView = (ImageView) findViewById(R.id.img_dogani);
        dogView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        START_Y = event.getRawY();
                        PREV_Y = layoutParams.y;
                        START_X = event.getRawX();
                        PREV_X = layoutParams.x;
                        // Each press plays the sound chosen by the pet type.
                        MyService.instance.playSound(mSettings.nType);
                        break;

                    case MotionEvent.ACTION_UP:
                        // The first tap after a hide shows the remove button, and
                        // updateDisplayedImageBtn hides it again after 3 s.
                        if(imgbtn_close.getVisibility() == View.INVISIBLE && isHint == false) {
                            imgbtn_close.setVisibility(View.VISIBLE);
                            // Auto hide the remover button
                            handler.postDelayed(updateDisplayedImageBtn, 3000);
                        }

                        // A second touch-up within 500 ms opens the share panel, which closes
                        // after 2 s unless upload cancels that timer.
                        if ( performDoubleClick() && isHint == false ) {
                            MyService.instance.showShare(ShibaLayout.this);
                            handler.postDelayed(closeShareLayout, 2000);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Offset from the press point. With the window at x = 100 and a press at
                        // raw x 300, a move to raw x 340 gives x = 140.
                        int y		= (int) (event.getRawY() - START_Y);
                        int x		= (int) (event.getRawX() - START_X);
                        layoutParams.y	= (int) PREV_Y + y;
                        layoutParams.x	= (int) PREV_X + x;

                        // Writing the position into the settings lets the widget be restored at
                        // the same place, since setWindow reads iX and iY.
                        mSettings.iY		= layoutParams.y;
                        mSettings.iX		= layoutParams.x;
                        windowManager.updateViewLayout(layout, layoutParams);

                        break;

                    default:
                        break;
                }

                return false;
            }
        });

        // Create AD
        int nRandNum = Utils.I().getRandom(9, 0);
        // Only draws below 3 create and load an ad.
        if(nRandNum < 3) {
            interstitial = new InterstitialAd(mContext);
            interstitial.setAdUnitId(mContext.getString(R.string.banner_ad_unit_wall_end));
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
        Utils.I().Log("", "scale : " + nScale);
        // Frames are built first; run starts one period later and keeps rescheduling itself. The
        // ad is shown 3 s after creation if it has loaded by then.
        mHandler.post(setDisplayImage);
        mHandler.postDelayed(run, TIMER_PERIOD);
        mHandler.postDelayed(showAd, 3000);

        // Looked up after the touch listener is set; the listener reads this field only when touch
        // events arrive.
        imgbtn_close = (ImageButton) findViewById(R.id.imgbtn_close);
        imgbtn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyService.instance.removeShiba(ShibaLayout.this);
            }
        });
        // Hides the remove button 1 s after creation.
        handler.postDelayed( updateDisplayedImageBtn, 1000);
    }

    /**
     * Build the animation frames with texts and accessories
     */
    Runnable setDisplayImage = new Runnable() {
        // Rebuilds all twelve frames from the current settings. In clock mode it reschedules
        // itself at each minute boundary so the time text stays current.
        @Override
        public void run() {

            if(mSettings.isClock == true) {
                Calendar calendar = Calendar.getInstance();
                int isAMorPM = calendar.get(Calendar.AM_PM);
                if(isAMorPM == 0) {
                    mSettings.textLeft	= "AM";
                }
                else {
                    mSettings.textLeft	= "PM";
                }
                boolean is24 = preferences.getValue("24hour", false);
                StringBuilder	sTime = new StringBuilder();
                int Hour = calendar.get(Calendar.HOUR);
                if(is24 == true && isAMorPM == Calendar.PM) {
                    Hour = Hour + 12;
                } else if(is24 == false && Hour == 0) {
                    Hour = 12;
                }
                sTime.append(String.format("%02d", Hour));
                sTime.append(":");
                sTime.append(String.format("%02d", calendar.get(Calendar.MINUTE)));
                mSettings.textRight = sTime.toString();

                int delay = 60 - calendar.get(Calendar.SECOND);
                mHandler.postDelayed(setDisplayImage, delay * 1000);
            }

            // Paint initialize
            Paint paintL = null;
            Paint paintR = null;
            Paint outpaintL = null;
            Paint outpaintR = null;

            // Each label is drawn twice: a black stroke for the outline and then a white fill on
            // top. The stroke width is nScale + 5, so 7 px at scale 2.
            if(paintL == null) {
                paintL = new Paint();
                paintL.setAntiAlias(true);
                paintL.setSubpixelText(true);
                paintL.setStyle(Paint.Style.FILL);
                paintL.setColor(Color.WHITE);
                paintL.setTextSize(fontSize[mSettings.typeLeft] * nScale);
                paintL.setTextAlign(Paint.Align.CENTER);
            }
            if(paintR == null) {
                paintR = new Paint();
                paintR.setAntiAlias(true);
                paintR.setSubpixelText(true);
                paintR.setStyle(Paint.Style.FILL);
                paintR.setColor(Color.WHITE);
                paintR.setTextSize(fontSize[mSettings.typeRight] * nScale);
                paintR.setTextAlign(Paint.Align.CENTER);
            }

            if(outpaintL == null) {
                outpaintL = new Paint();
                outpaintL.setAntiAlias(true);
                outpaintL.setSubpixelText(true);
                outpaintL.setStyle(Paint.Style.STROKE);
                outpaintL.setStrokeWidth(nScale + 5);
                outpaintL.setColor(Color.BLACK);
                outpaintL.setTextSize(fontSize[mSettings.typeLeft] * nScale);
                outpaintL.setTextAlign(Paint.Align.CENTER);
            }
            if(outpaintR == null) {
                outpaintR = new Paint();
                outpaintR.setAntiAlias(true);
                outpaintR.setSubpixelText(true);
                outpaintR.setStyle(Paint.Style.STROKE);
                outpaintR.setStrokeWidth(nScale + 5);
                outpaintR.setColor(Color.BLACK);
                outpaintR.setTextSize(fontSize[mSettings.typeRight] * nScale);
                outpaintR.setTextAlign(Paint.Align.CENTER);
            }

            // Dog frames are used for nType 0 and for any value other than 1, 2 or 3; those three
            // values replace all twelve entries.
            int dogImages[] = { 	R.drawable.dog_0, 	R.drawable.dog_1, 	R.drawable.dog_2,
                    R.drawable.dog_3, 	R.drawable.dog_4, 	R.drawable.dog_5,
                    R.drawable.dog_6, 	R.drawable.dog_7, 	R.drawable.dog_8,
                    R.drawable.dog_9, 	R.drawable.dog_10, 	R.drawable.dog_11 };

            if(mSettings.nType == 1)
            {
                dogImages[0] = R.drawable.cat_0;
                dogImages[1] = R.drawable.cat_1;
                dogImages[2] = R.drawable.cat_2;
                dogImages[3] = R.drawable.cat_3;
                dogImages[4] = R.drawable.cat_4;
                dogImages[5] = R.drawable.cat_5;
                dogImages[6] = R.drawable.cat_6;
                dogImages[7] = R.drawable.cat_7;
                dogImages[8] = R.drawable.cat_8;
                dogImages[9] = R.drawable.cat_9;
                dogImages[10]= R.drawable.cat_10;
                dogImages[11]= R.drawable.cat_11;
            }
            else if(mSettings.nType == 2)
            {
                dogImages[0] = R.drawable.cat01_0;
                dogImages[1] = R.drawable.cat01_1;
                dogImages[2] = R.drawable.cat01_2;
                dogImages[3] = R.drawable.cat01_3;
                dogImages[4] = R.drawable.cat01_4;
                dogImages[5] = R.drawable.cat01_5;
                dogImages[6] = R.drawable.cat01_6;
                dogImages[7] = R.drawable.cat01_7;
                dogImages[8] = R.drawable.cat01_8;
                dogImages[9] = R.drawable.cat01_9;
                dogImages[10]= R.drawable.cat01_10;
                dogImages[11]= R.drawable.cat01_11;
            }
            else if(mSettings.nType == 3)
            {
                dogImages[0] = R.drawable.cat02_0;
                dogImages[1] = R.drawable.cat02_1;
                dogImages[2] = R.drawable.cat02_2;
                dogImages[3] = R.drawable.cat02_3;
                dogImages[4] = R.drawable.cat02_4;
                dogImages[5] = R.drawable.cat02_5;
                dogImages[6] = R.drawable.cat02_6;
                dogImages[7] = R.drawable.cat02_7;
                dogImages[8] = R.drawable.cat02_8;
                dogImages[9] = R.drawable.cat02_9;
                dogImages[10]= R.drawable.cat02_10;
                dogImages[11]= R.drawable.cat02_11;
            }

            // Old frames are dropped before rebuilding; each new frame is added at its own index
            // in the loop below.
            Listimg.clear();
            // With optionClub, frame i gets background iColors[i % 5]; e.g. frame 7 uses index 2,
            // BLUE.
            int iColors [] = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.BLACK};
            Bitmap bitmapHat1	= null;
            Bitmap bitmapGlasses1	= null;

            float w = 0;
            float h = 0;
            float hw = 0;
            float hh = 0;

            // optionGlasses and optionHat are 1-based: 0 means none, and value k uses array index
            // k - 1.
            if(mSettings.optionGlasses > 0) {
                Utils.I().Log("", "optionGlasses : " + mSettings.optionGlasses);
                bitmapGlasses1 = BitmapFactory.decodeResource(mContext.getResources(), MyService.glassesArray[mSettings.optionGlasses - 1]);
                // Half width and half height center the glasses on the table point. The hat uses
                // half width but full height, so its bottom center sits on the point.
                w = bitmapGlasses1.getWidth() * 0.5f;
                h = bitmapGlasses1.getHeight() * 0.5f;
            }
            if(mSettings.optionHat  > 0) {
                Utils.I().Log("", "optionHat : " + mSettings.optionHat);
                bitmapHat1	= BitmapFactory.decodeResource(mContext.getResources(), MyService.hatArray[mSettings.optionHat - 1]);

                hw = bitmapHat1.getWidth() * 0.5f;
                hh = bitmapHat1.getHeight();
            }

            for(int i = 0; i < numOfFrame; i++) {
                Bitmap bitmapAni	= BitmapFactory.decodeResource(mContext.getResources(), dogImages[i]);
                // Canvas needs a mutable bitmap, and decodeResource returns an immutable one, so
                // the frame is copied as ARGB_8888.
                bitmapAni = bitmapAni.copy(Config.ARGB_8888, true);
                Canvas canvasnew = null;
                Bitmap bitmapnew = null;
                // With optionClub, a new bitmap of the same size is filled with one color, and the
                // decorated frame is drawn over it below and then replaces bitmapAni.
                if(mSettings.optionClub == true) {
                    bitmapnew = Bitmap.createBitmap(bitmapAni.getWidth(), bitmapAni.getHeight(), bitmapAni.getConfig());
                    canvasnew = new Canvas(bitmapnew);
                    canvasnew.drawColor(iColors[i % iColors.length]);
                }
                Canvas canvas = new Canvas(bitmapAni);

                if(bitmapHat1 != null) {
                    Utils.I().Log("", "W : " + hw + " H : " + hh + " Scale : " + nScale);
                    // For nType 0, frame 0 at scale 2 gives the point (112, 60); a 40 x 30 px hat
                    // is then drawn with its top-left corner at (92, 30).
                    canvas.drawBitmap(bitmapHat1, getHatPos(i, 0, nScale) - hw, getHatPos(i, 1, nScale) - hh, new Paint());
                }

                if(bitmapGlasses1 != null) {
                    Utils.I().Log("", "W : " + w + " H : " + h + " Scale : " + (int) nScale);
                    canvas.drawBitmap(bitmapGlasses1, getGlassesPos(i, 0, nScale) - w, getGlassesPos(i, 1, nScale) - h, new Paint());
                }

                // textRight is placed at the getLeftPos coordinates and textLeft at the
                // getRightPos coordinates. Both outlines are drawn before both fills so the white
                // text sits on top.
                canvas.drawText(mSettings.textRight, 	getLeftPos(i, 0, nScale), getLeftPos(i, 1, nScale), outpaintR);
                canvas.drawText(mSettings.textLeft, 	getRightPos(i, 0, nScale), getRightPos(i, 1, nScale), outpaintL);
                canvas.drawText(mSettings.textRight, 	getLeftPos(i, 0, nScale), getLeftPos(i, 1, nScale), paintR);
                canvas.drawText(mSettings.textLeft, 	getRightPos(i, 0, nScale), getRightPos(i, 1, nScale), paintL);

                if(canvasnew != null) {
                    canvasnew.drawBitmap(bitmapAni, 0, 0, null);
                    bitmapAni = bitmapnew;
                }
                Listimg.add(i, bitmapAni);
            }
        }
    };

    /**
     * Set up the window
     */
    private void setWindow() {
        // Inflates the layout into this view and adds it to the window manager as a floating
        // overlay at the saved position.
        LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layout = mInflater.inflate(R.layout.layout_shiba, this);
        layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay;
        mDisplay = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        mDisplay.getSize(outSize);

        int w = outSize.x;
        int h = outSize.y;
        Utils.I().Log("", "w : " + w + " h : " + h);

        // Read here, before the posted setDisplayImage runs, so the frames and touch offsets use
        // this scale.
        nScale = Utils.I().fGlobalScale;

        layoutParams = new WindowManager.LayoutParams();

        // The system alert type lets the window float above other apps; FLAG_NOT_FOCUSABLE leaves
        // key input with the app underneath.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.x = mSettings.iX;
        layoutParams.y = mSettings.iY;

        // This layout has no parent yet, so getRootView returns this view; onDestroy removes the
        // same view.
        windowManager.addView(getRootView(), layoutParams);
    }

    /**
     * Show the AD if it is loaded
     */
    public void displayInterstitial() {
        // interstitial is null when the random draw skipped ad creation, and isLoaded is false
        // until the request finishes.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Set if widget is "HINT"
     */
    public void setHint(boolean bHint) {
        isHint = bHint;
    }

    /**
     * Click event for opening control layout
     */
    boolean isDoubleClick = false;
    /**
     * State kept between calls to performDoubleClick: whether the last tap counted as a double
     * tap, and when it ended.
     */
    long lastTouchUpTime = 0 ;

    /**
     * Trace: a touch-up at 1000 ms returns false; one at 1300 ms returns true; a third at 1400 ms
     * takes the else branch because isDoubleClick is set, and returns false. A triple tap
     * therefore opens sharing once.
     */
    private boolean performDoubleClick()
    {
        long currentTime = System.currentTimeMillis();
        if( !isDoubleClick && (currentTime - lastTouchUpTime) < DOUBLE_CLICK_TIME_INTERVAL )
        {
            isDoubleClick = true;
            lastTouchUpTime = currentTime;
        }
        else
        {
            lastTouchUpTime = currentTime;
            isDoubleClick = false;
        }

        return isDoubleClick;
    }

    /**
     * Runnable functions
     */
    Runnable updateDisplayedImageBtn = new Runnable() {
        // Posted 1 s after creation and 3 s after each reveal.
        @Override
        public void run() {
            // Hide remover button
            imgbtn_close.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * upload removes this callback so the panel stays open until the upload finishes.
     */
    Runnable closeShareLayout = new Runnable() {
        @Override
        public void run() {
            // Hide share layout
            MyService.instance.closeShare();
        }
    };

    Runnable showAd = new Runnable() {
        @Override
        public void run() {
            displayInterstitial();
        }
    };

    /**
     * Animation loop: it shows Listimg[frameNum], advances the index and posts itself again after
     * TIMER_PERIOD.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            if(isPlay == true) {
                // When the list holds fewer frames than the current index, the tick is skipped and
                // rescheduled.
                if(Listimg.size() < frameNum) {
                    if(mHandler != null && isPlay == true)
                        mHandler.postDelayed(run, TIMER_PERIOD);
                    return;
                }
                Bitmap bit = Listimg.get(frameNum);

                frameNum++;
                // Frame 11 wraps back to frame 0.
                if(frameNum >= numOfFrame) {
                    frameNum = 0;
                }

                dogView.setImageBitmap(null);
                dogView.setImageBitmap(bit);
            }

            // The loop ends once onDestroy clears isPlay and mHandler.
            if(mHandler != null && isPlay == true)
                mHandler.postDelayed(run, TIMER_PERIOD);
        }
    };

    /**
     * Stop the animation, remove the window and release the bitmaps
     */
    public void onDestroy() {
        // Callbacks must be removed before the runnable fields are nulled, because removeCallbacks
        // matches by the same reference.
        handler.removeCallbacks(closeShareLayout);
        handler.removeCallbacks(updateDisplayedImageBtn);
        mHandler.removeCallbacks(run);
        mHandler.removeCallbacks(setDisplayImage);
        mHandler.removeCallbacks(showAd);

        run = null;
        updateDisplayedImageBtn = null;
        closeShareLayout = null;
        setDisplayImage = null;
        showAd = null;
        isPlay = false;
        mHandler = null;
        // The window is removed before the frames are recycled, so the overlay is detached while
        // its bitmaps are freed.
        windowManager.removeView(this);
        windowManager = null;

        for(int i = 0; i < Listimg.size(); i++) {
            Bitmap bit = Listimg.get(i);
            bit.recycle();
        }

        Listimg.clear();

        dogView.setImageBitmap(null);
        System.gc();
        Utils.I().Log("", "onDestroy");
    }

    /**
     * Used for gif post
     */
    String outURL = null;
    /**
     * Client identifiers; only the ID is read, by UploaderTask for the Authorization header.
     */
    public class MyAppConstants {

        public static final String MY_IMGUR_CLIENT_SECRET = "YOUR_IMGUR_CLIENT_SECRET";

        public static final String MY_IMGUR_CLIENT_ID = "YOUR_IMGUR_CLIENT_ID";

    }

    /**
     * Uploads the file named by sFileName and returns the link from the response, or null on any
     * failure. onPostExecute shows the result and closes the share panel.
     */
    class UploaderTask extends AsyncTask<String, Integer, String>
    {
        private static final String UPLOAD_URL = "https://api.imgur.com/3/image";
        String API_KEY = MyAppConstants.MY_IMGUR_CLIENT_ID;
        HttpURLConnection conn;
        Uri fileUri;
        InputStream imageIn;
        InputStream responseIn;
        String outcome = null;
        protected void onPreExecute() {
            Utils.I().Log("", "onPreExecute");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Utils.I().Log("", "doInBackground  " + sFileName);
            // The directory comes from the "path" preference, with the public Downloads directory
            // as the default.
            File mFileTemp = new File(Environment.getExternalStoragePublicDirectory(preferences.getValue("path", Environment.DIRECTORY_DOWNLOADS)), sFileName);
            Utils.I().Log("", "doInBackground  " + mFileTemp.exists());
            // A missing file returns null straight away, so onPostExecute receives null.
            if (!mFileTemp.exists()) {
                return outcome;
            }
            fileUri = Uri.fromFile(mFileTemp);

            Utils.I().Log("", fileUri + "    " + mContext);

            try {
                imageIn = mContext.getContentResolver().openInputStream(fileUri);
                // The upload.url setting, when given, points the upload at another host.
                conn = (HttpURLConnection) new URL(System.getProperty("upload.url", UPLOAD_URL)).openConnection();

                // setDoOutput makes HttpURLConnection send a POST, with the raw file bytes as the
                // body.
                conn.setDoOutput(true);

                conn.setRequestProperty("Authorization", "Client-ID " + API_KEY);

                OutputStream out = conn.getOutputStream();

                copy(imageIn, out);

                out.flush();
                out.close();

                // For a non-200 status the error body is read but not returned, and the method
                // falls through to return null.
                if (conn.getResponseCode() != 200) {
                    Utils.I().Log("", "" + fileUri);
                    responseIn = conn.getErrorStream();

                    StringBuilder sb = new StringBuilder();
                    Scanner scanner = new Scanner(responseIn);

                    while (scanner.hasNext()) {
                        sb.append(scanner.next());
                    }

                } else {
                    responseIn = conn.getInputStream();
                    // Caching the link in outURL makes later upload calls return it without
                    // uploading again.
                    outURL = onInput(responseIn);
                    Utils.I().Log("", outURL);
                    return outURL;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each close is wrapped in its own try, so a field left null by an earlier failure
                // doesn't stop the rest from being released.
                try {
                    responseIn.close();
                } catch (Exception e) {
                }

                try {
                    conn.disconnect();
                } catch (Exception e) {
                }

                try {
                    imageIn.close();
                } catch (Exception e) {
                }
            }

            return outcome;
        }

        @Override
        protected void onPostExecute(String result) {
            Utils.I().Log("", "onPostExecute" + result);
            MyService.instance.showUpload(result);
            MyService.instance.closeShare();
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Copies in 8192-byte chunks and returns the total; a 20000-byte file is written as 8192,
         * 8192 and 3616 bytes.
         */
        private int copy(InputStream input, OutputStream output) throws IOException {
            byte[] buffer = new byte[8192];
            int count = 0;
            int n = 0;

            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
            }

            return count;
        }

        /**
         * Joins the scanner's tokens into one string and parses data.id, data.link and data.gifv.
         * A missing key throws JSONException, which doInBackground catches, and it then returns
         * null. Only link is returned.
         */
        protected String onInput(InputStream in) throws Exception {
            StringBuilder sb = new StringBuilder();
            Scanner scanner = new Scanner(in);

            while (scanner.hasNext()) {
                sb.append(scanner.next());
            }

            JSONObject root = new JSONObject(sb.toString());
            String id;
            String link;
            String gifv;

            id = root.getJSONObject("data").getString("id");
            link = root.getJSONObject("data").getString("link");
            gifv = root.getJSONObject("data").getString("gifv");
            Utils.I().Log("", gifv);
            Utils.I().Log("", link);
            return link;
        }
    }

    /**
     * The first call starts the upload and returns null; once an upload has succeeded, it returns
     * the cached link.
     */
    public String upload(byte[] data) {
        if(outURL == null || outURL.isEmpty()) {
            Utils.I().Log("", "upload");
            handler.removeCallbacks(closeShareLayout);
            UploaderTask mUploaderTask = new UploaderTask();
            mUploaderTask.execute("");
            return null;
        }
        return outURL;
    }

    /**
     * The positions of texts when ani is playing
     * @param i : index of ani image
     * @param j : X or Y
     */
    public float getLeftPos(int i, int j, float scale) {
        // Text anchors in unscaled frame pixels, multiplied by scale; e.g. frame 1, j = 0 at scale
        // 2 gives 29 * 2 = 58. i must be 0 to 11 and j 0 for x or 1 for y; other values throw
        // ArrayIndexOutOfBoundsException.
        float posLeft[][] = {
                {	33, 35 },
                {	29, 18 },
                {	25, 27 },
                {	19, 38 },
                {	22, 53 },
                {	21, 52 },
                {	19, 37 },
                {	22, 23 },
                {	29, 25 },
                {	33, 35 },
                {	34, 42 },
                {	35, 44 },
        };
        return  (posLeft[i][j] * scale);
    }
    public float getRightPos(int i, int j, float scale) {
        float posRight[][] = {
                {	57, 53 },
                {	63, 39 },
                {	54, 56 },
                {	58, 68 },
                {	57, 75 },
                {	58, 74 },
                {	58, 65 },
                {	55, 49 },
                {	57, 48 },
                {	61, 54 },
                {	57, 59 },
                {	56, 60 },
        };
        return  (posRight[i][j] * scale);
    }
    public float getGlassesPos(int i, int j, float scale) {

        // nType 1 has its own table; every other type shares the second one. Points are the
        // centers used when drawing the glasses.
        if(mSettings.nType == 1) {
            float posGlasses[][] = {
                    {	60, 41 },
                    {	43, 24 },
                    {	45, 31 },
                    {	47, 36 },
                    {	45, 41 },
                    {	46, 42 },
                    {	46, 34 },
                    {	45, 36 },
                    {	53, 28 },
                    {	55, 39 },
                    {	55, 48 },
                    {	54, 47 },
            };
            return  (posGlasses[i][j] * scale);
        }
        else {
            float posGlasses[][] = {
                    {	56, 36 },
                    {	47, 23 },
                    {	47, 25 },
                    {	49, 30 },
                    {	50, 36 },
                    {	51, 36 },
                    {	50, 31 },
                    {	45, 22 },
                    {	52, 24 },
                    {	53, 32 },
                    {	51, 44 },
                    {	51, 43 },

                    };
            return  (posGlasses[i][j] * scale);
        }
    }

    public float getHatPos(int i, int j, float scale) {
        // Hat anchors, laid out like the glasses tables; the hat's bottom center is drawn at this
        // point.
        if(mSettings.nType == 1) {
            float posHat[][] = {
                    {	60, 33 },
                    {	43, 17 },
                    {	45, 24 },
                    {	47, 29 },
                    {	45, 34 },
                    {	46, 37 },
                    {	46, 27 },
                    {	45, 29 },
                    {	53, 21 },
                    {	55, 32 },
                    {	55, 41 },
                    {	54, 40 },
            };
            return  (posHat[i][j] * scale);
        }
        else {
            float posHat[][] = {
                    {	56, 30 },
                    {	47, 17 },
                    {	47, 19 },
                    {	49, 24 },
                    {	50, 30 },
                    {	51, 30 },
                    {	50, 25 },
                    {	45, 16 },
                    {	52, 18 },
                    {	53, 26 },
                    {	51, 38 },
                    {	51, 37 },
                    };
            return (posHat[i][j] * scale);
        }
    }

    public float getWingPos(int i, int j, float scale) {
        // Same layout as the other tables: row i is the frame, and j selects x or y before
        // scaling.
        float posWings[][] = {
                {	52, 56 },
                {	49, 46 },
                {	49, 50 },
                {	50, 55 },
                {	57, 62 },
                {	56, 57 },
                {	52, 54 },
                {	50, 43 },
                {	51, 46 },
                {	52, 54 },
                {	47, 62 },
                {	48, 60 },
        };
        return (posWings[i][j] * scale);
    }
}
