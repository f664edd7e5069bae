/*
 * Contract for the profile screen. It loads and shows account details, logs out, and runs the
 * avatar change through camera or album, with crop results arriving in onActivityResult; detach
 * stops later actions.
 */
package com.tordera.loan.ui.contract;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public interface MyInfoView {

    void showUserInfo(TextView accountText, TextView nickText, ImageView avatar);

    void logout();

    void setCameraPending(boolean pending);

    void onHeadImgClick(View view);

    void setAlbumPending(boolean pending);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean isCameraPending();

    void goAlbum();

    boolean isAlbumPending();

    void takePhoto();

    void detach();
}
