/*
 * Callback for a tap on a list row, passing its view and entry.
 */
package com.tordera.loan.ui.contract;

import android.view.View;

import com.tordera.loan.ui.bean.ContentItem;

public interface ItemClickListener {

    void onItemClick(View view, ContentItem item);
}
