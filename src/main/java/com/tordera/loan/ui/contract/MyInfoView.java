package com.tordera.loan.ui.contract;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public interface MyInfoView {

    /**
     * The three views are filled from UserInfo once the profile request succeeds.
     */
    void showUserInfo(TextView nickName, TextView mobile, ImageView avatar);

    void logout();

    /**
     * In MyInfoModel, the sound and vibration methods drive album and camera actions, not audio.
     */
    void setSoundEnabled(boolean checked);

    void onHeadImgClick(View view);

    void setVibrationEnabled(boolean checked);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean isSoundEnabled();

    void applySound();

    boolean isVibrationEnabled();

    void applyVibration();

    void detach();
}
