/*
 * Shows a dimmed dialog that lists drawable resource ids, one radio-button row each with the
 * drawable as its icon, and keeps track of one selected row. The caller passes the id list to the
 * constructor and its select handler through setSelectListener; onCreate then inflates the layout,
 * wires the select and close buttons and attaches ItemAdapter. Tapping a row's radio button stores
 * that row's position in mSelectedItem and refreshes the list, so each rebinding checks only that
 * row.
 */
package com.priravan.dogsibawigetmaker;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;

public class ItemListDialog extends Dialog {

    ListView mlistView = null;
    /**
     * Drawable resource ids shown by the rows; ItemAdapter is built on this same list.
     */
    ArrayList<Integer>mItems = null;
    View.OnClickListener selectListener = null;

    /**
     * Position of the checked row, shared by every row's click handler; -1 means no row is
     * checked.
     */
    int mSelectedItem = -1;

    public ItemListDialog(Context context) {
        super(context);
    }

    public ItemListDialog(Context context, ArrayList<Integer> items)
    {
        super(context);
        this.mItems = items;
        Utils.I().Log("", "ItemListDialog");
    }

    /**
     * onCreate gives this listener to the select button once, so it must be set before the dialog
     * is first shown.
     */
    public void setSelectListener(View.OnClickListener listener)
    {
        selectListener = listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.I().Log("", "ItemListDialog onCreate");
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();

        // Dims the screen behind at 0.8 and lets the dialog's width follow its content.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        lpWindow.width = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.layout_items);

        mlistView = (ListView)findViewById(R.id.listView_main);

        Button select = (Button)findViewById(R.id.btn_select);
        select.setOnClickListener(selectListener);

        Button close = (Button)findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ItemAdapter itemAdapter = new ItemAdapter(getContext(), R.layout.item_items, mItems);
        mlistView.setAdapter(itemAdapter);
    }

    private class ItemAdapter extends ArrayAdapter<Integer>
    {
        private ArrayList<Integer> items;
        private Context mContext;

        public ItemAdapter(Context context, int textViewResourceId, ArrayList<Integer> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;

            mContext = context;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            if(v == null)
            {
                LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.item_items, null);
            }

            // Each entry is a drawable resource id, used below as the radio button's left icon.
            Integer p = items.get(position);

            // A null entry leaves the row as it was inflated or recycled.
            if( p != null )
            {
                RadioButton rb = (RadioButton)v.findViewById(R.id.rb_item);
                // Rows are recycled, so the click listener is set again on each bind to capture
                // this row's position.
                rb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // E.g. with row 0 checked and row 2 tapped, the index goes from 0 to 2 and
                        // the refresh unchecks row 0 and checks row 2; tapping the checked row
                        // again does nothing.
                        if( mSelectedItem != position)
                        {
                            mSelectedItem = position;
                            ((ItemAdapter)mlistView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });
                // The checked state is set on every bind, or a recycled view would keep another
                // row's state.
                if( position != mSelectedItem )
                    rb.setChecked(false);
                else
                    rb.setChecked(true);

                // Lollipop and later load the drawable with the theme; older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rb.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(p, mContext.getTheme()), null,null,null);
                }else {
                    rb.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(p), null,null,null);
                }
            }

            return v;
        }
    }
}
