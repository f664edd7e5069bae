/*
 * Profile screen showing account, nickname, avatar and app version, with entries to the about
 * screen, nickname editing, avatar change and logout. A MyInfoModel presenter does the work.
 * onResume and refresh both ask it to fill the account, nickname and head views, avatar results
 * and permission grants are passed to it, and onDestroy detaches it. The clicked flag keeps the
 * about and nickname entries from launching twice until the next onResume. Avatar changes show a
 * spinner, which onActivityResult hides whatever the result.
 */
package com.tordera.loan.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.ui.contract.MyInfoView;
import com.tordera.loan.ui.contract.Refreshable;
import com.tordera.loan.ui.model.MyInfoModel;
import com.tordera.loan.ui2.BaseActivity;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.widget.RoundImageView;

public class MyInfoActivity extends BaseActivity implements Refreshable {
    private MyInfoView presenter;
    private RoundImageView headView;
    private TextView accountText;
    private TextView nickText;
    private TextView versionText;
    private View spinner;
    /**
     * Set by the first tap on the about or nickname entry and cleared in onResume.
     */
    private boolean clicked = false;
    private String TAG = "MyInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View top = findViewById(R.id.theme_top);
            top.setVisibility(View.GONE);
            RelativeLayout rl = findViewById(R.id.rl_title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(40.0F));
            rl.setLayoutParams(lp);
        }
        initTitle();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        clicked = false;
        // Redraws the user data each time the screen returns, for example on coming back from
        // EditNameActivity.
        if (presenter != null) {
            presenter.showUserInfo(accountText, nickText, headView);
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
       TextView theme_txt = findViewById(R.id.theme_txt);
        theme_txt.setText(getString(R.string.editNickName));
        LinearLayout theme_back = findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void setupViews() {
    }

    @Override
    public void refresh() {
        // Refreshable entry point; it does the same redraw as onResume.
        if (presenter != null) {
            presenter.showUserInfo(accountText, nickText, headView);
        }
    }

    /**
     * 控件初始化
     */
    private void initViews() {
        // Created first, so onResume and the click handlers find it already set.
        presenter = new MyInfoModel(this).asView();
        headView = findViewById(R.id.myInfo_head);
        accountText = findViewById(R.id.myInfo_account);
        nickText = findViewById(R.id.myInfo_nickName);
        spinner = findViewById(R.id.myInfo_spin_kit);
        versionText = findViewById(R.id.myInfo_version);
        versionText.setText(getVersionName());
    }

    /**
     * Reads versionName for this package. If the package manager cannot find it, the stack trace
     * is printed and the text falls back to 1.0.0.
     */
    private String getVersionName() {
        try {
            PackageManager pm = getPackageManager();
            //PackageInfo就是描述Android应用程序中的全局信息的类
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);  // 使用PackageManager及getPackageName()来得到PackageInfo对象
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "1.0.0";
        }
    }

    public void onAboutUsClick(View view){
        if (!clicked) {
            clicked = true;
            Intent intent = new Intent(MyInfoActivity.this, AboutUsActivity.class);
            startActivity(intent);
        }
    }

    /**
     *点击退出操作
     */
    public void onExitClick(View view){
        presenter.logout();
    }

    public void onNickClick(View view){
        // An empty nickname is not put in the intent, so EditNameActivity then starts with an
        // empty field.
        String nickName = nickText.getText().toString();
        if (!clicked) {
            clicked = true;
            // Sent only inside the guard, so a double tap records a single action.
            ActionSender.sendAction("5006");
            Intent intent = new Intent(MyInfoActivity.this, EditNameActivity.class);
            if (!TextUtils.isEmpty(nickName)) {
                intent.putExtra("nickName",nickName);
            }
            startActivity(intent);
        }
    }

    public void onHeadImgClick(View view){
        ActionSender.sendAction("5005");
        // Not guarded by clicked: each tap sends the action and hands the spinner to the
        // presenter.
        presenter.onHeadImgClick(spinner);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results reach the presenter, so a cancelled pick or capture is dropped;
        // the spinner is hidden in every case.
        if (resultCode == RESULT_OK) {
            presenter.onActivityResult(requestCode, resultCode, data);
        }
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }

    /**
     * 权限申请结果处理
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        // 申请被取消时结果为空
        if (grantResults.length == 0) {
            return;
        }
        // Only the first result is read. A flag that is already on is left alone, so a repeated
        // grant calls nothing.
        if (requestCode == ApiConstants.codeStoragePermission) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!presenter.isAlbumPending()) {
                    presenter.setAlbumPending(true);
                    presenter.goAlbum();
                }
            }
        } else if (requestCode == ApiConstants.codeCameraPermission) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!presenter.isCameraPending()) {
                    presenter.setCameraPending(true);
                    presenter.takePhoto();
                }
            }
        }
    }
    public void onCheckVersionClick(View view) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is set in onCreate, so it is detached here without a null check.
        presenter.detach();
    }

}
