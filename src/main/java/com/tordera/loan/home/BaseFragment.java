/*
 * Shared base that holds a typed presenter and the inflated root view; subclasses wire up their
 * views in initViews.
 */
package com.tordera.loan.home;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment<P> extends Fragment {

    protected P presenter;
    protected View rootView;

    protected abstract void initViews();
}
