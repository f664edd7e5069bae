package com.tordera.loan.download;

public interface ProgressListener {
    void onProgress(String progress, String speed, int percentage, int status, String totalSizeText);

    void onFinished(String progress, String filePath);
}
