// Stand-in for co.lujun:androidtagview (TagView): one tag, shown as a text view, and the tag click listener.
package co.lujun.androidtagview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);
        void onTagLongClick(int position, String text);
        void onSelectedTagDrag(int position, String text);
        void onTagCrossClick(int position);
    }

    private static final String CROSS = "  \u00d7";
    private final boolean crossEnabled;
    private float lastTouchX = -1f;

    TagView(Context context, final String text, int maxLength, boolean crossEnabled) {
        super(context);
        this.crossEnabled = crossEnabled;
        String shown = maxLength > 0 && text.length() > maxLength ? text.substring(0, maxLength) + "..." : text;
        setText(crossEnabled ? shown + CROSS : shown);
        setSingleLine(true);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        int pad = dp(8);
        setPadding(pad + dp(2), pad / 2, pad + dp(2), pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(14));
        background.setColor(0x22888888);
        background.setStroke(dp(1), 0x66888888);
        setBackground(background);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Whether the last touch fell on the cross at the tag's end. */
    boolean touchedCross() {
        return crossEnabled && lastTouchX >= getWidth() - getPaddingRight() - getPaint().measureText(CROSS);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) lastTouchX = event.getX();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        lastTouchX = -1f;
        return handled;
    }
}
