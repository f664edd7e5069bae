/*
 * Downloads an update APK from the URL passed in the intent, shows size, speed and progress, and
 * installs the file when it arrives. The action button's behavior depends on state, which
 * UpdateHandler sets to the code of each message it handles; the DownloadTask's ProgressListener
 * callbacks and the button's own actions post those messages, so all view changes happen on the
 * thread that created the handler. A forced update hides the cancel button and kills the process
 * on back, while a normal cancel stops the task and returns result code 100.
 */
package com.tordera.loan.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.download.DownloadTask;
import com.tordera.loan.download.ProgressListener;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.ReflectUtil;
import com.tordera.loan.util.RoundRectDrawable;
import com.tordera.loan.util.ScreenUtil;
import com.taobao.sophix.SophixManager;

public class UpdateActivity extends Activity {

    private TextView sizeView;
    private TextView speedView;
    private ProgressBar progressBar;
    private DownloadTask downloadTask;
    private Button actionButton;
    private RelativeLayout progressLayout;
    private String apkPath;
    /**
     * Last message code handled by UpdateHandler, 0 before any; the action button reads it to
     * choose between start, stop and install.
     */
    private int state = 0;
    private UpdateHandler handler;

    private int versionCode;
    private String versionName;
    private String describe;
    private String url;
    private boolean forceUpdate;

    /**
     * After starting the task it posts MSG_DOWNLOAD_START so state becomes STATE_STARTING and the
     * button greys out; handler must already exist, which holds because only button clicks call
     * this.
     */
    private DownloadTask startDownload(String url, ProgressListener progressListener) {
        Logger.logWarn("....startDownload..... url = " + url);
        DownloadTask downloadTask = new DownloadTask(this, "update", url, getDownloadPath(this), progressListener, true);
        downloadTask.execute();
        handler.sendEmptyMessage(MSG_DOWNLOAD_START);
        return downloadTask;
    }

    /**
     * Every download targets the same file name in the disk cache directory; being static, it can
     * be computed without an instance.
     */
    public static String getDownloadPath(Context context) {
        return AppUtils.getDiskCacheDir(context) + "Update.download";
    }

    protected void initViews() {
        ((TextView) findViewById(R.id.update_content)).setText(describe);
        ((TextView) findViewById(R.id.tv_version_name)).setText(versionName);
        progressLayout = findViewById(R.id.rl_progress);
        sizeView = findViewById(R.id.tv_size);
        speedView = findViewById(R.id.tv_speed);
        progressBar = findViewById(R.id.progressBar);
        // Clears the ProgressBar's private flag mOnlyIndeterminate by name so the following
        // setIndeterminate(false) can switch the bar to determinate mode.
        ReflectUtil.setField(progressBar, "mOnlyIndeterminate", new Boolean(false));
        progressBar.setIndeterminate(false);
        // RoundRectShape takes eight radii, an x and y pair per corner, so all four corners share
        // the same scaled radius of 7.
        float[] roundArray = {ScreenUtil.scaleToScreen(7), ScreenUtil.scaleToScreen(7), ScreenUtil.scaleToScreen(7),
                ScreenUtil.scaleToScreen(7), ScreenUtil.scaleToScreen(7), ScreenUtil.scaleToScreen(7),
                ScreenUtil.scaleToScreen(7), ScreenUtil.scaleToScreen(7)};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(roundArray, null, null));
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.orangeWord));
        // ClipDrawable reveals the orange shape from the left in proportion to its level, which
        // ProgressBar derives from progress over max.
        ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(clipDrawable);
        ShapeDrawable backgroundDrawable = new ShapeDrawable(new RoundRectShape(roundArray, null, null));
        backgroundDrawable.getPaint().setColor(Color.parseColor("#e5e5e5"));
        progressBar.setBackgroundDrawable(backgroundDrawable);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        // Listener progress values are read against this max, so 250 fills a quarter of the bar
        // and MSG_DOWNLOAD_FINISH sets 1000 for a full bar.
        progressBar.setMax(1000);
        TextView cancelView = findViewById(R.id.update_cancel);
        // With cancel hidden, the back key is the only way out of a forced update.
        if (forceUpdate) {
            cancelView.setVisibility(View.GONE);
        }
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // downloadTask is null until the first start, so cancelling before any download
                // skips the stop.
                if (downloadTask != null) {
                    downloadTask.stopTask();
                }
                Intent intent = new Intent();
                // Result code 100 with an empty intent is what the caller receives on cancel.
                setResult(100, intent);
                finish();
            }
        });
        actionButton = findViewById(R.id.update_enter);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // STATE_NONE and STATE_PAUSED start a new DownloadTask with a new listener,
                // STATE_STARTING and STATE_DOWNLOADING stop it, and STATE_COMPLETE installs from
                // the saved apkPath.
                switch (state) {
                    case STATE_NONE:
                    case STATE_PAUSED:
                        Logger.logInfo("start click");
                        downloadTask = startDownload(url, new ProgressListener() {
                            @Override
                            public void onFinished(String totalBytesString, String filePath) {
                                Logger.logInfo("startInstall size = " + totalBytesString + ",filePath = " + filePath);
                                // The callback wraps size and path in a message for the handler
                                // instead of touching views itself.
                                Message message = Message.obtain();
                                message.what = MSG_DOWNLOAD_FINISH;
                                DownloadFinishMessage downloadFinishMessage = new DownloadFinishMessage();
                                downloadFinishMessage.size = totalBytesString;
                                downloadFinishMessage.filePath = filePath;
                                message.obj = downloadFinishMessage;
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onProgress(String size, String speed, int progress, int status, String totalSizeText) {
                                Logger.logInfo("progressUpdate size = " + size + ",speed = " + speed + ",progress = " + progress + ",status = " + status);
                                Message message = Message.obtain();
                                message.what = MSG_PROGRESS_UPDATE;
                                message.arg1 = status;
                                ProgressMessage mProgressMessage = new ProgressMessage();
                                mProgressMessage.size = size;
                                mProgressMessage.speed = speed;
                                mProgressMessage.progress = progress;
                                message.obj = mProgressMessage;
                                handler.sendMessage(message);
                            }
                        });
                        break;
                    case STATE_DOWNLOADING:
                    case STATE_STARTING:
                        Logger.logInfo("stop click");
                        // Stopping is followed by MSG_DOWNLOAD_PAUSE, so state becomes
                        // STATE_PAUSED and the next click starts a download again.
                        downloadTask.stopTask();
                        handler.sendEmptyMessage(MSG_DOWNLOAD_PAUSE);
                        break;
                    case STATE_COMPLETE:
                        // apkPath was saved when MSG_DOWNLOAD_FINISH was handled, so this runs the
                        // install again on the finished file.
                        AppUtils.installApk(UpdateActivity.this, apkPath);
                        break;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        versionCode = getIntent().getIntExtra("version_code", 0);
        versionName = getIntent().getStringExtra("version_name");
        describe = getIntent().getStringExtra("describe");
        url = getIntent().getStringExtra("url");
        forceUpdate = getIntent().getBooleanExtra("is_force", false);
        Logger.logInfo(versionCode + "," + versionName + "," + describe + "," + url + "," + forceUpdate + ",");
        // initViews runs before the handler is created; this works because handler is first used
        // from button clicks, which cannot arrive before onCreate returns.
        initViews();
        handler = new UpdateHandler(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // After finish, a forced update also ends the process through SophixManager so the app
            // is not left running.
            if (forceUpdate) {
                SophixManager.getInstance().killProcessSafely();
            }
            // Returning true consumes the back key so the default handling does not run as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // the last handled message code is kept as the button state
    private final static int STATE_NONE = 0;
    private final static int STATE_DOWNLOADING = 1;
    private final static int STATE_COMPLETE = 2;
    private final static int STATE_PAUSED = 3;
    private final static int STATE_STARTING = 5;
    /**
     * Message codes reuse the state values so handleMessage can copy msg.what straight into state;
     * e.g. handling MSG_DOWNLOAD_PAUSE, 3, leaves state at STATE_PAUSED.
     */
    private final static int MSG_DOWNLOAD_FINISH = STATE_COMPLETE;
    private final static int MSG_DOWNLOAD_PAUSE = STATE_PAUSED;
    private final static int MSG_DOWNLOAD_START = STATE_STARTING;
    private final static int MSG_PROGRESS_UPDATE = STATE_DOWNLOADING;

    /**
     * Holds the activity in a field and applies each message to its views on the looper of the
     * thread that created it, the main thread here since onCreate builds it.
     */
    private final static class UpdateHandler extends Handler {
        private UpdateActivity instance;

        private UpdateHandler(UpdateActivity instance) {
            this.instance = instance;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (instance == null)
                Logger.logWarn("instance == null");
            else {
                // State is copied before the switch, so a code is recorded even when no case
                // matches it.
                instance.state = msg.what;
                switch (msg.what) {
                    case MSG_DOWNLOAD_START:
                        Logger.logInfo("MSG_DOWNLOAD_START");
                        instance.progressBar.setVisibility(View.VISIBLE);
                        // The button is greyed while the task starts, but clicks still reach its
                        // listener, where STATE_STARTING stops the task.
                        instance.actionButton.setText("请稍候");
                        instance.actionButton.setTextColor(instance.getResources().getColor(R.color.grayWord4));
                        instance.actionButton.setBackgroundDrawable(new RoundRectDrawable(instance, 3, R.color.grayBk));
                        break;
                    case MSG_DOWNLOAD_PAUSE:
                        Logger.logInfo("MSG_DOWNLOAD_PAUSE");
                        instance.actionButton.setText("继续下载");
                        instance.speedView.setVisibility(View.GONE);
                        instance.actionButton.setTextColor(instance.getResources().getColor(R.color.white));
                        instance.actionButton.setBackgroundDrawable(new RoundRectDrawable(instance, 3, R.color.red));
                        break;
                    case MSG_DOWNLOAD_FINISH:
                        Logger.logInfo("MSG_DOWNLOAD_FINISH");
                        DownloadFinishMessage downloadFinishMessage = (DownloadFinishMessage) msg.obj;
                        // A null size hides the size field instead of leaving the last progress
                        // text.
                        if (downloadFinishMessage.size != null) {
                            instance.sizeView.setText(downloadFinishMessage.size);
                        } else {
                            instance.sizeView.setVisibility(View.GONE);
                        }
                        instance.speedView.setVisibility(View.GONE);
                        instance.progressBar.setProgress(1000);
                        instance.actionButton.setText("开始安装");
                        instance.actionButton.setTextColor(instance.getResources().getColor(R.color.white));
                        instance.actionButton.setBackgroundDrawable(new RoundRectDrawable(instance, 3, R.color.red));
                        // The path is kept for later install clicks, and the install starts at
                        // once.
                        instance.apkPath = downloadFinishMessage.filePath;
                        AppUtils.installApk(instance, downloadFinishMessage.filePath);
                        break;
                    case MSG_PROGRESS_UPDATE:
                        Logger.logInfo("MSG_PROGRESS_UPDATE");
                        ProgressMessage progressMessage = (ProgressMessage) msg.obj;
                        // The label doubles as a flag: the first progress update sets the pause
                        // label and shows the progress layout, and later updates skip both.
                        if (!instance.actionButton.getText().toString().equals("暂停下载")) {
                            instance.actionButton.setText("暂停下载");
                            instance.progressLayout.setVisibility(View.VISIBLE);
                        }
                        if (instance.speedView.getVisibility() == View.GONE) {
                            instance.speedView.setVisibility(View.VISIBLE);
                        }
                        instance.sizeView.setText(progressMessage.size);
                        instance.speedView.setText(progressMessage.speed);
                        instance.progressBar.setProgress(progressMessage.progress);
                        break;
                }
                // Dropping queued progress messages after every handled message keeps a late one
                // from overwriting state; e.g. after MSG_DOWNLOAD_FINISH a pending update would
                // set state back to STATE_DOWNLOADING and restore the pause label.
                instance.handler.removeMessages(MSG_PROGRESS_UPDATE);
            }
        }
    }

    /**
     * Carries one progress callback's values from the listener to the handler.
     */
    private class ProgressMessage {
        public String size;
        public String speed;
        public int progress;
    }

    /**
     * Carries the finished download's size text and file path to the handler.
     */
    private class DownloadFinishMessage {
        public String size;
        public String filePath;
    }
}
