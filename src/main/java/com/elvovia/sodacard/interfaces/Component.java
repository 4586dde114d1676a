/*
 * Contract for a dialog section that gives a layout id, fills views found in that layout, and can
 * be handed its dialog.
 */
package com.elvovia.sodacard.interfaces;

import android.view.View;

import com.elvovia.sodacard.BaseDialog;

public interface Component {
    void setDialog(BaseDialog dialog);
    void initView(View view);
    void postInitView(BaseDialog dialog);
    int getLayout();
}
