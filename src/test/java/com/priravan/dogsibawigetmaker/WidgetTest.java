/*
 * Robolectric tests of the floating widgets, driven through Phone. They cover adding one with the
 * main screen's settings, checked by sampling pixel colours of its frames, and the clock widget in
 * 12 and 24 hour form. They also cover animation, dragging, sound and the remove button, and
 * persistence in shibaoption.txt across ending the activity and the service. Saved records are
 * counted by splitting that file on '@'. Steps wait Phone.idle(1000) between adds because a second
 * add within a second is refused.
 */
package com.priravan.dogsibawigetmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Counts pixels of exactly this colour in the half-open box left..right by top..bottom; e.g.
     * 10,10,55,36 scans 45 × 26 = 1170 pixels.
     */
    static int countColor(Bitmap frame, int color, int left, int top, int right, int bottom) {
        int n = 0;
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (frame.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void addMakesOneWidgetWithTheChosenSettings() {
        Phone phone = Phone.start();
        MainActivity main = phone.activity();
        ((EditText) main.findViewById(R.id.input_right)).setText("Hi");
        ((EditText) main.findViewById(R.id.input_left)).setText("Yo");
        // Each click shows up in the asserts below, e.g. radio_cat as nType 1 and checkBox_night
        // as optionClub true.
        phone.click(R.id.radio_cat);
        phone.click(R.id.radio_r1);
        phone.click(R.id.rb_g2);
        phone.click(R.id.rb_h2);
        phone.click(R.id.checkBox_fast);
        phone.click(R.id.checkBox_night);
        phone.click(R.id.btn_add);

        List<View> overlays = Phone.overlays();
        assertEquals(1, overlays.size());
        ShibaLayout shiba = (ShibaLayout) overlays.get(0);
        ShibaSettings s = shiba.mSettings;
        assertEquals("Hi", s.textRight);
        assertEquals("Yo", s.textLeft);
        assertEquals(1, s.nType);
        assertEquals(0, s.typeRight);
        assertEquals(1, s.typeLeft);
        assertEquals(2, s.optionGlasses);
        assertEquals(2, s.optionHat);
        assertTrue(s.optionFast && s.optionClub && !s.isClock);
        assertEquals(main.getString(R.string.toast_generation), ShadowToast.getTextOfLatestToast());

        // Twelve frames, and the first keeps the width of the bare cat_0 drawable, so hat, glasses
        // and text are drawn onto it without resizing.
        assertEquals(12, shiba.Listimg.size());
        Bitmap frame = shiba.Listimg.get(0);
        Bitmap bare = BitmapFactory.decodeResource(main.getResources(), R.drawable.cat_0);
        assertEquals(bare.getWidth(), frame.getWidth());
        // night: each frame on its own colour
        assertEquals(Color.RED, frame.getPixel(0, 0));
        assertEquals(Color.GREEN, shiba.Listimg.get(1).getPixel(0, 0));
        // hat slot 2 holds hat1 (blue) and glasses slot 2 glasses1 (cyan), at the cat's places
        assertEquals(Color.BLUE, frame.getPixel(60, 26));
        assertEquals(Color.CYAN, frame.getPixel(75, 38));
        // both texts in white
        assertTrue(countColor(frame, Color.WHITE, 10, 10, 55, 36) > 10);
        // Two separate boxes of the first frame, each needing more than ten white pixels, so one
        // drawn text can't pass for both.
        assertTrue(countColor(frame, Color.WHITE, 40, 36, 75, 56) > 10);

        // the progress dialog refuses a second tap for a second
        phone.click(R.id.btn_add);
        // The tap right after the first add was refused; after a second of idle the third tap adds
        // a second widget.
        assertEquals(1, Phone.overlays().size());
        Phone.idle(1000);
        phone.click(R.id.btn_add);
        assertEquals(2, Phone.overlays().size());
    }

    /**
     * Expected clock text in the default zone. HOUR runs 0–11, so 15:07 gives "03:07", or "15:07"
     * when is24 adds 12 for PM; midnight gives "00:..".
     */
    static String clock(boolean is24) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR) + (is24 && now.get(Calendar.AM_PM) == Calendar.PM ? 12 : 0);
        return String.format("%02d:%02d", hour, now.get(Calendar.MINUTE));
    }

    /**
     * Accepts the time read before the click or the time now, so a minute turning over in between
     * doesn't fail the test; the message shows the actual text.
     */
    static void assertClock(boolean is24, String before, ShibaLayout clock) {
        assertTrue(clock.mSettings.textRight, clock.mSettings.textRight.equals(before)
                || clock.mSettings.textRight.equals(clock(is24)));
    }

    @Test
    public void clockShowsTheTimeAndReplacesTheOldClock() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // a zone where it is afternoon now, so that the 24 hour setting shows
            for (String id : TimeZone.getAvailableIDs()) {
                // Hours 13 to 22 are PM and their 24 hour text (13–22) differs from the 12 hour
                // one (01–10), so the second clock shows which setting was used.
                int hour = Calendar.getInstance(TimeZone.getTimeZone(id)).get(Calendar.HOUR_OF_DAY);
                if (hour > 12 && hour < 23) {
                    TimeZone.setDefault(TimeZone.getTimeZone(id));
                    break;
                }
            }
            Phone phone = Phone.start();
            // Read before the click, for assertClock's earlier-minute case.
            String before = clock(false);
            phone.click(R.id.btn_clock);
            ShibaLayout first = (ShibaLayout) Phone.overlays().get(0);
            assertTrue(first.mSettings.isClock);
            assertEquals("PM", first.mSettings.textLeft);
            assertClock(false, before, first);

            // The preference is written before the next clock is made, after a one-second wait
            // like the one between adds.
            new MySharedPreferences(phone.activity()).put("24hour", true);
            Phone.idle(1000);
            before = clock(true);
            phone.click(R.id.btn_clock);
            List<View> overlays = Phone.overlays();
            // A second clock replaces the first: still one overlay, a new instance, and the
            // service's ClockLayout points to it.
            assertEquals(1, overlays.size());
            ShibaLayout second = (ShibaLayout) overlays.get(0);
            assertNotSame(first, second);
            assertSame(second, MyService.instance.ClockLayout);
            assertClock(true, before, second);

            // half past midnight on the 12 hour clock is 12:30
            long day = 24 * 3600000L;
            // Shifts the zone so local time is 00:30. E.g. 10:00 UTC is 36,000,000 ms into the
            // day, giving offset 1,800,000 − 36,000,000 = −34,200,000 (−9:30), so local is 00:30.
            // At 20:00 UTC the offset is −70,200,000, below −43,200,000, so a day is added:
            // +16,200,000 (+4:30). This keeps the offset within about twelve hours.
            long offset = 1800000L - System.currentTimeMillis() % day;
            TimeZone.setDefault(new SimpleTimeZone((int) (offset < -day / 2 ? offset + day : offset), "Half past midnight"));
            new MySharedPreferences(phone.activity()).put("24hour", false);
            Phone.idle(1000);
            phone.click(R.id.btn_clock);
            // At 00:30 HOUR is 0; the widget must still show AM and an hour of 12.
            assertEquals("AM", MyService.instance.ClockLayout.mSettings.textLeft);
            assertTrue(MyService.instance.ClockLayout.mSettings.textRight.startsWith("12:"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void aWidgetAnimatesDragsShowsItsRemoveButtonAndPlaysItsSound() throws Exception {
        Phone phone = Phone.start();
        MySharedPreferences preferences = new MySharedPreferences(phone.activity());
        // With the effect preference on, a down touch plays the widget's sound; it is turned off
        // further below.
        preferences.put("effect", true);
        phone.click(R.id.btn_add);
        Phone.idle(1000);
        phone.click(R.id.radio_cat);
        phone.click(R.id.btn_add);
        ShibaLayout dog = (ShibaLayout) Phone.overlays().get(0);
        ShibaLayout cat = (ShibaLayout) Phone.overlays().get(1);

        ImageView view = dog.findViewById(R.id.img_dogani);
        Phone.idle(100);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Phone.idle(100);
        // Two 100 ms steps show different bitmaps, and the shown one is among the widget's frames,
        // so the view cycles through Listimg.
        assertNotSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());
        assertTrue(dog.Listimg.contains(shown));

        Phone.touch(dog, MotionEvent.ACTION_DOWN, 100, 200);
        // The finger moves by 30 and 60, and the window ends at x 30, y 60; the same position
        // lands in mSettings, which is what gets saved.
        Phone.touch(dog, MotionEvent.ACTION_MOVE, 130, 260);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) dog.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(60, params.y);
        assertEquals(30, dog.mSettings.iX);
        assertEquals(60, dog.mSettings.iY);

        // The service's private sound_pool, read by reflection; so far only the dog's touch has
        // played.
        SoundPool pool = ReflectionHelpers.getField(MyService.instance, "sound_pool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.dog));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.cat));
        Phone.touch(cat, MotionEvent.ACTION_DOWN, 10, 50);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.cat));
        // Cleared so the next check sees only the touch made with the effect off.
        shadowOf(pool).clearPlayed();
        preferences.put("effect", false);
        Phone.touch(cat, MotionEvent.ACTION_DOWN, 10, 50);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.cat));

        View remove = dog.findViewById(R.id.imgbtn_close);
        // The remove button stays hidden until a tap, then hides again after 3000 ms of idle.
        assertEquals(View.INVISIBLE, remove.getVisibility());
        Phone.tap(dog);
        assertEquals(View.VISIBLE, remove.getVisibility());
        Phone.idle(3000);
        assertEquals(View.INVISIBLE, remove.getVisibility());
        // Shown once more before clicking it.
        Phone.tap(dog);
        remove.performClick();
        assertEquals(List.of(cat), Phone.overlays());
        // After removal the file holds a single record, the cat's.
        assertEquals(1, saved().split("@").length);
    }

    /**
     * The whole app-private shibaoption.txt as text, in the default charset.
     */
    static String saved() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput("shibaoption.txt")) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void widgetsAreSavedWhenTheAppEndsAndComeBackWithTheService() throws Exception {
        Phone phone = Phone.start();
        MainActivity main = phone.activity();
        ((EditText) main.findViewById(R.id.input_right)).setText("A@b,c;d");
        phone.click(R.id.radio_r1);
        phone.click(R.id.radio_cat2);
        phone.click(R.id.checkBox_night);
        phone.click(R.id.btn_add);
        ShibaLayout shiba = (ShibaLayout) Phone.overlays().get(0);
        Phone.touch(shiba, MotionEvent.ACTION_DOWN, 100, 200);
        Phone.touch(shiba, MotionEvent.ACTION_MOVE, 130, 260);
        Phone.idle(1000);
        phone.click(R.id.btn_clock);
        // Ending the activity writes two records: the moved widget and the clock.
        phone.main.destroy();
        assertEquals(2, saved().split("@").length);

        // the share panel goes with the service
        ShareTest.openShare(shiba);
        // Destroying the service removes every overlay, the open share panel included; starting it
        // again reads the file and rebuilds both widgets in saved order.
        phone.service.destroy();
        assertTrue(Phone.overlays().isEmpty());
        phone.startService();
        List<View> back = Phone.overlays();
        assertEquals(2, back.size());
        ShibaSettings s = ((ShibaLayout) back.get(0)).mSettings;
        assertEquals("A@b,c;d", s.textRight);
        // radio_cat2 gives nType 2; iX and iY keep the dragged position.
        assertEquals(2, s.nType);
        assertEquals(30, s.iX);
        assertEquals(60, s.iY);
        assertTrue(s.optionClub && !s.isClock);
        assertTrue(((ShibaLayout) back.get(1)).mSettings.isClock);

        // the older ';' records keep the texts and both sizes too
        Utils.I().saveLayouts(main, new ArrayList<>(List.of((ShibaLayout) back.get(0))));
        ShibaSettings old = Utils.I().getLayouts(main).get(0).mSettings;
        assertEquals("A@b,c;d", old.textRight);
        assertEquals(0, old.typeRight);
        assertEquals(1, old.typeLeft);
    }

    @Test
    public void aRecordWithAMissingKeyKeepsTheDefaultsAfterIt() throws Exception {
        Phone phone = Phone.start();
        phone.service.destroy();
        // A single hand-written record ending in '@' like a saved file; mode 0 replaces any
        // existing file.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("shibaoption.txt", 0)) {
            // The record has no iY. The asserts show that keys before that gap are read, while
            // optionFast and nType after it keep their defaults, false and 0.
            out.write(("{\"textRight\":\"R\",\"textLeft\":\"L\",\"typeRight\":\"2\",\"typeLeft\":\"0\",\"iX\":\"5\","
                    + "\"optionFast\":\"true\",\"nType\":\"1\"}@").getBytes());
        }
        // Starting the service reads the hand-written file back.
        phone.startService();
        ShibaSettings s = ((ShibaLayout) Phone.overlays().get(0)).mSettings;
        assertEquals("R", s.textRight);
        assertEquals(2, s.typeRight);
        assertEquals(5, s.iX);
        assertEquals(0, s.iY);
        assertFalse(s.optionFast);
        assertEquals(0, s.nType);
    }
}
