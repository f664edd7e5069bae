package com.tordera.loan.camera;

/**
 * Told how the login check ended: success when the user signed in on the panel, not needed when
 * the stored session was still valid and no panel was needed.
 */
public interface PhotoCallback {

    void onLoginSuccess();

    void onLoginNotNeeded();
}
