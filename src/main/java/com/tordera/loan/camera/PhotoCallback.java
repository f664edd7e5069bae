package com.tordera.loan.camera;

/**
 * Told how the login check ended: captured when the user signed in on the panel, cancelled when
 * the stored session was still valid and no panel was needed.
 */
public interface PhotoCallback {

    void onPhotoCaptured();

    void onPhotoCancelled();
}
