/*
 * A ProgressDialog subclass with a static show that sets the title, message and indeterminate
 * mode, shows the dialog and returns it so the caller can dismiss it later.
 */
package com.priravan.dogsibawigetmaker;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner dialog that blocks the generation buttons while it shows.
 */
public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
    }

    public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        MyProgressDialog dialog = new MyProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.show();
        return dialog;
    }
}
