// Stand-in for MaterialShowcaseView: a plain mask over the window with a text beside the target; a touch can dismiss it.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Draws the mask as four rectangles around the target's bounds grown by the shape padding, leaving
 * a rectangular hole where MaterialShowcaseView by default cuts a circle; nothing is animated, and
 * a touch removes the view at once when dismissOnTouch is set.
 */
public class MaterialShowcaseView extends FrameLayout {

    private final Paint maskPaint = new Paint();
    private final Rect hole = new Rect();
    private final TextView contentView;
    private View target;
    private int shapePadding;
    private boolean withShape = true;
    private boolean dismissOnTouch;

    private MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        maskPaint.setColor(Color.argb(0xDD, 0, 0, 0));
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        contentView.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        contentView.setPadding(padding, padding, padding, padding);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) {
                    ((ViewGroup) getParent()).removeView(MaterialShowcaseView.this);
                }
            }
        });
    }

    /** The text goes below the target when it sits in the upper half, else above it. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        int textHeight = contentView.getMeasuredHeight();
        int textTop = (height - textHeight) / 2;
        hole.setEmpty();
        if (target != null) {
            int[] mine = new int[2];
            int[] its = new int[2];
            getLocationInWindow(mine);
            target.getLocationInWindow(its);
            int x = its[0] - mine[0];
            int y = its[1] - mine[1];
            hole.set(x - shapePadding, y - shapePadding, x + target.getWidth() + shapePadding, y + target.getHeight() + shapePadding);
            textTop = hole.centerY() < height / 2 ? hole.bottom : hole.top - textHeight;
        }
        contentView.layout(0, textTop, right - left, textTop + textHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (!withShape || hole.isEmpty()) {
            canvas.drawRect(0, 0, width, height, maskPaint);
            return;
        }
        canvas.drawRect(0, 0, width, hole.top, maskPaint);
        canvas.drawRect(0, hole.bottom, width, height, maskPaint);
        canvas.drawRect(0, hole.top, hole.left, hole.bottom, maskPaint);
        canvas.drawRect(hole.right, hole.top, width, hole.bottom, maskPaint);
    }

    public static class Builder {

        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskPaint.setColor(colour);
            return this;
        }

        public Builder withoutShape() {
            view.withShape = false;
            return this;
        }

        /** Shown over the window that holds the target, else over the activity's window. */
        public MaterialShowcaseView show() {
            View root = view.target != null && view.target.getWindowToken() != null
                    ? view.target.getRootView() : activity.getWindow().getDecorView();
            ((ViewGroup) root).addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
