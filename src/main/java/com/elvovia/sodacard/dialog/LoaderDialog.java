/*
 * Plain dialog that shows the loader layout with the DialogFragmentMenu style, its content set at
 * construction.
 */
package com.elvovia.sodacard.dialog;

import android.app.Dialog;
import android.content.Context;

import com.soda.mobile.android.R;

/**
 * Dialog for loading
 */
public class LoaderDialog extends Dialog {
    public LoaderDialog(Context context) {
        super(context, R.style.DialogFragmentMenu);

        setContentView(R.layout.dialog_loader);
    }
}
