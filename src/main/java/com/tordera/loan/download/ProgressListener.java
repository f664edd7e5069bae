/*
 * Callback for progress reports and the path of the finished file.
 */
package com.tordera.loan.download;

public interface ProgressListener {
    void onProgress(String progressText, String speed, int progress, int status, String totalSizeText);

    void onFinished(String progressText, String filePath);
}
