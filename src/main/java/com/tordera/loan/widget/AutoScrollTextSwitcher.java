/*
 * Cycles a TextSwitcher through a list of texts using a Handler. One Runnable shows the next text
 * and reposts itself every stillTime ms, so texts change at that interval, and the animations from
 * setAnimTime roll each change upward. setTextList and startScrolling restart that loop, detaching
 * stops it, and a tap reports the index last shown.
 */
package com.tordera.loan.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of texts one at a time, each rolling up after the previous one has stood still for
 * a while; a tap reports the index of the text shown.
 */
public class AutoScrollTextSwitcher extends TextSwitcher {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    private List<CharSequence> texts = new ArrayList<>();
    /**
     * Stays -1 until the first text is shown, so a tap before then reports nothing.
     */
    private int index = -1;
    private long stillTime = 3000;
    private final Handler handler = new Handler();

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!texts.isEmpty()) {
                // Wraps around: with three texts the index runs -1, 0, 1, 2, 0 and so on.
                index = (index + 1) % texts.size();
                setText(texts.get(index));
            }
            // Reposts even when the list is empty, so the loop keeps running until the view is
            // detached or the loop is restarted.
            handler.postDelayed(this, stillTime);
        }
    };

    public AutoScrollTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size in sp, padding in px, and colour of the texts; call once, before the first text.
     */
    public void setTextStyle(final float size, final int padding, final int color) {
        setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                textView.setPadding(padding, padding, padding, padding);
                textView.setTextColor(color);
                textView.setSingleLine();
                return textView;
            }
        });
    }

    public void setTextStillTime(long time) {
        stillTime = time;
    }

    public void setAnimTime(long time) {
        // The new text enters from one of its own heights below and slides up into place, while
        // the old one moves up by one height and out.
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(time);
        setInAnimation(in);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        out.setDuration(time);
        setOutAnimation(out);
    }

    public void startScrolling() {
        // Removing the pending run first keeps a single loop going, however often this is called.
        handler.removeCallbacks(next);
        handler.post(next);
    }

    /**
     * Replaces the texts; the first of them shows at once.
     */
    public void setTextList(List<CharSequence> list) {
        // The list is kept by reference, and the reset index makes the next run show element 0.
        texts = list;
        index = -1;
        startScrolling();
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (index >= 0) {
                    listener.onItemClick(index);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the reposting loop; after reattaching, startScrolling or setTextList is needed to
        // start it again.
        handler.removeCallbacks(next);
    }
}
