/*
 * Tests saving and sharing the widget as a GIF. A double tap opens the share panel next to the
 * widget. Save writes a 12-frame, 100 by 100 looping GIF into Downloads, or into DCIM together
 * with an MP4 when gallery and mp4 are on. Share saves first when needed, then offers the file
 * through a chooser, and a failed write shows a failure toast and offers nothing.
 */
package com.priravan.dogsibawigetmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Double taps the widget and waits until the share panel takes taps (on the wall clock). */
    static ShareLayout openShare(ShibaLayout shiba) throws InterruptedException {
        Phone.tap(shiba);
        Phone.tap(shiba);
        Thread.sleep(110);
        return MyService.instance.shareLayout;
    }

    static void press(ShareLayout share, int button) {
        share.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static File folder(String name) {
        return Environment.getExternalStoragePublicDirectory(name);
    }

    static Intent chosen() {
        // Takes the next started activity, which must be a chooser, and returns the intent it
        // wraps.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Reads the GIF back: its frames, their size, the loop and the first frame. */
    static BufferedImage checkGif(File gif) throws Exception {
        byte[] bytes = Files.readAllBytes(gif.toPath());
        String text = new String(bytes, "ISO-8859-1");
        // The GIF must carry the loop extension, which is found by searching the bytes read as
        // Latin-1 text, one char per byte.
        int loop = text.indexOf("NETSCAPE2.0");
        assertTrue(loop > 0);
        assertEquals(0, bytes[loop + 14] | bytes[loop + 15]);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // Counting with seeking allowed reads every frame. Twelve frames are expected, and the
            // first reads back at 100 by 100.
            assertEquals(12, reader.getNumImages(true));
            BufferedImage first = reader.read(0);
            assertEquals(100, first.getWidth());
            assertEquals(100, first.getHeight());
            return first;
        }
    }

    @Test
    public void saveWritesTheWidgetAsALoopingGif() throws Exception {
        Phone phone = Phone.start();
        phone.click(R.id.btn_add);
        ShibaLayout shiba = (ShibaLayout) Phone.overlays().get(0);
        // Drags the widget 30 to the right and 60 down; the panel opening at x 30, y 60 matches
        // that move.
        Phone.touch(shiba, MotionEvent.ACTION_DOWN, 100, 200);
        Phone.touch(shiba, MotionEvent.ACTION_MOVE, 130, 260);

        ShareLayout share = openShare(shiba);
        assertTrue(Phone.overlays().contains(share));
        assertEquals(30, ((WindowManager.LayoutParams) share.getLayoutParams()).x);
        assertEquals(60, ((WindowManager.LayoutParams) share.getLayoutParams()).y);
        press(share, R.id.btn_save);

        // The file name starts with the animal, Shiba_ for the default dog.
        assertTrue(shiba.sFileName.startsWith("Shiba_"));
        BufferedImage first = checkGif(new File(folder(Environment.DIRECTORY_DOWNLOADS), shiba.sFileName));
        // The first pixel is opaque white here; with cat and night chosen in the next test it is
        // opaque red.
        assertEquals(0xFFFFFFFF, first.getRGB(0, 0));
        assertEquals(phone.activity().getString(R.string.toast_save), ShadowToast.getTextOfLatestToast());
        // After saving, the panel leaves the window manager and the service drops its reference to
        // it.
        assertFalse(Phone.overlays().contains(share));
        assertNull(MyService.instance.shareLayout);
    }

    @Test
    public void withTheGalleryAndMp4SettingsSaveWritesBothIntoDcim() throws Exception {
        Phone phone = Phone.start();
        MySharedPreferences preferences = new MySharedPreferences(phone.activity());
        // DCIM is the path that the gallery switch stands for, and mp4 adds a video next to the
        // GIF.
        preferences.put("path", Environment.DIRECTORY_DCIM);
        preferences.put("mp4", true);
        phone.click(R.id.radio_cat);
        phone.click(R.id.checkBox_night);
        phone.click(R.id.btn_add);
        ShibaLayout shiba = (ShibaLayout) Phone.overlays().get(0);
        press(openShare(shiba), R.id.btn_save);

        assertTrue(shiba.sFileName.startsWith("Cat_"));
        BufferedImage first = checkGif(new File(folder(Environment.DIRECTORY_DCIM), shiba.sFileName));
        assertEquals(0xFFFF0000, first.getRGB(0, 0));
        byte[] mp4 = Files.readAllBytes(new File(shiba.sFileMp4Name).toPath());
        // The MP4 takes the GIF's name with .mp4 in place of .gif, in the same folder.
        assertEquals(new File(folder(Environment.DIRECTORY_DCIM), shiba.sFileName.replace(".gif", ".mp4")).getPath(), shiba.sFileMp4Name);
        // An ftyp box within the first 64 bytes marks an MP4 file.
        assertTrue(new String(mp4, 0, 64, "ISO-8859-1").contains("ftyp"));
        assertEquals(phone.activity().getString(R.string.toast_saveDCIM), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSavesWhenNeededThenOffersTheGifFile() throws Exception {
        Phone phone = Phone.start();
        phone.click(R.id.btn_add);
        ShibaLayout shiba = (ShibaLayout) Phone.overlays().get(0);
        // With no GIF saved yet, Share first writes it into Downloads, then sends it as image/gif
        // with a file URI.
        press(openShare(shiba), R.id.btn_share);
        File gif = new File(folder(Environment.DIRECTORY_DOWNLOADS), shiba.sFileName);
        assertTrue(gif.exists());
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        assertEquals(Uri.fromFile(gif), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // with the file there, the chooser opens at once
        Phone.idle(1000);
        openShare(shiba).findViewById(R.id.btn_share).performClick();
        assertEquals(Uri.fromFile(gif), chosen().getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing again reuses the file, so the folder still holds only one GIF.
        assertEquals(1, gif.getParentFile().list().length);

        // a GIF that can't be written (into a folder that takes no files) is neither shown as
        // saved nor offered
        Files.createSymbolicLink(new File(gif.getParentFile().getParentFile(), "Blocked").toPath(), Paths.get("/proc"));
        // The path is a folder name under the public storage root, so Blocked resolves to the link
        // made above.
        new MySharedPreferences(phone.activity()).put("path", "Blocked");
        Phone.idle(1000);
        ShareLayout share = openShare(shiba);
        press(share, R.id.btn_share);
        assertEquals(phone.activity().getString(R.string.toast_save_fail), ShadowToast.getTextOfLatestToast());
        // No chooser is started, and the panel is removed all the same.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(Phone.overlays().contains(share));

        // a screen share before any widget was tapped does nothing
        new ShareLayout(phone.activity().getApplicationContext()).shareScreen();
    }
}
