/*
 * Shows a floating panel above other apps with save, share and link-share buttons for the
 * ShibaLayout passed to setPos. Every button goes through saveGifFile. If the layout already has a
 * file on disk, the caller acts on it at once. Otherwise a background task encodes the layout's
 * frames into an animated GIF, and an MP4 if enabled, and writes it to the configured public
 * folder. The task's onPostExecute then finishes the action stored in mSaveType. The panel and its
 * tasks share myShiba, whose file names they set, and use MyService.instance for toasts, sharing,
 * uploads and closing the panel.
 */
package com.priravan.dogsibawigetmaker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class ShareLayout extends LinearLayout {
    private Context mContext;

    Button btnSave = null;
    Button btnShare = null;
    Button btnUrlShare = null;
    private View layout;

    /**
     * Action that a save started by saveGifFile finishes with: 0 saves and closes the panel, 1
     * shares the GIF, 2 uploads and shows the link, 3 runs the screen-capture task instead. It is
     * set before the task starts because onPostExecute reads it only after encoding.
     */
    int mSaveType = 0;
    /**
     * Layout whose frames and settings are saved. It stays null until setPos gets a non-null
     * layout, and all three buttons ignore clicks while it is null.
     */
    ShibaLayout myShiba = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private ProgressBar progressBar_url = null;
    private ProgressBar progressBar_save = null;

    /**
     * Creation time in milliseconds. The button listeners ignore clicks that arrive less than 100
     * ms after it.
     */
    long mTime = 0;
    private Handler handler = new Handler();

    /**
     * 생성자
     *
     * @param context
     */
    public ShareLayout(final Context context) {
        super(context);

        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Because this view is passed as root, inflate attaches the XML into it and returns this
        // view itself. So layout is the same view that was added to the window, which lets setPos
        // update its window parameters.
        layout = inflater.inflate(R.layout.layout_share, this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // TYPE_PHONE puts the panel over other apps, and FLAG_NOT_FOCUSABLE leaves key focus with
        // the window behind it. The size wraps the buttons.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // The panel is attached and shown as soon as it is built, at the default window position
        // until setPos moves it. onExit detaches it.
        windowManager.addView(this.getRootView(), layoutParams);

        mTime = System.currentTimeMillis();

        // 저장 버튼
        btnSave = (Button) layout.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Save type 0 writes the GIF only when it is missing, and closes the panel once
                // the write succeeds.
                if (myShiba != null&& (System.currentTimeMillis() - mTime >= 100)) {
                    saveGifFile(0);
                  }
            }
        });

        // 공유 버튼
        btnShare = (Button) layout.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (myShiba != null&& (System.currentTimeMillis() - mTime >= 100)) {
                    shareGifFile();
                }
            }
        });

         btnUrlShare = (Button) layout.findViewById(R.id.btn_urlshare);
        btnUrlShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (myShiba != null && (System.currentTimeMillis() - mTime >= 100)) {
                    shareUrlFile();
                }
            }
        });

        // Both progress bars start hidden. Each one is shown in place of its button while work
        // runs.
        progressBar_url = (ProgressBar) findViewById(R.id.progressBar_url);
        progressBar_url.setVisibility(View.INVISIBLE);

        progressBar_save = (ProgressBar) findViewById(R.id.progressBar_save);
        progressBar_save.setVisibility(View.INVISIBLE);
    }

    public void setPos(ShibaLayout shiba) {
        // A null layout closes the panel through the service instead of placing it. Otherwise the
        // panel moves to the layout's stored iX, iY, so it appears where that layout sits.
        if (shiba == null) {
            MyService.instance.closeShare();
        } else {
            myShiba = shiba;
            layoutParams.x = shiba.mSettings.iX;
            layoutParams.y = shiba.mSettings.iY;
            windowManager.updateViewLayout(layout,  layoutParams);
        }
    }

    // Returns true when no save task had to be started
    boolean saveGifFile(int SaveType) {
        // Example: shareGifFile on a layout with no file name gets false back, and the share
        // happens later in SaveTask's case 1. With an existing file it gets true and shares at
        // once.
        mSaveType = SaveType;
        boolean isExist = true;
        if ( myShiba != null) {
            // A file counts as present only when a name was already made and that name exists in
            // the configured folder. Otherwise a new file is generated under a new timestamped
            // name.
            if (myShiba.sFileName.isEmpty() || !isFileExist()) {
                // Types 0 to 2 swap the save button for its progress bar until onPostExecute swaps
                // them back. Type 3 captures with ScreenSaveTask instead.
                if (SaveType != 3) {
                    btnSave.setVisibility(View.INVISIBLE);
                    progressBar_save.setVisibility(View.VISIBLE);
                    new SaveTask().execute("");
                }else {
                    new ScreenSaveTask().execute("");
                }
                isExist = false;
            }
        }
        return isExist;
    }

    void shareGifFile() {
        if (myShiba != null) {
            // A true result means the GIF is already on disk, so it is shared immediately.
            if (saveGifFile(1) == true) {
                MyService.instance.openShare( myShiba.sFileName);
            }
       }
    }

    void shareUrlFile() {
        if (myShiba != null) {
            // The link button is swapped for its progress bar before the save check. With an
            // existing file, upload gets null here. With a new file, SaveTask's case 2 passes the
            // freshly encoded bytes instead.
            btnUrlShare.setVisibility(View.INVISIBLE);
            progressBar_url.setVisibility(View.VISIBLE);
            if (saveGifFile(2) == true) {
                String url = myShiba.upload(null);
                if (url != null && !url.isEmpty())
                    MyService.instance.showUpload(url);
            }
        }
    }

    void shareScreen() {
            // When the file is missing, type 3 starts ScreenSaveTask, which closes the panel and
            // only saves. The upload here runs only for a file that already exists.
            if (myShiba != null && saveGifFile(3) == true) {
                String url = myShiba.upload(null);
                if (url != null && !url.isEmpty())
                    MyService.instance.showUpload(url);
            }
    }

    boolean isFileExist() {
        MySharedPreferences pref = new MySharedPreferences(mContext);
        // The folder name comes from the "path" preference, defaulting to Downloads, inside public
        // external storage. myShiba must be non-null because its sFileName is read.
        String nPath = pref.getValue("path", Environment.DIRECTORY_DOWNLOADS);
        File destFile = new File(Environment.getExternalStoragePublicDirectory(nPath), myShiba.sFileName);
        return destFile.exists();
    }

    /**
     * 창을 닫는다
     */
    public void onExit() {
        Utils.I().Log("", "onExit");
        // The panel is hidden, then detached. Calling this again would make removeView throw,
        // since the view is no longer attached.
        this.setVisibility(View.INVISIBLE);
        windowManager.removeView(this);
    }

    /**
     * Renders myShiba's frame list off the UI thread, writes the GIF, then finishes the requested
     * action on the UI thread. dataarray keeps the GIF bytes for the upload in case 2.
     */
    class SaveTask extends AsyncTask<String, Integer, String> {
        byte[] dataarray;
        MySharedPreferences pref = new MySharedPreferences(mContext);

        protected void onPreExecute() {
            Utils.I().Log("","onPreExecute");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Calendar calendar = Calendar.getInstance();
            StringBuilder sName = new StringBuilder();
            // The name is "Shiba_" for type 0 and "Cat_" otherwise, followed by the current
            // milliseconds, such as Shiba_<millis>.gif. It is stored on myShiba before writing, so
            // isFileExist and openShare find the same file later.
            if (myShiba.mSettings.nType == 0) {
                sName.append( "Shiba_");
            }
            else {
                sName.append( "Cat_");
            }
            sName.append( calendar.getTimeInMillis());
            sName.append( ".gif");
            myShiba.sFileName = sName.toString();

            // Optional MP4 encoding next to the GIF
            SequenceEncoder encoderMp4 = null;
            boolean isMp4 = pref.getValue("mp4", false);

            if(isMp4) {
                try {
                    // The MP4 name is the GIF name with its extension swapped, and sFileMp4Name
                    // ends up holding the full path. If the encoder cannot be created, encoderMp4
                    // stays null and only the GIF is produced.
                    myShiba.sFileMp4Name = myShiba.sFileName;
                    myShiba.sFileMp4Name = myShiba.sFileMp4Name.replace(".gif", ".mp4");
                    File destFile = new File(Environment.getExternalStoragePublicDirectory(pref.getValue("path", Environment.DIRECTORY_DOWNLOADS)), myShiba.sFileMp4Name);
                    encoderMp4 = new SequenceEncoder(destFile);
                    myShiba.sFileMp4Name = destFile.getPath();
                    Utils.I().Log("", myShiba.sFileMp4Name);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } // if(isMp4)


            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            // Each frame lasts 50 ms with the fast option, and 100 ms otherwise.
            encoder.setDelay(myShiba.mSettings.optionFast?50:100);
            encoder.setRepeat(0);
            encoder.setQuality(1);

            encoder.start(bos);
            Bitmap myBit = null;
            // Each frame is scaled to 100x100. Without the club option, it is drawn over white on
            // one reused bitmap, so transparent pixels become white. With it, the scaled frame is
            // added as is. The reused bitmap is redrawn for every frame, so each addFrame call
            // gets the current frame's pixels.
            for (  int i = 0; i < myShiba.Listimg.size(); i++) {
                Bitmap bitmap2 = Bitmap.createScaledBitmap(myShiba.Listimg.get(i), 100, 100, true);
                Bitmap addBit = bitmap2;
                if (!myShiba.mSettings.optionClub) {
                    if (myBit == null) {
                        myBit = Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), bitmap2.getConfig());
                    }

                    Canvas canvas = new Canvas(myBit);
                    canvas.drawColor(Color.WHITE); // around invisible pixel will be white now
                    canvas.drawBitmap(bitmap2, 0, 0, null);
                    addBit = myBit;
                }
                if (addBit != null) {
                    encoder.addFrame(addBit);
                }
                // The scaled copy is recycled only after it has been added or drawn onto myBit.
                bitmap2.recycle();
            }
            encoder.finish();

            if (encoderMp4 != null) {
                // The whole sequence is repeated; without the fast option each frame is written twice
                int nLoopCount = 5;
                if(myShiba.mSettings.optionFast ){
                    nLoopCount *= 2;
                }
                for(int cnt=0; cnt<nLoopCount; cnt++) {
                    for (  int i = 0; i < myShiba.Listimg.size(); i++) {
                        Bitmap bitmap2 = Bitmap.createScaledBitmap(myShiba.Listimg.get(i), 100, 100, true);
                        Bitmap addBit = bitmap2;
                        if (!myShiba.mSettings.optionClub) {
                            if (myBit == null) {
                                myBit = Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), bitmap2.getConfig());
                            }

                            Canvas canvas = new Canvas(myBit);
                            canvas.drawColor(Color.WHITE);
                            canvas.drawBitmap(bitmap2, 0, 0, null);
                            addBit = myBit;
                        }
                        if (addBit != null && encoderMp4 != null) {
                            try {
                                encoderMp4.encodeNativeFrame(fromBitmap(addBit));
                                if(!myShiba.mSettings.optionFast) {
                                    encoderMp4.encodeNativeFrame(fromBitmap(addBit));
                                }

                                Utils.I().Log("", "encodeNativeFrame");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        bitmap2.recycle();
                    }
                }
            }
            try {
                // finish completes the MP4 file. A failure here is only logged, and the GIF is
                // still written.
                if (encoderMp4 != null) {

                    encoderMp4.finish(); //finish the MP4 encoding here

                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            // myBit is recycled only after both encoding loops, since both reuse it.
            if (myBit != null) {
                myBit.recycle();
            }

            // The encoded GIF bytes are kept in dataarray for case 2's upload in onPostExecute.
            dataarray = bos.toByteArray();
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The file goes to the same folder and name that isFileExist checks. The full path is
            // returned on success, and null on any write error.
            File destFile = new File(Environment.getExternalStoragePublicDirectory(pref.getValue("path", Environment.DIRECTORY_DOWNLOADS)), sName.toString());

            String Path = destFile.getPath();
            try {

                FileOutputStream fos = new FileOutputStream(Path);
                fos.write(dataarray);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return Path;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Utils.I().Log("","onPostExecute"+result);
            String nPath = pref.getValue("path", Environment.DIRECTORY_DOWNLOADS);
            // A GIF that could not be written is neither scanned nor shared; the panel closes.
            if (result == null) {
                MyService.instance.ToastMsgS(mContext.getString(R.string.toast_save_fail));
                MyService.instance.closeShare();
                return;
            }
            // The media scanner broadcast with a file URI lets the gallery pick up the new file.
            // The toast names DCIM when that folder is configured.
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + result)));
            if (Environment.DIRECTORY_DCIM.equals(nPath))MyService.instance.ToastMsgS(mContext.getString(R.string.toast_saveDCIM));
            else MyService.instance.ToastMsgS(mContext.getString(R.string.toast_save));

            // Case 0 closes the panel and returns without restoring the save button. Cases 1 and 2
            // keep the panel open and restore the button below.
            switch( mSaveType)
            {
                case 0: //SAVE
                    MyService.instance.closeShare();
                    return;
                case 1://SHARE GIF
                    MyService.instance.openShare( myShiba.sFileName);
                    break;

                case 2://SHARE URL
                    // The upload receives the bytes just encoded rather than null.
                    String url = myShiba.upload(dataarray);
                    if (url != null && !url.isEmpty()) {
                        MyService.instance.showUpload(url);
                    }

                    break;
            }
            Utils.I().Log("",nPath+ myShiba.sFileName);
            btnSave.setVisibility(View.VISIBLE);
            progressBar_save.setVisibility(View.INVISIBLE);
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /*
      Method to convert an android Bitmap to JCODEC's RGB Picture<br>
      Note that destination Picture should have enough dimensions to<br>
      accommodate the picture.
      *
      */
        public void fromBitmap(Bitmap src, Picture dst) {
            int[] dstData = dst.getPlaneData(0);
            int[] packed = new int[src.getWidth() * src.getHeight()];

            src.getPixels(packed, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
            for (int i = 0, srcOff = 0, dstOff = 0; i < src.getHeight(); i++)
            {
                for (int j = 0; j < src.getWidth(); j++, srcOff++, dstOff += 3)
                {
                    int rgb = packed[srcOff];
                    dstData[dstOff] = (rgb >> 16) & 0xff; /* red channel*/
                    dstData[dstOff + 1] = (rgb >> 8) & 0xff;   /*green channel*/
                    dstData[dstOff + 2] = rgb & 0xff;         /*blue channel*/
                }
            }
        }

        /*
        * Method to convert an android Bitmap to a new JCODEC's RGB Picture<br>
        *
        */
        public Picture fromBitmap(Bitmap src)
        {
            // create a Picture instance to hold our bitmap.
            Picture dst = Picture.create(src.getWidth(), src.getHeight(), ColorSpace.RGB);
            // The Picture is RGB and sized exactly to the bitmap, so the plane fits the copy.
            fromBitmap(src, dst);
            return dst;
        }


    }

    /**
     * Builds a GIF from up to 24 takeScreenshot captures, pausing 50 ms after each, with a 50 ms
     * frame delay, and saves it like SaveTask. A null capture is skipped without pausing.
     */
    class ScreenSaveTask extends AsyncTask<String, Integer, String> {
        MySharedPreferences pref = new MySharedPreferences(mContext);
        byte[] dataarray;
        protected void onPreExecute() {
            Utils.I().Log("","onPreExecute");
            // The share panel is closed before capture begins, on the UI thread.
            MyService.instance.closeShare();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Calendar calendar = Calendar.getInstance();
            StringBuilder sName = new StringBuilder();


                // The "shibaplayer_" prefix does not depend on the layout's type.
                sName.append( "shibaplayer_");


            sName.append( calendar.getTimeInMillis());
            sName.append( ".gif");
            myShiba.sFileName = sName.toString();


            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.setDelay(50);
            encoder.setRepeat(0);

            encoder.start(bos);
            for (  int i = 0; i < 24; i++) {
                Bitmap newBitmap = takeScreenshot();
                if (newBitmap != null) {
                    Utils.I().Log("", "heigth " + newBitmap.getHeight() + "width "+ newBitmap.getWidth());
                    encoder.addFrame(newBitmap);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    newBitmap.recycle();
                }
            }
            encoder.finish();

            dataarray = bos.toByteArray();
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            File destFile = new File(Environment.getExternalStoragePublicDirectory(pref.getValue("path", Environment.DIRECTORY_DOWNLOADS)), sName.toString());

            String Path = destFile.getPath();
            try {

                FileOutputStream fos = new FileOutputStream(Path);
                fos.write(dataarray);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return Path;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Utils.I().Log("","onPostExecute"+result);
            String nPath = pref.getValue("path", Environment.DIRECTORY_DOWNLOADS);
            // A failure only shows a toast, because the panel was already closed in onPreExecute.
            if (result == null) {
                MyService.instance.ToastMsgS(mContext.getString(R.string.toast_save_fail));
                return;
            }
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + result)));

            if (Environment.DIRECTORY_DCIM.equals(nPath))MyService.instance.ToastMsgS(mContext.getString(R.string.toast_saveDCIM));
            else MyService.instance.ToastMsgS(mContext.getString(R.string.toast_save));

            Utils.I().Log("",nPath+ myShiba.sFileName);
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        public Bitmap takeScreenshot() {
            return null;
        }
    }

}
