package com.tordera.loan.ui2;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tordera.loan.util.AppUtils;

/**
 * Base of the app's screens. The status bar is transparent, so each layout starts with its own
 * status-bar spacer (v_status_bk or theme_top).
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.makeStatusBarTransparent(this);
    }

    /**
     * Looks up the views once the content view is set; the ui2 screens call it from onCreate.
     */
    void initViews() {
    }

    protected void setupViews() {
    }

    protected void initData() {
    }
}
