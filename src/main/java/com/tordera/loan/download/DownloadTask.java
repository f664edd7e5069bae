/*
 * Downloads one URL to a local file on a background AsyncTask and reports progress to a
 * ProgressListener on the UI thread, resuming from byte ranges saved in DownloadDb. doInBackground
 * reads the saved ranges and starts WorkThread instances; each one requests its range with an HTTP
 * Range header and writes it into the file at the matching offset. doInBackground then polls once
 * a second, saving progress, restarting ranges left pending and checking the network. With no
 * saved rows it first streams into a placeholder-sized file, and once a second request gives the
 * real size it pauses that worker and lays out ranges after the bytes it already wrote. The
 * workers and the polling loop share stopFlag, finishedThreads and wifiStatus, and the bytes
 * written reach onProgressUpdate through publishProgress, which adds them up, computes speed and
 * percentage, and renames the finished file.
 */
package com.tordera.loan.download;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.tordera.loan.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * The number of ranges the file is split into; with 1 the whole remaining file is one range
     * and the layout loops run once.
     */
    private static final int THREAD_COUNT = 1;

    private Context context;
    private String taskId;
    /**
     * When true, downloading continues on any network; when false, workers run only while
     * wifiStatus is true.
     */
    private boolean allowAnyNetwork = false;
    private ProgressListener listener;

    private WorkThread worker;               // define a worker thread
    private String totalSizeText = "";       // download file text size
    /**
     * Seeded from the saved rows, then increased in onProgressUpdate by the length of each
     * reported chunk.
     */
    private long downloadedBytes = 0;               // downloaded size
    /**
     * Holds the raw Content-Disposition header value, which is only logged.
     */
    private String fileName;                 // file name from http header
    private String filePath;                // save file path
    /**
     * First derived from the last saved end_pos plus one, then replaced by the server's
     * Content-Length.
     */
    private long fileSize;                   // file size
    /**
     * Set by stopTask, by a failed size check and when the listener is told the download is
     * finished; every loop in the task and its workers checks it.
     */
    private volatile int stopFlag = 0;                    // 标示是否请求停止(0 = not, 1 = stop)
    /**
     * Increased by a WorkThread when its range is complete; the polling loop ends once it reaches
     * THREAD_COUNT.
     */
    private volatile int finishedThreads = 0;                // 历史已经下载完成的线程个数
    /**
     * Bytes received since the last speed report; reset after each report.
     */
    private int bytesSinceReport;
    /**
     * Time of the last speed report in ms; 0 means nothing has been reported yet.
     */
    private long lastReportTime;
    private String url;
    private List<DownloadThread> threadInfos = new ArrayList<DownloadThread>();
    /**
     * Only getNetworkType result 2 sets it to false; results -1, 0 and 1 all set it to true.
     */
    private volatile boolean wifiStatus = false;        // network status(false = mobile data, true otherwise)
    /**
     * Time of the last network check, used to limit how often checkWifiStatus runs.
     */
    private Long lastCheckTime = (long) 0;

    private DecimalFormat df = new DecimalFormat("0.00");
    /**
     * 100 * 1024 * 1024 = 104857600 bytes.
     */
    private int defaultFileSize = 100 * 1024 * 1024;   // placeholder file size used before the real size is known

    public DownloadTask(Context context, String taskId, String url, String filePath, ProgressListener listener, boolean bAnyNet) {
        this.context = context;
        this.taskId = taskId;
        this.allowAnyNetwork = bAnyNet;
        this.listener = listener;
        this.url = url;
        this.filePath = filePath;
        // Creates the shared database helper if needed, so the DownloadDb calls this task makes
        // later do not fail for lack of one.
        DownloadDb.initDatabase(this.context);
    }

    // -1 = error, 0 = not connected, 1 = wifi, 2 = other network
    private static int getNetworkType(Context context) {
        // Any exception raised while asking the connectivity service is swallowed and reported as
        // -1.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return -1;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network counts as connected only when isConnected() is true and its state is
            // CONNECTED.
            if (info == null || !info.isConnected() ||
                info.getState() != NetworkInfo.State.CONNECTED) {
                return 0;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else {
                return 2;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    private void formatTotalSize(long size) {
        // Uses the largest unit the size exceeds and prints two decimals; for example, 5242880
        // bytes is over 1048576 but not over 1073741824, so it becomes 5.00M. Exactly 1024 bytes
        // stays 1024.00B because the comparisons are strict.
        if (size > 1024 * 1024 * 1024) {
            totalSizeText = df.format(size / (1024f * 1024f * 1024f)) + "G";
        } else if (size > 1024 * 1024) {
            totalSizeText = df.format(size / (1024f * 1024f)) + "M";
        } else if (size > 1024) {
            totalSizeText = df.format(size / (1024f)) + "K";
        } else {
            totalSizeText = df.format(size) + "B";
        }
    }

    /**
     * Lays out the ranges left after completeSize bytes were written from offset 0, saves them to
     * the database and sizes the file to fileSize. If those bytes already cover the file, it only
     * sizes the file and signals completion with publishProgress(0, 1). For example, fileSize 1000
     * and completeSize 400 give eachGiveSize 600 and one range 400..999.
     */
    private void initThreads(long completeSize) {
        Logger.logInfo("initDownLoadEngine()");
        if (fileSize <= completeSize) {
            preallocateFile(fileSize);
            publishProgress(0, 1);
            return;
        }

        long eachGiveSize = (fileSize - completeSize) / THREAD_COUNT;
        threadInfos.clear();
        for (int i = 0; i < THREAD_COUNT; i++) {
            long endPos = 0;
            // The last range always ends at the final byte, so the remainder of the integer
            // division is not lost; with two ranges, 1001 bytes would split into 0..499 and
            // 500..1000.
            if (i == THREAD_COUNT - 1) {
                endPos = fileSize - 1;
            } else {
                endPos = (i + 1) * eachGiveSize + completeSize - 1;
            }
            DownloadThread wi = new DownloadThread(i, i * eachGiveSize + completeSize, endPos, 0);
            wi.setState(DownloadThread.STATUS_PENDING);
            // Left pending so that the polling loop in doInBackground starts a worker for it.
            threadInfos.add(wi);
            DownloadDb.insertThread(taskId, url, wi);
        }
        preallocateFile(fileSize);
    }

    private void checkWifiStatus() {
        // query the network state at most once every 1.5 s
        Date d = new Date(System.currentTimeMillis());
        if (d.getTime() - lastCheckTime > 1500) {
            lastCheckTime = d.getTime();
            // Only a mobile or other non-wifi connection (type 2) holds downloading back; wifi, no
            // connection and errors all set the flag to true.
            if (getNetworkType(context) == 2) {
                wifiStatus = false;
                Logger.logInfo("set wifi status false");
            } else {
                Logger.logInfo("set wifi status true");
                wifiStatus = true;
            }
        }
    }

    /**
     * Creates the file if needed and sets its length to size, growing or cutting it; errors are
     * only printed, so callers carry on either way.
     */
    private void preallocateFile(long size) {
        Logger.logInfo("InitDownLoadFile() = " + size);
        RandomAccessFile raf = null;
        try {
            File file = new File(filePath);

            if (!file.exists()) {
                file.createNewFile();
            }

            // Mode "rwd" makes each write of file content reach the storage device before the call
            // returns.
            raf = new RandomAccessFile(file, "rwd");
            raf.setLength(size);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != raf) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the file and every saved range for this task, then lays the whole file out again
     * from byte 0; doInBackground calls it when the server's size no longer matches the saved
     * layout. With fileSize 1000, one range 0..999 is saved and the file is sized to 1000 bytes.
     */
    private void resetDownload() {
        Logger.logInfo("initDownLoadEngine()");
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        DownloadDb.deleteThread(taskId);

        long eachGiveSize = fileSize / THREAD_COUNT;
        threadInfos.clear();
        for (int i = 0; i < THREAD_COUNT; i++) {
            long endPos = 0;
            if (i == THREAD_COUNT - 1) {
                endPos = fileSize - 1;
            } else {
                endPos = (i + 1) * eachGiveSize - 1;
            }
            DownloadThread wi = new DownloadThread(i, i * eachGiveSize, endPos, 0);
            wi.setState(DownloadThread.STATUS_PENDING);
            threadInfos.add(wi);
            DownloadDb.insertThread(taskId, url, wi);
        }
        preallocateFile(fileSize);
    }

    /**
     * Used on a first run with no saved ranges: starts a single worker over a placeholder range
     * before the real size is known. Its range index -1 has no database row, so its progress
     * updates match no row; doInBackground later pauses it and passes its byte count to
     * initThreads.
     */
    private void startFromScratch() {
        File file = new File(filePath);

        if (file.exists()) {
            file.delete();
        }
        DownloadDb.deleteThread(taskId);
        preallocateFile(defaultFileSize);
        DownloadThread wi = new DownloadThread(-1, 0, defaultFileSize, 0);
        worker = new WorkThread(wi);
        // If the current network is not allowed, the worker is created but not started, so its
        // getBytesDone stays at its initial 0.
        if (allowAnyNetwork || wifiStatus) {
            worker.start();
        }
    }

    // get file size and name from the http header
    private long fetchFileInfo() {
        // Opens a GET connection only to read its headers; getContentLength gives -1 when the
        // length is unknown, and the result stays 0 if the request throws.
        long nFileSize = 0;
        Logger.logInfo("@@@GetDownLoadFileInfo()");

        try {
            URL loadUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) loadUrl.openConnection();
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            fileName = conn.getHeaderField("Content-Disposition");
            nFileSize = conn.getContentLength();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.logInfo("@@@GetDownLoadFileInfo() = " + nFileSize + ",name = " + fileName + ",url = " + url);
        return nFileSize;
    }

    /**
     * Runs the whole download on the background thread and returns a status string that
     * onPostExecute only logs. The order matters: the saved rows are read and workers started
     * first, then the real size is fetched, then the layout is corrected, and only then does the
     * one-second polling loop run until a stop or until all ranges finish.
     */
    @Override
    protected String doInBackground(String... params) {
        Logger.logWarn("@@@ doInBackground() id = " + taskId);
        checkWifiStatus();
        if (stopFlag == 1) {
            return "STATUS_STOP";
        }
        if (null != filePath) {
            // Without the file the saved offsets mean nothing, so its rows are dropped and the
            // task starts from scratch.
            if (!new File(filePath).exists()) {
                Logger.logInfo("file not exists = " + filePath);
                DownloadDb.deleteThread(taskId);
            }
        }

        Cursor cu = DownloadDb.queryThread(taskId);

        // null only when the database helper was never created.
        if (null == cu) {
            return "db cursor == null";
        }
        // collect all worker thread
        List<WorkThread> mThreadList = new ArrayList<WorkThread>();
        if (cu.getCount() == 0) {
            startFromScratch();
        } else {
            // The end_pos of the last row returned is taken as the file's last byte; for example,
            // end_pos 999 gives fileSize 1000.
            cu.moveToPosition(cu.getCount() - 1);
            fileSize = (cu.getLong(2)) + 1;
            formatTotalSize(fileSize);
            downloadedBytes = 0;
            for (int i = 0; i < cu.getCount(); i++) {
                cu.moveToPosition(i);
                DownloadThread wi = new DownloadThread(cu.getInt(0), cu.getLong(1), cu.getLong(2), cu.getLong(3));
                wi.setState(DownloadThread.STATUS_PENDING);
                threadInfos.add(wi);
                // complete_size counts from each row's own start, so adding the first row's
                // start_pos also counts the bytes written before it under an earlier layout; a row
                // 400..999 with complete_size 100 gives 500 bytes done.
                if (i == 0) {
                    downloadedBytes += cu.getLong(1);
                }
                downloadedBytes += cu.getLong(3);
            }
            // Saved ranges are started right away, before the size check, so a resume begins
            // downloading at once; they are paused again if the layout has to be reset.
            if (allowAnyNetwork || wifiStatus) {
                for (DownloadThread wi : threadInfos) {
                    if (wi.getState() == DownloadThread.STATUS_PENDING) {
                        WorkThread wt = new WorkThread(wi);
                        wt.start();
                        mThreadList.add(wt);
                    }
                }
            }
        }
        // Replaces the size taken from the saved rows with the server's Content-Length.
        fileSize = fetchFileInfo();
        formatTotalSize(fileSize);
        // A size of 1024 bytes or less, including 0 or -1 from a failed or length-less response,
        // stops the task.
        if (fileSize <= 1024) {
            stopFlag = 1;
            cu.close();
            return "file size fail";
        }
        // Only startFromScratch sets worker; pause waits for it to end, and then the ranges after
        // the bytes it wrote are laid out and saved.
        if (worker != null) {
            worker.pause();
            initThreads(worker.getBytesDone());
        } else {
            // The loop above left the cursor on its last row, so getLong(2) is the same end_pos
            // used earlier for fileSize; a mismatch with the server's size restarts the whole
            // file.
            if (fileSize != (cu.getLong(2)) + 1) {
                // the threads started on the old ranges stop before the file starts over
                for (WorkThread wt : mThreadList) {
                    wt.pause();
                }
                // Bytes counted under the old layout no longer apply once the file is deleted.
                downloadedBytes = 0;
                resetDownload();
            }
        }
        cu.close();
        // A failed size check or a stopTask call made during setup ends the task before polling
        // starts.
        if (stopFlag == 1) {
            return "STATUS_STOP";
        }
        // Each pass saves the progress of running workers to the database, restarts ranges left
        // pending, then waits up to ten seconds in one-second steps.
        while (stopFlag != 1 && finishedThreads < THREAD_COUNT) {
            // 刷新数据库中的下载信息
            for (int i = 0; i < mThreadList.size(); i++) {
                // Workers whose range went back to pending or finished are removed from the list;
                // i-- keeps the next element from being skipped after a removal.
                if (mThreadList.get(i).getStatus() == DownloadThread.STATUS_PENDING ||
                        mThreadList.get(i).getStatus() == DownloadThread.STATUS_FINISHED) {
                    mThreadList.remove(i);
                    Logger.logInfo("mThreadList.remove = " + i);
                    i--;
                } else {
                    mThreadList.get(i).updateDbProgress();
                }
            }

            if (allowAnyNetwork || wifiStatus) {
                // to resume paused thread
                for (DownloadThread wi : threadInfos) {
                    // Pending ranges include those whose worker ended on an error, a failed
                    // connection or a disallowed network; each new WorkThread resumes from the
                    // range's saved completeSize.
                    if (wi.getState() == DownloadThread.STATUS_PENDING) {
                        WorkThread wt = new WorkThread(wi);
                        wt.start();
                        mThreadList.add(wt);
                    }
                }
            }
            // 每个一段时间判断下各线程工作状态
            try {
                boolean lastWifiStatus = wifiStatus;
                // The wait is cut short when the network changes to an allowed state, so held-back
                // ranges restart without waiting out the full ten seconds.
                for (int i = 0; i < 10; i++) {
                    if (stopFlag == 1) {
                        return "STATUS_STOP";
                    }
                    checkWifiStatus();
                    Logger.logInfo("doInBackground wait..." + wifiStatus);
                    // A zero-byte report lets onProgressUpdate post a 0 KB/S speed while
                    // downloading waits for an allowed network.
                    if (finishedThreads < THREAD_COUNT && !wifiStatus) {
                        this.publishProgress(0);
                    }

                    if (lastWifiStatus != wifiStatus && wifiStatus) {
                        break;
                    }
                    lastWifiStatus = wifiStatus;

                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return "success";
    }

    /**
     * Only sets the flag: workers stop after their current chunk, doInBackground within about a
     * second, and onProgressUpdate sends nothing more to the listener.
     */
    public void stopTask() {
        Logger.logInfo("stopThread() id = " + taskId);
        stopFlag = 1;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Logger.logInfo("onPostExecute() = " + result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Runs on the UI thread with either (bytes) for a chunk just written or (0, 1) when a range is
     * complete. Without a listener it only renames the finished file. With one, a completion marks
     * the task stopped, renames the file and calls onFinished; a chunk report adds its bytes and,
     * when more than 500 ms have passed since the last report, sends speed, size text and
     * progress.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (listener == null) {
            // background
            Logger.logInfo("background onProgressUpdate() = " + values[0]);
            if (values.length > 1 && values[1] == 1) {
                Logger.logInfo("background========finish=============");
                if (filePath != null) {
                    String strPath = filePath;
                    // The finished data is looked for under a .download name, so a path containing
                    // .apk is mapped to that name first, and after the rename filePath points at
                    // the .apk name; for example, a/app.apk is looked up as a/app.download.
                    if (!strPath.contains(".download")) {
                        strPath = strPath.replace(".apk", ".download");
                    }
                    final File downloadFile = new File(strPath);
                    if (downloadFile.exists()) {
                        Logger.logInfo("old file path = " + strPath);
                        filePath = strPath.replace(".download", ".apk");
                        Logger.logInfo("new file path = " + filePath);
                        downloadFile.renameTo(new File(filePath));
                    }
                }
            }
        } else {
            if (stopFlag == 1) {
                return;
            }
            String strSpeed = "";
            if (values.length > 1 && values[1] == 1) {
                Logger.logInfo("front========finish=============");
                // Setting the flag here ends the workers and the polling loop, and keeps later
                // reports from reaching the listener after onFinished.
                stopFlag = 1;
                // Both halves are the total size text, for example 5.00M/5.00M.
                String strProgress = totalSizeText + "/" + totalSizeText;
                if (filePath != null) {
                    String strPath = filePath;
                    if (!strPath.contains(".download")) {
                        strPath = strPath.replace(".apk", ".download");
                    }
                    final File downloadFile = new File(strPath);
                    if (downloadFile.exists()) {
                        Logger.logInfo("old file path = " + strPath);
                        filePath = strPath.replace(".download", ".apk");
                        Logger.logInfo("new file path = " + filePath);
                        downloadFile.renameTo(new File(filePath));
                    }
                }
                listener.onFinished(strProgress, filePath);
            } else {
                long cur = new Date(System.currentTimeMillis()).getTime();
                bytesSinceReport += values[0];
                this.downloadedBytes += values[0];
                int speed = 0;
                if (lastReportTime != 0) {// 第一次只记录时间，不报速度
                    int elapsed = (int) (cur - lastReportTime);

                    if (elapsed > 500) {
                        // elapsed is in ms, so bytes * 1000 / (ms * 1024) gives KB per second;
                        // 524288 bytes over 1000 ms gives 512 KB/S.
                        speed = (int) (bytesSinceReport * 1000L / (elapsed * 1024));
                        lastReportTime = cur;
                        bytesSinceReport = 0;
                        // From 1024 KB/S up the speed is shown in MB/S with two decimals, so 2048
                        // gives 2.00MB/S.
                        if (speed >= 1024) {
                            strSpeed = df.format(speed / 1024f) + "MB/S";
                        } else if (speed >= 0) {
                            strSpeed = speed + "KB/S";
                        }

                        String downLoadedText;
                        if (downloadedBytes > 1024 * 1024) {
                            downLoadedText = df.format(downloadedBytes / (1024f * 1024f)) + "M/" + totalSizeText;
                        } else if (downloadedBytes > 1024) {
                            downLoadedText = df.format(downloadedBytes / 1024f) + "K/" + totalSizeText;
                        } else {
                            downLoadedText = downloadedBytes + "B/" + totalSizeText;
                        }
                        if (totalSizeText.length() == 0) {
                            // With no total size text the trailing separator is cut, so 512B/
                            // becomes 512B.
                            downLoadedText = downLoadedText.substring(0, downLoadedText.length() - 1);
                        }
                        long displayedTotalSize;
                        // With no known size, 200 MB is used as the divisor so the division below
                        // never divides by zero.
                        if (fileSize == 0) {
                            displayedTotalSize = 200 * 1024 * 1024;
                        } else {
                            displayedTotalSize = fileSize;
                        }
                        // Progress is in tenths of a percent, from 0 to 1000; 2621440 of 5242880
                        // bytes gives 500.
                        int percentage = (int) (downloadedBytes * 1000 / displayedTotalSize);
                        listener.onProgress(downLoadedText, strSpeed, percentage, 0, totalSizeText);
                    }
                } else {
                    lastReportTime = cur;
                }
            }

        }
    }

    /**
     * Downloads one range on its own thread: it seeks to startPos plus bytesDone in the file,
     * streams the matching HTTP range into it, and updates the shared DownloadThread so the
     * polling loop and the database see its progress. It ends when the range is full, the stream
     * ends, stopFlag or paused is set, the network is no longer allowed, or an error occurs; any
     * end other than completion leaves the range pending so it can be restarted.
     */
    public class WorkThread extends Thread {
        private DownloadThread threadInfo;  // 每条线程的状态信息
        private volatile boolean paused = false;     // thread stops after the current chunk if set true
        /**
         * Bytes written in this range, counted from startPos; starts at the saved completeSize.
         */
        private long bytesDone;

        public WorkThread(DownloadThread threadInfo) {
            this.threadInfo = threadInfo;
            bytesDone = threadInfo.getCompleteSize();
        }

        @Override
        public void run() {
            Logger.logInfo(taskId + " WorkThread run = " + threadInfo.getThreadId());
            threadInfo.setState(DownloadThread.STATUS_RUNNING);

            InputStream input = null;
            RandomAccessFile rf = null;

            try {
                // The last byte reached is startPos + bytesDone - 1, so a result of 0 or more
                // means the range is already complete; range 0..999 with bytesDone 1000 gives 0.
                if ((int) (threadInfo.getStartPos() + bytesDone - 1 - threadInfo.getEndPos()) >= 0) {
                    Logger.logInfo("iDiff >= 0 thread id = " + threadInfo.getThreadId());
                    finishedThreads++;
                    threadInfo.setState(DownloadThread.STATUS_FINISHED);
                    // Completion is announced only when the first range finishes; with
                    // THREAD_COUNT 1 that range is the whole file.
                    if (finishedThreads == 1) {
                        DownloadTask.this.publishProgress(0, 1);
                    }
                    return;
                }
                rf = new RandomAccessFile(filePath, "rwd");
                rf.seek(threadInfo.getStartPos() + bytesDone);

                input = openStream(url);
                // A failed connection leaves the range pending, and the polling loop retries it.
                if (input == null) {
                    DownloadTask.this.publishProgress(0);
                    threadInfo.setState(DownloadThread.STATUS_PENDING);
                    return;
                }
                int len;
                // Reads in 32 KB chunks; stop and pause requests are checked only between chunks.
                byte buf[] = new byte[1024 * 32];

                while ((len = input.read(buf)) != -1) {
                    // This check runs before the write, so the chunk just read is not counted and
                    // is fetched again later from bytesDone.
                    if (!wifiStatus && !allowAnyNetwork) {
                        DownloadTask.this.publishProgress(0);
                        break;
                    }

                    // 写入文件
                    rf.write(buf, 0, len);
                    bytesDone += len;
                    // Bytes past endPos are taken off the count and off the reported length; range
                    // 0..999 with bytesDone 990 and a 20-byte chunk gives iDiff 10, bytesDone 1000
                    // and len 10.
                    int iDiff = (int) (threadInfo.getStartPos() + bytesDone - 1 - threadInfo.getEndPos());
                    if (iDiff > 0) {
                        Logger.logWarn("--------------------------------iDiff > 0 = " + iDiff);
                        bytesDone -= iDiff;
                        len -= iDiff;
                    }
                    threadInfo.setCompleteSize(bytesDone);
                    // Sends only the new byte count; onProgressUpdate adds it to the running
                    // total.
                    DownloadTask.this.publishProgress(len);  // 通知目前已经下载完成的数据长度

                    if (iDiff >= 0) {
                        // 下载完成
                        Logger.logInfo("task id = " + taskId + "," + threadInfo.getThreadId() + " finish");
                        finishedThreads++;
                        threadInfo.setState(DownloadThread.STATUS_FINISHED);
                        if (finishedThreads == 1) {
                            DownloadTask.this.publishProgress(0, 1);
                        }
                        break;
                    }
                    // 下载暂停，返回
                    if (stopFlag == 1 || this.paused == true) {
                        Logger.logInfo(taskId + " download paused, ThreadId= " + threadInfo.getThreadId());
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                DownloadTask.this.publishProgress(0);
            } finally {
                if (null != rf) {
                    try {
                        rf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // 线程非正常结束。状态置为pending
                if (threadInfo.getState() != DownloadThread.STATUS_FINISHED) {
                    threadInfo.setState(DownloadThread.STATUS_PENDING);
                    updateDbProgress();
                } else {
                    // Progress is saved on both branches, so a later run resumes from this
                    // bytesDone.
                    updateDbProgress();
                }
            }
        }

        /**
         * Requests bytes from startPos + bytesDone through endPos. It throws for a malformed URL,
         * a connection that cannot be opened or a non-HTTP connection, and logs and returns null
         * when setup or the response fails.
         */
        private InputStream openStream(String URLstring) throws IOException {
            // Create a url object for the urlstring
            URL url = new URL(URLstring);
            // Open a connection to the url
            URLConnection connection = url.openConnection();
            if (!(connection instanceof HttpURLConnection))
                throw new IOException("Not an HTTP connection");
            try {
                HttpURLConnection httpConn = (HttpURLConnection) connection;
                httpConn.setConnectTimeout(30000);
                httpConn.setReadTimeout(30000);
                httpConn.setRequestMethod("GET");
                httpConn.setRequestProperty("Range", "bytes="
                        + (threadInfo.getStartPos() + bytesDone) + "-"
                        + threadInfo.getEndPos());

                InputStream input = httpConn.getInputStream();
                // a server that ignores the range sends the file from its first byte: pass over the bytes before the range
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    long skip = threadInfo.getStartPos() + bytesDone;
                    // The bytes before the offset are read one at a time and discarded, so an
                    // offset of 400 costs 400 single-byte reads.
                    while (skip > 0 && input.read() != -1) {
                        skip--;
                    }
                }
                return input;
            } catch (Exception ex) {
                Logger.logWarn("OpenHttpConnection() err=" + ex.getLocalizedMessage());
            }
            return null;
        }

        public int getStatus() {
            return threadInfo.getState();
        }

        /**
         * Writes bytesDone to the range's row; the polling loop calls it while the worker runs,
         * and run calls it on exit.
         */
        public void updateDbProgress() {
            DownloadDb.updateThread(taskId, threadInfo.getThreadId(), bytesDone);
        }

        // stops the thread after its current chunk and waits until it has stopped
        public void pause() {
            this.paused = true;
            try {
                // join blocks the caller until run returns; for a thread that was never started it
                // returns at once.
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public long getBytesDone() {
            return bytesDone;
        }
    }
}
