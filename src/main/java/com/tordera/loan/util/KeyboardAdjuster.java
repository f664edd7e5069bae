/*
 * Resizes an activity's first content child to the visible window height when the soft keyboard
 * shows, and back to the full root height when it hides. assistActivity registers a global layout
 * listener. That listener holds the instance, so callers need not keep a reference. Each layout
 * pass compares the visible frame height with the last one seen and acts only on a change.
 */
package com.tordera.loan.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 根据是否显示软键盘调整屏幕.
 *
 */
public class KeyboardAdjuster {

    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int lastVisibleHeight;

    private KeyboardAdjuster(Activity activity) {
        // Must run after setContentView, since it takes child 0 of android.R.id.content and casts
        // its params to FrameLayout.LayoutParams.
        contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int currentVisibleHeight = computeUsableHeight();
        if (currentVisibleHeight != lastVisibleHeight) {
            int height = contentView.getRootView().getHeight();
            int heightDifference = height - currentVisibleHeight;
            // 软键盘弹起占整个高度的 1/4
            if (heightDifference > (height / 4)) {
                // keyboard probably just became visible
                contentParams.height = height - heightDifference;
            } else {
                // keyboard probably just became hidden
                contentParams.height = height;
            }
            contentView.requestLayout();
            lastVisibleHeight = currentVisibleHeight;
        }
    }

    public static void assistActivity(Activity activity) {
        new KeyboardAdjuster(activity);
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
