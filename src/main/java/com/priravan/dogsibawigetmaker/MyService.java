/*
 * Foreground service that owns the floating ShibaLayout overlays, the share and upload bubbles and
 * a sound pool. The first start command loads hat and glasses resource ids into static arrays,
 * restores saved overlays through Utils and builds the sound pool; later calls add, remove and
 * save overlays, open share choosers and play sounds. The static instance, set in onCreate, lets
 * the accessibility service call DetectCheck, which hides overlays while the home screen is not in
 * front. onDestroy saves the list before tearing each overlay down.
 */
package com.priravan.dogsibawigetmaker;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MyService extends Service {

    ArrayList<ShibaLayout> arrayListShiba = new ArrayList<>();
    /**
     * Last home-screen state applied by DetectCheck; starting at true matches the overlays
     * starting visible.
     */
    boolean lastPlay = true;

    private SoundPool sound_pool;
    private int sound_cat, sound_dog;

    /**
     * Set in onCreate and read from other classes; null until the service is created.
     */
    static MyService instance = null;

    ShareLayout shareLayout = null;
    ShibaLayout shareTarget = null;
    UploadLayout uploadLayout = null;
    /**
     * The one clock overlay, if any; addShiba replaces it rather than adding a second.
     */
    ShibaLayout ClockLayout = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Utils.I().Log("", "onUnbind "+arrayListShiba.size());
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Utils.I().Log("", "onTaskRemoved "+arrayListShiba.size());
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }

    /**
     * Filled by updateItems; being static they outlive one service instance, and setItems runs
     * only while glassesArray is null.
     */
    public static Integer[] hatArray = null;
    public static Integer[] glassesArray = null;
    public static Integer[] wingArray = null;

    /**
     * Takes glasses first, then hats. Each non-null list replaces its array with four slots filled
     * in list order, slots past the list's end stay null, and a null list keeps the old array.
     */
    void updateItems(ArrayList<Integer>glasses, ArrayList<Integer>hats)
    {
        if(hats!= null) {
            hatArray = new Integer[4];
            int nCount = 0;
            for (Integer id : hats) {
                hatArray[nCount] = id;
                nCount++;
            }
        }
        if(glasses!= null) {
            glassesArray = new Integer[4];
            int nCount = 0;
            for (Integer id : glasses) {
                glassesArray[nCount] = id;
                nCount++;
            }
        }

    }
    void setItems()
    {
        // The stored map holds comma-separated ids, e.g. "hats" = "12,34" gives hat ids 12 and 34;
        // an empty map falls back to four default hats and four default glasses.
        Map<String, String> map = Utils.I().loadItems(getApplicationContext());

        ArrayList<Integer>ItemHats = new ArrayList<>();
        ArrayList<Integer>ItemGlasses = new ArrayList<>();
        if(!map.isEmpty()) {
            String[] sHats = map.get("hats").split(",");
            Utils.I().Log("", "sHats "+sHats.length);
            for (String id:sHats) {
                ItemHats.add(Integer.parseInt(id));
            }
            String []sGlasseses = map.get("glasses").split(",");
            Utils.I().Log("", "sGlasseses "+sGlasseses.length);
            for (String id:sGlasseses) {
                ItemGlasses.add(Integer.parseInt(id));
                Utils.I().Log("", id);
            }
        }else {
            ItemHats.add(R.drawable.hat0);
            ItemHats.add(R.drawable.hat1);
            ItemHats.add(R.drawable.hat2);
            ItemHats.add(R.drawable.hat3);

            ItemGlasses.add(R.drawable.glasses0);
            ItemGlasses.add(R.drawable.glasses1);
            ItemGlasses.add(R.drawable.glasses2);
            ItemGlasses.add(R.drawable.glasses3);
        }
        updateItems(ItemGlasses, ItemHats);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dog_0);

        // Scale is the dog bitmap's width per 100 pixels, e.g. a bitmap 250 pixels wide gives 2.5.
        Utils.I().fGlobalScale = bitmap.getWidth() / 100.0f;
        Utils.I().Log("", "Scale : "+ Utils.I().fGlobalScale);
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting this sticky service.
        if( intent == null ) {
            super.onStartCommand(intent, flags, startId);
        }
        // Overlays load only while the list is empty, so repeated start commands don't duplicate
        // them.
        if( arrayListShiba.size() < 1 ) {
            if (glassesArray == null) {
                setItems();
            }

            arrayListShiba = Utils.I().newLoad(getApplicationContext());
        }
        Utils.I().Log("", "onStartCommand"+arrayListShiba.size());
        Notification note = new Notification(0, null, System.currentTimeMillis());
        note.flags |= Notification.FLAG_NO_CLEAR;
        // A foreground id must not be 0.
        startForeground(1, note);

        // The pool of an earlier start command is released first.
        if(sound_pool != null)
            sound_pool.release();
        // Before Lollipop the pool is built with the stream-type constructor, later with the
        // builder and media attributes; both allow four streams at once.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sound_pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        } else {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            sound_pool = new SoundPool.Builder()
                    .setAudioAttributes(attr)
                    .setMaxStreams(4)
                    .build();
        }

        // load returns sample ids at once while decoding goes on in the background; playSound uses
        // these ids.
        sound_cat = sound_pool.load(getApplicationContext(), R.raw.cat, 1);
        sound_dog = sound_pool.load(getApplicationContext(), R.raw.dog, 1);

        // START_STICKY has the system recreate the service after it is killed.
        return START_STICKY;
    }

    public void addShiba(ShibaSettings settings)
    {
        // Replacing the clock goes through removeShiba, which also saves; adding by itself does
        // not save.
        if( settings.isClock )
        {
            if( ClockLayout != null )
            {
                removeShiba(ClockLayout);
            }
            ClockLayout = new ShibaLayout(getApplicationContext(), settings);
            arrayListShiba.add(ClockLayout);
        }else
            arrayListShiba.add(new ShibaLayout(getApplicationContext(), settings));
    }
    public void removeShiba(ShibaLayout layout)
    {
        // Layouts not in the list are ignored. Removing the layout the share bubble points at
        // closes the bubble first, and the remaining list is saved.
        if( arrayListShiba.contains(layout) ) {
            if( layout.equals(shareTarget) )
            {
                closeShare();
            }
            layout.onDestroy();
            layout.destroyDrawingCache();

            arrayListShiba.remove(layout);

            if(layout.mSettings.isClock) {
                ClockLayout = null;
            }
            saveShiba();
        }
    }

    public void saveShiba()
    {
        Utils.I().newSave(getApplicationContext(), arrayListShiba);
    }
    /**
     * A single share layout is reused and repositioned next to the given overlay. shareTarget
     * records that overlay so removeShiba can close the bubble with it.
     */
    public void showShare(ShibaLayout shiba)
    {
        if(shareLayout == null ) {
            shareLayout = new ShareLayout(getApplicationContext());
        }

        shareTarget = shiba;

        shareLayout.setPos(shiba);
    }

    public void closeShare()
    {
        if( shareLayout != null )
        {
            shareLayout.onExit();
            shareLayout = null;
        }
    }
    public void openShare(String fileName)
    {
        MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());

        closeShare();

        Intent intentSend = new Intent(Intent.ACTION_SEND);

        intentSend.setType("image/gif");
        // The gif is looked up by name in the public directory named by the "path" preference:
        // Downloads by default, DCIM when the gallery switch in SettingActivity is on.
        intentSend.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(preferences.getValue("path", Environment.DIRECTORY_DOWNLOADS)), fileName)));

        Intent intent2 = Intent.createChooser(intentSend,"Share");
        // NEW_TASK is needed to start an activity from the application context.
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent2);
    }

    public void openUrlShare(String url)
    {
        closeShare();

        // A null or empty url only closes the share bubble.
        if( url != null && !url.isEmpty() ) {
            Utils.I().Log("", url);
            Intent intentSend = new Intent(Intent.ACTION_SEND);
            intentSend.setType("text/plain");
            intentSend.putExtra(Intent.EXTRA_TEXT, url);

            Intent intent2 = Intent.createChooser(intentSend, "Share");
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent2);
        }
    }

    public void showUpload(String url)
    {
        closeShare();
        if( url != null && !url.isEmpty() ) {
            // Only one upload bubble exists; while it is open, a new url is ignored.
            if( uploadLayout == null )
            {
                uploadLayout = new UploadLayout(getApplicationContext(), url);
            }
        }
    }

    public void closeUpload()
    {
        if( uploadLayout != null )
        {
            uploadLayout.onExit();
            uploadLayout = null;
        }
    }

    @Override
    public void onDestroy() {
        Utils.I().Log("", "onDestroy"+arrayListShiba.size());
        // Saving comes before the loop, so the stored list still holds every overlay.
        Utils.I().newSave(getApplicationContext(), arrayListShiba);
        for(ShibaLayout layout : arrayListShiba)
        {
            layout.onDestroy();
            layout.destroyDrawingCache();
        }
        arrayListShiba.clear();
        if( shareLayout != null )
            shareLayout.destroyDrawingCache();
        closeShare();
        closeUpload();
        if(sound_pool != null)
            sound_pool.release();

        stopForeground(true);
        super.onDestroy();
    }

    /**
     * With "visible" on, this returns early and leaves overlay visibility as it is. Otherwise
     * visibility changes only when the home-screen state differs from lastPlay, which starts
     * true, as the overlays start visible.
     */
    public void DetectCheck()
    {
        MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());
        if( preferences.getValue("visible", false)  )
            return;
        // isPlay is true while the home screen runs; e.g. leaving home makes it false, hides every
        // overlay and the upload bubble, and stores false in lastPlay.
        boolean isPlay = DetectHomeScreen.isHomeRunning(getApplicationContext());

        if( lastPlay != isPlay )
        {
            for (ShibaLayout layout :
                    arrayListShiba) {
                layout.setVisibility(isPlay ? View.VISIBLE:View.INVISIBLE);
            }
            if( uploadLayout != null )
                uploadLayout.setVisibility(isPlay ? View.VISIBLE:View.INVISIBLE);
            lastPlay = isPlay;
        }
    }

    public void playSound(int type)
    {
        MySharedPreferences preferences = new MySharedPreferences(getApplicationContext());
        if( preferences.getValue("effect", false)  ) {
            // Type 0 plays the dog sample and any other value the cat sample, at full volume, with
            // no loop and at normal rate; nothing plays while "effect" is off. The pool must
            // already exist from onStartCommand.
            if(type == 0)
                sound_pool.play(sound_dog, 1, 1, 0, 0, 1);
            else
                sound_pool.play(sound_cat, 1, 1, 0, 0, 1);
        }

    }
    /**
     * Logs the message and shows it as a short toast; ToastMsgL does the same with a long one.
     */
    public void ToastMsgS(String msg)
    {
        Utils.I().Log("", msg);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
    public void ToastMsgL(String msg)
    {
        Utils.I().Log("", msg);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
