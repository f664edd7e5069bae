package com.tordera.loan.ui.contract;

import android.view.View;

public interface EditNameCallback {

    /**
     * spinner is the view hidden once the server replies, on success or error.
     */
    void onSubmit(View spinner, String nickName);
}
