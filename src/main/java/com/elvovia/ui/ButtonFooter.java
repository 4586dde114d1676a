/*
 * Dialog footer with up to two buttons. Callers set ButtonProperties for the left and/or right
 * side before initView runs. initView shows a button only when it has properties, and styles it by
 * whether both sides are present. A click goes to the matching side's listener, whose boolean
 * result decides whether the dialog is dismissed. Dismissal happens only after setDialog has
 * supplied a dialog.
 */
package com.elvovia.ui;

import android.view.View;
import android.widget.Button;

import com.elvovia.sodacard.BaseDialog;
import com.elvovia.sodacard.interfaces.Component;
import com.soda.mobile.android.R;

public class ButtonFooter implements Component, View.OnClickListener {
    /**
     * These side codes are also passed to the listeners as the which argument.
     */
    private static final int BUTTON_LEFT = -1;
    private static final int BUTTON_RIGHT = -2;

    /**
     * Null until setDialog is called, and onClick skips dismissal while it stays null.
     */
    private BaseDialog dialog;

    private ButtonProperties leftProperties;
    private ButtonProperties rightProperties;

    private Button leftButton;
    private Button rightButton;

    @Override
    public void setDialog(BaseDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void initView(View view) {
        // The view must contain both button ids, even if one of them ends up hidden.
        Button left = (Button) view.findViewById(R.id.btn_dialog_left);
        Button right = (Button) view.findViewById(R.id.btn_dialog_right);

        // Decides styling: a pair gets left/right-shaped backgrounds, while a lone button gets the
        // single red background.
        boolean both = leftProperties != null && rightProperties != null;

        if (leftProperties != null) {
            left.setVisibility(View.VISIBLE);
            initButton(both, BUTTON_LEFT, left, leftProperties);
        } else {
            left.setVisibility(View.GONE);
        }

        if (rightProperties != null) {
            right.setVisibility(View.VISIBLE);
            initButton(both, BUTTON_RIGHT, right, rightProperties);
        } else {
            right.setVisibility(View.GONE);
        }

        // Both references are kept even when a button is GONE.
        this.leftButton = left;
        this.rightButton = right;
    }

    /**
     * The style table: a pair's left button gets the red left selector and white text, a pair's
     * right button gets the white right selector and app_color1 text, and a lone button gets the
     * red selector and white text.
     */
    private void initButton(boolean both, int which, Button button, ButtonProperties props) {
        int drawableId;
        int color;

        if (both) {
            if (which == BUTTON_LEFT) {
                drawableId = R.drawable.selector_dialog_red_left_button;
                color = button.getContext().getResources().getColor(android.R.color.white);
            } else {
                drawableId = R.drawable.selector_dialog_white_right_button;
                color = button.getContext().getResources().getColor(R.color.app_color1);
            }
        } else {
            drawableId = R.drawable.selector_dialog_red_button;
            color = button.getContext().getResources().getColor(android.R.color.white);
        }

        // GRAY overrides the text color to white and clears the activated state, while other
        // styles set it.
        if (props.getStyle() == ButtonProperties.Style.GRAY) {
            color = button.getContext().getResources().getColor(android.R.color.white);
            button.setActivated(false);
        } else {
            button.setActivated(true);
        }

        button.setText(props.getText());

        button.setBackgroundResource(drawableId);
        button.setOnClickListener(this);

        button.setTextColor(color);
    }

    @Override
    public void onClick(View v) {
        // Defaults to true, so a side with no listener always closes the dialog.
        boolean dismiss = true;

        // Only the two footer buttons register this as their listener, so matching by id is
        // enough.
        switch (v.getId()) {
            case R.id.btn_dialog_left:
                ButtonProperties.OnClickListener listener = leftProperties.getOnClickListener();
                if (listener != null) {
                    // The listener returns true to dismiss the dialog, or false to keep it open.
                    dismiss = listener.onClick(dialog, BUTTON_LEFT);
                }
                break;
            case R.id.btn_dialog_right:
                listener = rightProperties.getOnClickListener();
                if (listener != null) {
                    dismiss = listener.onClick(dialog, BUTTON_RIGHT);
                }
                break;
        }

        if (dialog != null && dismiss) {
            dialog.dismiss();
        }
    }

    /**
     * Convenience overload that wraps text and listener in a new ButtonProperties with no style
     * set.
     */
    public void setButtonProperties(int which, String text, ButtonProperties.OnClickListener listener) {
        ButtonProperties props = new ButtonProperties();
        props.setText(text);
        props.setOnClickListener(listener);

        setButtonProperties(which, props);
    }

    public void setButtonProperties(int which, ButtonProperties props) {
        // Any value other than BUTTON_LEFT selects the right side. This must run before initView,
        // which reads both fields.
        if (which == BUTTON_LEFT) {
            leftProperties = props;
        } else {
            rightProperties = props;
        }
    }

    /**
     * Null until initView has run.
     */
    public Button getLeftButton() {
        return leftButton;
    }

    public Button getRightButton() {
        return rightButton;
    }

    @Override
    public int getLayout() {
        return R.layout.dialog_button_footer;
    }

    @Override
    public void postInitView(BaseDialog dialog) {
    }
}
