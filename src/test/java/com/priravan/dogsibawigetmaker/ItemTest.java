/*
 * Drives the hat and glasses slots of the main screen. Choosing a slot shows its pick button, the
 * pick dialog lists the pool of unused items, and a chosen row swaps places with the slot's item.
 * The slots must survive both a stop and restart of the activity and a fresh start of the app.
 */
package com.priravan.dogsibawigetmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {

    /** Opens the pick dialog of a slot, chooses a row (or none, with -1) and presses Select. */
    static ItemListDialog pick(Phone phone, int pickButton, int row) {
        phone.click(pickButton);
        ItemListDialog dialog = (ItemListDialog) ShadowDialog.getLatestDialog();
        if (row >= 0) {
            ListView list = dialog.findViewById(R.id.listView_main);
            list.getAdapter().getView(row, null, list).performClick();
        }
        dialog.findViewById(R.id.btn_select).performClick();
        // Runs what Select posted, so the slot arrays and icons are updated before the caller
        // checks them.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    static List<Object> rows(ItemListDialog dialog) {
        Adapter adapter = ((ListView) dialog.findViewById(R.id.listView_main)).getAdapter();
        Object[] rows = new Object[adapter.getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = adapter.getItem(i);
        return Arrays.asList(rows);
    }

    static int icon(RadioButton slot) {
        // Returns the slot's left compound drawable as the resource id it was created from.
        return shadowOf(slot.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void aPickedItemTakesTheSlotAndTheSlotsAreKept() {
        Phone phone = Phone.start();
        MainActivity main = phone.activity();
        View pickHat = main.findViewById(R.id.imgbtn_hats);
        assertEquals(View.INVISIBLE, pickHat.getVisibility());
        // rb_h2 shows the pick button and rb_h0 hides it; rb_h2 is the slot at index 1 of
        // hatArray.
        phone.click(R.id.rb_h2);
        assertEquals(View.VISIBLE, pickHat.getVisibility());
        phone.click(R.id.rb_h0);
        assertEquals(View.INVISIBLE, pickHat.getVisibility());
        phone.click(R.id.rb_h2);

        // Select with no row picked closes the dialog and changes nothing. The pool shows hat4 and
        // hat5, the hats that are not in the four slots.
        ItemListDialog dialog = pick(phone, R.id.imgbtn_hats, -1);
        assertEquals(Arrays.asList(R.drawable.hat4, R.drawable.hat5), rows(dialog));
        assertFalse(dialog.isShowing());
        assertArrayEquals(new Integer[]{R.drawable.hat0, R.drawable.hat1, R.drawable.hat2, R.drawable.hat3}, MyService.hatArray);

        // Row 1 of the pool is hat5. It goes into slot index 1, and the hat1 it replaces takes
        // that row, so the pool becomes hat4, hat1.
        pick(phone, R.id.imgbtn_hats, 1);
        assertArrayEquals(new Integer[]{R.drawable.hat0, R.drawable.hat5, R.drawable.hat2, R.drawable.hat3}, MyService.hatArray);
        assertEquals(Arrays.asList(R.drawable.hat4, R.drawable.hat1), main.mItemHats);
        assertEquals(R.drawable.hat5, icon(main.m_rbH[1]));

        // rb_g4 is slot index 3 of the glasses, and row 0 of their pool is glasses4.
        phone.click(R.id.rb_g4);
        pick(phone, R.id.imgbtn_glasses, 0);
        assertEquals(R.drawable.glasses4, (int) MyService.glassesArray[3]);
        assertEquals(R.drawable.glasses4, icon(main.m_rbG[3]));

        // a trip to another screen keeps the choice
        phone.main.pause().stop().restart().start().resume();
        assertEquals(R.drawable.hat5, (int) MyService.hatArray[1]);

        phone.main.pause().stop().destroy();
        MainActivity next = Phone.start().activity();
        assertArrayEquals(new Integer[]{R.drawable.hat0, R.drawable.hat5, R.drawable.hat2, R.drawable.hat3}, MyService.hatArray);
        assertEquals(R.drawable.glasses4, (int) MyService.glassesArray[3]);
        // After a fresh start the pool is rebuilt as hat1 then hat4, not in the swapped order it
        // held before.
        assertEquals(Arrays.asList(R.drawable.hat1, R.drawable.hat4), next.mItemHats);
        assertEquals(R.drawable.hat5, icon(next.m_rbH[1]));
    }
}
