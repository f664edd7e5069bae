/*
 * Contract for filling the two message icons from a server check.
 */
package com.tordera.loan.ui.contract;

import android.widget.ImageView;

public interface MsgView {

    void showIcons(ImageView notificationIcon, ImageView actionIcon);
}
