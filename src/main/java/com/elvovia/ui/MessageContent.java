/*
 * Dialog content showing a title and a message. Any text that is null or empty hides its view. The
 * dialog reference is not kept.
 */
package com.elvovia.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elvovia.sodacard.BaseDialog;
import com.elvovia.sodacard.interfaces.Component;
import com.soda.mobile.android.R;

public class MessageContent implements Component {

    private String title;
    private String msg;

    public MessageContent(String title) {
        this.title = title;
    }

    public MessageContent(String title, String msg) {
        this.title = title;
        this.msg = msg;
    }

    @Override
    public int getLayout() {
        return R.layout.dialog_content;
    }

    /**
     * Ignores the dialog because nothing here needs to dismiss it.
     */
    @Override
    public void setDialog(BaseDialog dialog) {
    }

    @Override
    public void initView(View view) {
        TextView textTitle = (TextView) view.findViewById(R.id.text_title);
        TextView textMsg = (TextView) view.findViewById(R.id.text_msg);

        // Text is applied only here, so setTitle or setMsg after initView leaves the views
        // unchanged.
        setTextView(textTitle, title);
        setTextView(textMsg, msg);
    }

    private void setTextView(TextView view, String text) {
        // TextUtils.isEmpty treats null and "" alike, and a GONE view takes up no layout space.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    @Override
    public void postInitView(BaseDialog dialog) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
