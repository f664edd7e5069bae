package com.tordera.loan.download2;

import android.view.View;

/**
 * A tap on a product row; flat lists pass the row as groupPosition and 0 as childPosition.
 */
public interface ItemClickListener {

    void onItemClick(View view, int groupPosition, int childPosition);
}
