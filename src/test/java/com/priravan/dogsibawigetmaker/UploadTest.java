/*
 * Tests the upload path of a widget's share panel against an ImageHost on a free loopback port,
 * set up and torn down around each test through the "upload.url" system property. The first test
 * presses the URL-share button and checks four things: the upload panel replaces the share panel;
 * its link serves the exact bytes of the GIF in Downloads; long clicks copy each text; and the two
 * share buttons hand those texts to the chooser. The second aims the property at a path the host
 * answers with 404 and checks that no panel stays open.
 */
package com.priravan.dogsibawigetmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import imagehost.ImageHost;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Made anew for each test; port 0 lets the host take a free port, which port() reads back.
     */
    ImageHost host;

    @Before
    public void startHost() throws Exception {
        host = new ImageHost(0);
        // ImageHost stores an image only for a POST to exactly /3/image, so this is the address
        // that succeeds.
        System.setProperty("upload.url", "http://127.0.0.1:" + host.port() + "/3/image");
    }

    @After
    public void stopHost() {
        // Cleared so that a test which overrides the property, as the refused-upload test does,
        // leaves nothing behind for the next one.
        System.clearProperty("upload.url");
        host.stop();
    }

    /**
     * Text of the first item of the app clipboard's primary clip, i.e. whatever the last long
     * click copied.
     */
    static String clip() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The GIF a widget writes, found by its sFileName in the public Downloads directory; its bytes
     * are compared with what the host serves.
     */
    static File gif(ShibaLayout shiba) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), shiba.sFileName);
    }

    @Test
    public void shareUrlUploadsTheGifAndShowsItsLink() throws Exception {
        Phone phone = Phone.start();
        phone.click(R.id.btn_add);
        ShibaLayout shiba = (ShibaLayout) Phone.overlays().get(0);
        ShareTest.press(ShareTest.openShare(shiba), R.id.btn_urlshare);

        UploadLayout upload = MyService.instance.uploadLayout;
        assertTrue(Phone.overlays().contains(upload));
        assertNull(MyService.instance.shareLayout);
        TextView url = upload.findViewById(R.id.text_url);
        TextView src = upload.findViewById(R.id.text_src);
        String link = url.getText().toString();
        // The second text is the link wrapped in an img tag, e.g. a link ending in
        // /abc123def456.gif gives <img src="...abc123def456.gif">.
        assertEquals("<img src=\"" + link + "\">", src.getText().toString());
        // A GET of the link returns the bytes the host stored under that id, so equal arrays show
        // the whole file was posted.
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(Files.readAllBytes(gif(shiba).toPath()), in.readAllBytes());
        }

        url.performLongClick();
        assertEquals(link, clip());
        assertEquals("Copied to clipboard.", ShadowToast.getTextOfLatestToast());
        src.performLongClick();
        assertEquals(src.getText().toString(), clip());
        upload.findViewById(R.id.imgbtn_linkshare).performClick();
        // chosen() gives the intent handed to the chooser; its EXTRA_TEXT must be the shown link.
        assertEquals(link, ShareTest.chosen().getStringExtra(Intent.EXTRA_TEXT));
        upload.findViewById(R.id.imgbtn_srcshare).performClick();
        assertEquals(src.getText().toString(), ShareTest.chosen().getStringExtra(Intent.EXTRA_TEXT));
        // Closing removes the overlay and also clears the service's reference.
        upload.findViewById(R.id.btn_close).performClick();
        assertFalse(Phone.overlays().contains(upload));
        assertNull(MyService.instance.uploadLayout);

        // a widget whose GIF is saved already is uploaded at once
        Phone.idle(1000);
        // The idle above lets a second pass, since an add within a second of the last one is
        // refused; this second widget is overlay index 1.
        phone.click(R.id.btn_add);
        ShibaLayout saved = (ShibaLayout) Phone.overlays().get(1);
        ShareTest.press(ShareTest.openShare(saved), R.id.btn_save);
        Phone.idle(1000);
        ShareTest.press(ShareTest.openShare(saved), R.id.btn_urlshare);
        // The link is read from the new upload panel and checked against the saved file below.
        link = ((TextView) MyService.instance.uploadLayout.findViewById(R.id.text_url)).getText().toString();
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(Files.readAllBytes(gif(saved).toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aRefusedUploadOpensNoPanelAndClosesTheShareOne() throws Exception {
        // Overrides the address from startHost: a POST to /3/unknown falls to ImageHost's 404
        // branch, so the upload is refused.
        System.setProperty("upload.url", "http://127.0.0.1:" + host.port() + "/3/unknown");
        Phone phone = Phone.start();
        phone.click(R.id.btn_add);
        ShibaLayout shiba = (ShibaLayout) Phone.overlays().get(0);
        ShareLayout share = ShareTest.openShare(shiba);
        ShareTest.press(share, R.id.btn_urlshare);
        // The GIF is still written to Downloads even though the upload failed.
        assertTrue(gif(shiba).exists());
        assertNull(MyService.instance.uploadLayout);
        assertNull(MyService.instance.shareLayout);
        // Only the widget overlay itself is left.
        assertEquals(1, Phone.overlays().size());
    }
}
