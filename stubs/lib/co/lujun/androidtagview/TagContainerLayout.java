// Stand-in for co.lujun:androidtagview (TagContainerLayout): shows a list of tags as views that wrap into rows.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TagContainerLayout extends ViewGroup {

    private final List<String> tags = new ArrayList<>();
    private int tagMaxLength = 23;
    private Typeface tagTypeface;
    private boolean enableCross; // from the layout attribute tag_enable_cross, where the app declares it
    private TagView.OnTagClickListener listener;
    private final int gap;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = Math.round(6 * getResources().getDisplayMetrics().density);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("tag_enable_cross".equals(attrs.getAttributeName(i))) enableCross = attrs.getAttributeBooleanValue(i, false);
            }
        }
    }

    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    public void setTags(List<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
        rebuild();
    }

    public void addTag(String text) {
        tags.add(text);
        rebuild();
    }

    public void removeTag(int position) {
        if (position < 0 || position >= tags.size()) return;
        tags.remove(position);
        rebuild();
    }

    public int getTagMaxLength() {
        return tagMaxLength;
    }

    public void setTagMaxLength(int maxLength) {
        tagMaxLength = maxLength;
        rebuild();
    }

    public Typeface getTagTypeface() {
        return tagTypeface;
    }

    public void setTagTypeface(Typeface typeface) {
        tagTypeface = typeface;
        rebuild();
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
    }

    private void rebuild() {
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            final int position = i;
            final TagView view = new TagView(getContext(), tags.get(i), tagMaxLength, enableCross);
            if (tagTypeface != null) view.setTypeface(tagTypeface);
            view.setOnClickListener(v -> {
                if (listener == null || !isEnabled()) return;
                if (view.touchedCross()) listener.onTagCrossClick(position);
                else listener.onTagClick(position, tags.get(position));
            });
            view.setOnLongClickListener(v -> {
                if (listener != null && isEnabled()) listener.onTagLongClick(position, tags.get(position));
                return listener != null;
            });
            addView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0, rowHeight = 0, usedWidth = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (rowWidth > 0 && rowWidth + gap + w > maxWidth) {
                height += rowHeight + gap;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? gap : 0) + w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            usedWidth = Math.max(usedWidth, rowWidth);
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
