/*
 * Holds one download range: its index, inclusive start and end byte offsets, the bytes completed
 * from the start, and a state that workers and the polling loop set and read using the three
 * status constants.
 */
package com.tordera.loan.download;

public class DownloadThread {
    public static int STATUS_RUNNING = 1;
    public static int STATUS_FINISHED = 2;
    public static int STATUS_PENDING = 3;

    private int threadId;               // thread id
    private long startPos;              // file start position
    private long endPos;                // file end position
    private long completeSize;          // byte size already downloaded
    private int state;                  // thread state

    public DownloadThread(int threadId, long startPos, long endPos, long completeSize) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.completeSize = completeSize;
        // New ranges start as running; callers that want a worker started for a range set it to
        // pending.
        this.state = STATUS_RUNNING;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCompleteSize(long completeSize) {
        this.completeSize = completeSize;
    }

    public long getStartPos() {
        return startPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public long getCompleteSize() {
        return completeSize;
    }

    public int getState() {
        return state;
    }
}
