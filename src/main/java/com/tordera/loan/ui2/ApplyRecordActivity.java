/*
 * Lists the products the user has applied for and tracks, for each one, whether its APK is
 * downloaded or its package is installed. The products sit in a static list that other code can
 * query by product id. onCreate may put the current item at the front of that list, builds the
 * list adapter over it, marks entries whose APK file exists and asks for storage permission. Each
 * onResume rechecks the installed packages, hands the incoming download id to the adapter once and
 * redraws the list. The back arrow and the Back key first leave the adapter's edit mode, and only
 * close the screen when it is off.
 */
package com.tordera.loan.ui2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.loan.R;
import com.tordera.loan.download2.DownloadListAdapter;
import com.tordera.loan.home.callback.ProductListCallback;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.presenter.BasePresenter;
import com.tordera.loan.presenter.RegisterPresenter;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ApplyRecordActivity extends BaseActivity implements ProductListCallback {
    private DownloadListAdapter adapter;
    private RegisterPresenter presenter;
    /**
     * Product id from the download_id extra. onResume passes it to the adapter and then blanks it,
     * so the id is handed over on the first resume only.
     */
    private String downloadId;
    /**
     * Set by initViews. Its text tells handleBackPressed whether the adapter is in edit mode.
     */
    private TextView editButton;
    /**
     * A static list shared by all instances and by the static helpers below. The download
     * state marks each entry: 2 when the APK file exists, 3 when the package is installed, and
     * back to 1 once an installed package is gone.
     */
    public static List<LoanProduct> registerList = new ArrayList<>();

    /**
     * Checks every entry against the installed package names. The inner loop breaks on a match, so
     * j equal to the list size means the package was not found. An entry at 3 whose app was
     * removed then drops back to 1, while an entry at 2 stays at 2. With no packages installed at
     * all, every entry at 3 resets.
     */
    public static void refreshRegisterStatus(Context context) {
        List<String> packageNames = AppUtils.getInstalledPackageNames(context);
        Logger.logInfo("mRegisterList.size() = " + registerList.size());
        for (int i = 0; i < registerList.size(); i++) {
            Logger.logWarn(" mRegisterList getPackageName = " + registerList.get(i).getPackageName());
            int j = 0;
            for (j = 0; j < packageNames.size(); j++) {
                // The package name is matched against installed ones, and an empty one never
                // matches. On a match the product's download files are deleted.
                if (!TextUtils.isEmpty(registerList.get(i).getPackageName()) && registerList.get(i).getPackageName().equals(packageNames.get(j))) {
                    registerList.get(i).setDownloadState(3);
                    DownloadListAdapter.deleteDownloadFiles(context, registerList.get(i).getProductId());
                    break;
                }
            }
            if ((j == packageNames.size()) && registerList.get(i).getDownloadState() == 3) {
                registerList.get(i).setDownloadState(1);
            }
        }
    }

    /**
     * Linear search by product id that returns true on the first match. The id must not be null,
     * since equals is called on it.
     */
    public static boolean isInRegisterList(String id) {
        Logger.logInfo("isInRegisterList id = " + id);
        boolean isIn = false;
        for (int i = 0; i < registerList.size(); i++) {
            Logger.logInfo("mRegisterList id = " + registerList.get(i).getProductId());
            if (id.equals(registerList.get(i).getProductId())) {
                isIn = true;
                break;
            }
        }
        return isIn;
    }

    /**
     * Linear search like isInRegisterList, and the id must not be null here either.
     */
    public static String getRegisterUrl(String id) {
        Logger.logInfo("getRegisterUrl id = " + id);
        String url = null;
        for (int i = 0; i < registerList.size(); i++) {
            if (id.equals(registerList.get(i).getProductId())) {
                // Returns the page URL of the first entry with this product id, or null if
                // there is none.
                url = registerList.get(i).getUrl();
                break;
            }
        }
        return url;
    }

    /**
     * Shows a toast and requests write access to external storage when it is not yet granted;
     * otherwise it only logs.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请开通存储权限，否则无法正常下载App！", Toast.LENGTH_SHORT).show();
            ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The result comes back under the request code ApiConstants.codeStoragePermission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ApiConstants.codeStoragePermission);
        } else {
            Logger.logWarn("checkPermission: 已经授权！");
        }
    }

    /**
     * Marks every entry whose APK file is present as 2, and entries without a file keep their
     * state. This runs in onCreate before the first onResume, so refreshRegisterStatus can then
     * lift an installed entry from 2 to 3.
     */
    private void updateDownloadStatus(Context context) {
        for (int i = 0; i < registerList.size(); i++) {
            String completedPath = DownloadListAdapter.getApkFilePath(context, registerList.get(i).getProductId());
            if (AppUtils.fileExists(completedPath)) {
                registerList.get(i).setDownloadState(2);
            }
        }
    }

    // Returns true when the back action only leaves edit mode.
    private boolean handleBackPressed() {
        String text = editButton.getText().toString();
        // The button reads 编辑 outside edit mode, so Back closes the screen. Any other text means
        // edit mode is on, and Back only leaves it.
        if ("编辑".equals(text)) {
            finish();
            return false;
        } else {
            adapter.exitEditMode();
            return true;
        }
    }

    @Override
    protected void initViews() {
        // The empty-list message is only made visible here, from the list size at creation.
        if (registerList.size() == 0) {
            findViewById(R.id.tv_no_record).setVisibility(View.VISIBLE);
        }
        editButton = findViewById(R.id.tv_edit);
        ((TextView) findViewById(R.id.tv_title)).setText("申请记录");
        ListView listView1 = findViewById(R.id.listView);
        // The adapter wraps the static list itself, so entries added or changed elsewhere show
        // after notifyDataSetChanged. presenter must already exist here, which is why onCreate
        // builds it first.
        adapter = new DownloadListAdapter(this, registerList, presenter);
        adapter.setEditButton(editButton);
        listView1.setAdapter(adapter);
        listView1.setDivider(null);
        listView1.setFocusable(false);
        ImageView im_back = findViewById(R.id.im_back);
        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value is ignored here; it only matters for the Back key.
                handleBackPressed();
            }
        });
    }

    @Override
    public void onProductsLoaded(List<LoanProduct> loanProducts) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre2);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = findViewById(R.id.v_status_bk);
            v.setVisibility(View.GONE);
        }

        downloadId = getIntent().getStringExtra("download_id");
        Logger.logInfo("onCreate mDownloadID = " + downloadId);
        // The current item joins the front only when the extra names it and it is not already
        // listed, so reopening with the same id adds no duplicate.
        if (!TextUtils.isEmpty(downloadId)) {
            if (downloadId.equals(BasePresenter.currentItem.getProductId())) {
                if (!isInRegisterList(downloadId)) {
                    registerList.add(0, BasePresenter.currentItem);
                }
            }
        }

        // Built before initViews, which passes it to the adapter.
        presenter = new RegisterPresenter(this);
        initViews();
        updateDownloadStatus(this);
        requestStoragePermission();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle your BACK key press here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // True consumes Back when it only left edit mode; false leaves the key unconsumed
            // after finish, and any other key also returns false.
            return handleBackPressed();
        }
        return false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo("Pre2Activity resume()");
        presenter.resetBusy();
        // Rechecked on every resume, so apps installed or removed while the user was away show
        // their new state.
        refreshRegisterStatus(this);
        // Passes the id once and then blanks it, so later resumes pass an empty id instead.
        adapter.setAutoDownloadId(downloadId);
        downloadId = "";
        adapter.notifyDataSetChanged();


    }
}
