/*
 * Shows a web page in a WebView and lets that page call back into the app through a JavaScript
 * object registered as "AndroidWebView". The URL comes from the intent, or is built from a shared
 * base URL and an article id when none is given. A page's photo request records a mode, then shows
 * the CameraHelper popup after a short delay. Album, camera and crop results come back through
 * onActivityResult: album picks are copied to photoHelper.imagePath, that file is sent to
 * cropping, and the cropped image goes back to the page's getAppImg function as a base64 data URL
 * along with the saved mode.
 */
package com.tordera.loan.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.loan.AppConfig;
import com.tordera.loan.R;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net.ParseCallback;
import com.tordera.loan.net.ResponseParser;
import com.tordera.loan.camera.CameraHelper;
import com.tordera.loan.camera.LoginDialog;
import com.tordera.loan.camera.PhotoCallback;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.ui2.BaseActivity;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.ServerUrls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能：封装WebView以便加载网页
 */
public class WebActivity extends BaseActivity {
    /**
     * Created only when the intent title is "check_update"; stays null otherwise.
     */
    private LoginDialog loginChecker = null;

    private WebView webView;
    /**
     * Filled by readIntentExtras; webTitle also selects layout variants in onCreate and may be
     * cleared before the title bar is set.
     */
    private String webUrl, webTitle, webId;
    private View loadingView;
    private CameraHelper photoHelper;

    /**
     * Continues the photo flow that was waiting on a permission: the storage request opens the
     * album and the camera request opens the camera.
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        // 申请被取消时结果为空
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == ApiConstants.codeStoragePermission) {
            // Only the first grant result is checked, so a multi-permission request continues
            // whenever its first permission was granted.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photoHelper.goAlbum();
            }
        } else if (requestCode == ApiConstants.codeCameraPermission) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photoHelper.takePhoto();
            }
        }
    }

    /**
     * Methods marked with JavascriptInterface are called from page script on a WebView background
     * thread, not the UI thread.
     */
    private class WebJsBridge {
        @JavascriptInterface
        public void showChannel() {
            Toast.makeText(WebActivity.this, AppConfig.channel, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void closeWindow() {
            finish();
        }

        @JavascriptInterface
        public void startCamera(int type) {
            Logger.logInfo("startCamera = " + type);
            // Debounces repeated calls: while a popup is pending, further calls are ignored. For
            // example, two startCamera(2) calls 100 ms apart keep mode 2 and produce one popup,
            // 200 ms after the first call.
            if (!cameraPending) {
                cameraMode = type;
                cameraPending = true;
                // Posting to the handler moves the popup onto the main thread, since the handler
                // was created with the activity.
                handler.postDelayed(resetCameraTask, 200L);
            }
        }

        @JavascriptInterface
        public void changePage() {
            // Request asks the server for "Home/showSwitch" with this app's channel and name;
            // failures are ignored, so the page stays open.
            Map<String, String> params = new HashMap<>();
            params.put("at", "Home/showSwitch");
            params.put("chan", AppConfig.channel);
            params.put("appName", AppUtils.getAppName(WebActivity.this));
            HttpThread.execute(params, new ParseCallback() {
                @Override
                public void onFailure(int code, String message) {
                }

                @Override
                public void onSuccess(String data) {
                    // When the parser returns false for the response, this screen is replaced by
                    // MainActivity.
                    if (!ResponseParser.parseUseful(data)) {
                        Intent intent = new Intent(WebActivity.this, MainActivity.class);
                        startActivity(intent);
                        WebActivity.this.finish();
                    }
                }
            });
        }
    }

    /**
     * Copies a picked album image to the crop source path, then starts cropping. It returns
     * silently if the source is missing, not a regular file or unreadable. On any I/O error it
     * only prints the stack trace, so no crop starts.
     */
    private void copyFile(File src, File des, Boolean override) {
        //检查源文件是否存在
        if (!src.exists()) {
            return;
        }

        if (!src.isFile()) {
            return;
        }

        if (!src.canRead()) {
            return;
        }

        // Creates the destination folder so the output stream can open the file.
        if (!des.getParentFile().exists()) {
            des.getParentFile().mkdirs();
        }

        if (des.exists() && override) {
            des.delete();
        }

        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(des)) {

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
            }

            fis.close();
            fos.close();

            // Cropping starts only after the whole file has been written.
            dispatchImageUri();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    private void initTitleBar() {
        TextView titleView = findViewById(R.id.theme_txt);
        titleView.setText(webTitle);
        LinearLayout backView = findViewById(R.id.theme_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * If no URL extra is given, the URL is built from the base URL and the id. For example, id "7"
     * gives the base followed by "api/articleDetail?id=7".
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        webTitle = intent.getStringExtra("webTitle");
        webUrl = intent.getStringExtra("webUrl");
        webId = intent.getStringExtra("webId");
        if (TextUtils.isEmpty(webUrl)) {
            // ServerUrls.ddmBaseUrl is shared static state; it is filled from the string resource
            // on first empty use, so later readers see that value too.
            if (TextUtils.isEmpty(ServerUrls.ddmBaseUrl)) {
                ServerUrls.ddmBaseUrl = getResources().getString(R.string.req_m_url);
            }
            webUrl = ServerUrls.ddmBaseUrl + "api/articleDetail?id=" + webId;
        }

        Logger.logInfo("webTitle = " + webTitle);
        Logger.logInfo("webUrl = " + webUrl);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        // The spinner stays visible until onPageFinished hides it.
        loadingView = findViewById(R.id.web_spin_kit);
        loadingView.setVisibility(View.VISIBLE);
        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(webUrl);
        // Page script reaches the bridge under this global name, e.g.
        // AndroidWebView.startCamera(1).
        webView.addJavascriptInterface(new WebJsBridge(), "AndroidWebView");
        webView.setWebChromeClient(new WebChromeClient());
        settings.setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning the default lets the WebView load every link itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    protected void initData() {

    }

    /**
     * Mode sent by the page's startCamera; it is echoed back as the second argument to getAppImg
     * so the page can tell which request the image answers.
     */
    private int cameraMode;

    /**
     * Reached only with RESULT_OK. Album results resolve the picked Uri to a file path through the
     * MediaStore DATA column and copy it. Camera results crop the file already at
     * photoHelper.imagePath. Crop results build a call such as
     * javascript:getAppImg('data:image/png;base64,…',1) and run it in the page.
     */
    public void onImageResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ApiConstants.codeAlbum && data != null) {
            Uri uri = data.getData();
            String[] proj = {MediaStore.Images.Media.DATA};
            assert uri != null;
            Cursor cursor = this.getContentResolver().query(uri, proj, null, null, null);
            assert cursor != null;
            //将光标移至开头 ，这个很重要，不小心很容易引起越界
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(proj[0]);

            String imagePath = cursor.getString(columnIndex);
            // 云端等没有文件路径的图片不复制
            if (imagePath != null) {
                File inputFile = new File(imagePath);
                File saveFile = new File(photoHelper.imagePath);

                copyFile(inputFile, saveFile, true);
            }
            cursor.close();
        } else if (requestCode == ApiConstants.codeCamera) {
            dispatchImageUri();

        } else if (requestCode == ApiConstants.codeCrop) {
            // Single quotes make the data URL a string literal inside the generated script.
            String base64 = "'data:image/png;base64," + photoHelper.getPicBase64(data) + "'";
            String funStr = "javascript:getAppImg(" + base64 + "," + cameraMode + ")";
            webView.loadUrl(funStr);
            if (photoHelper != null) {
                photoHelper.dismissPopup();
            }
        }
    }

    private Handler handler = new Handler();
    /**
     * True between a startCamera call and the run of resetCameraTask; it blocks duplicate
     * requests.
     */
    private boolean cameraPending = false;
    /**
     * Clears the pending flag and shows the photo source popup.
     */
    Runnable resetCameraTask = new Runnable() {
        public void run() {
            cameraPending = false;
            if (photoHelper != null) {
                photoHelper.showPopup(1, "");
            }
        }
    };

    /**
     * Picks the Uri form by API level. N and above get a content Uri from FileProvider, whose
     * authority must match the provider declared in the manifest. M up to N get a file Uri. Both
     * go to cropForAndroidN; below M a file Uri goes to startPhotoCrop.
     */
    private void dispatchImageUri() {
        Logger.logInfoTag("-------------0", photoHelper.imagePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File file = new File(photoHelper.imagePath);
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //通过FileProvider创建一个content类型的Uri
                imageUri = FileProvider.getUriForFile(WebActivity.this, "com.tordera.loan.fileProvider", file);
            } else {
                imageUri = Uri.fromFile(file);
            }

            photoHelper.cropForAndroidN(imageUri);
        } else {
            File file = new File(photoHelper.imagePath);
            Uri imageUri = Uri.fromFile(file);
            photoHelper.startPhotoCrop(imageUri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped, so cameraMode keeps its last value.
        if (resultCode == Activity.RESULT_OK) {
            onImageResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("WebActivity onCreate()");
        Logger.logInfoTag("test1", "WebActivity onCreate");
        setContentView(R.layout.activity_web);
        // Below KitKat the top spacer is hidden and the title bar gets a fixed 40 dp height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.theme_top).setVisibility(View.GONE);
            RelativeLayout titleLayout = findViewById(R.id.rl_title);
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(40.0F));
            titleLayout.setLayoutParams(layoutParams);
        }

        readIntentExtras();

        // The title extra also selects a mode: "check_update" shows the status background, hides
        // the themed bar and runs the login check; "show_page" blanks the title shown by
        // initTitleBar.
        if ("check_update".equals(webTitle)) {
            View v_status_bk = findViewById(R.id.v_status_bk);
            v_status_bk.setVisibility(View.VISIBLE);
            View vTheme = findViewById(R.id.web_theme);
            vTheme.setVisibility(View.GONE);

            RelativeLayout topLayout = findViewById(R.id.login_parent);
            loginChecker = new LoginDialog(this, topLayout);
            loginChecker.checkLogin(new PhotoCallback() {
                @Override
                public void onLoginNotNeeded() {
                    Logger.logInfo("notNeedLogin..");
                }

                @Override
                public void onLoginSuccess() {
                    Logger.logInfo("loginSuccess..");
                }

            });
        } else if ("show_page".equals(webTitle)) {
            webTitle = "";
        }

        initTitleBar();
        initWebView();


        // Created after the WebView starts loading; the delayed popup task checks it for null.
        photoHelper = new CameraHelper(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and closes the screen only when no earlier
        // page exists.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//点击返回按键
            if (webView.canGoBack()) {
                webView.goBack();//goBack()表示返回webView的上一页面
                return true;
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results so a pending album or camera action can continue.
        handlePermissionResult(requestCode, grantResults);
    }
}
