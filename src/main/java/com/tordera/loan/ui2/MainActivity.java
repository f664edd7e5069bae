/*
 * Hosts the main screen: a five-tab bottom menu whose tabs each show a fragment, a draggable
 * floating entry that opens ApplyRecordActivity, a login check, an ad popup and a double-press
 * back exit. onCreate builds the views with only the home fragment, then asks LoginDialog to check
 * login; both login outcomes call reloadData, which fills all five tab fragments and starts the
 * presenter. Until then, selectTab ignores every tab except 0. The float is driven by the static
 * ApplyRecordActivity.registerList, which onItemsReceived replaces and onResume and selectTab
 * read. The float's position is shared between touch handling, placeRegisterView and the saved
 * "lastX"/"lastY" settings.
 */
package com.tordera.loan.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.loan.R;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.api.UpdateChecker;
import com.tordera.loan.camera.LoginDialog;
import com.tordera.loan.camera.PhotoCallback;
import com.tordera.loan.home.CreditFragment;
import com.tordera.loan.home.GiftFragment;
import com.tordera.loan.home.HomeFragment;
import com.tordera.loan.home.HomeLoanFragment;
import com.tordera.loan.home.UserFragment;
import com.tordera.loan.home.callback.ResultCallback;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.presenter.ProductPresenter;
import com.tordera.loan.ui.WebActivity;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.ScreenUtil;
import com.tordera.loan.util.SettingsStore;
import com.squareup.picasso.Picasso;
import com.taobao.sophix.SophixManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 *
 */

public class MainActivity extends BaseActivity implements View.OnTouchListener, ResultCallback  {

    // ====================================== variable =============================================

    private float touchDownX;

    /**
     * Together with touchDownX, this holds the anchor point in the float's own coordinates
     * (event.getX/getY). The release check compares against it to tell a click from a drag.
     */
    private float touchDownY;

    /**
     * Time of the last ACTION_DOWN on the float. MOVE events less than 100 ms after it only move
     * the anchor and do not drag the view.
     */
    private long touchDownTime;

    /**
     * Badge on the float, shown while any registered item has a download state other than 3 or 0.
     */
    private ImageView registerDot;

    /**
     * The draggable float. It is hidden on tabs 3 and 4 and whenever registerList is empty.
     */
    private RelativeLayout registerLayout;


    /**
     * 注册入口悬浮按钮的位置，当前屏幕左上角是原点，单位：像素
     */
    private int registerX = 0, registerY = 0;

    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * toast.
     */
    private long lastBackPressTime = 0;

    /**
     * A fragment's list index is its tab index. The list holds just HomeFragment until
     * initFragmentList adds all five.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Static so that showLoginPanel can reach the panel without an activity reference; it
     * holds the most recently created panel.
     */
    private static LoginDialog loginPanel;

    /**
     * The icon of the currently highlighted tab, whose image selectTab resets before moving the
     * highlight.
     */
    private ImageView menuIcon;

    private TextView menuText;

    /**
     * The unselected drawable of the current tab, restored when leaving it. onResume also compares
     * it to tell whether tab 3 or 4 is current.
     */
    private int menuIconRes;

    private ProductPresenter productController;

    /**
     * Starts at 0, matching the showFragment(0) in onCreate, so selectTab(0) returns at once until
     * another tab has been chosen.
     */
    private int currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ScreenUtil.init must run before initViews, which reads the screen's short and long sides
        // to clamp the float.
        super.onCreate(savedInstanceState);
        Logger.logInfoTag("test1" , "main onCreate");
        ScreenUtil.init(this);
        setContentView(R.layout.activity_main);
        initViews();

        RelativeLayout rLayout = findViewById(R.id.login_parent);
        loginPanel = new LoginDialog(this,rLayout);
        // onLoginSuccess casts index 0 to HomeFragment, which holds because both initViews and
        // initFragmentList put a HomeFragment first.
        loginPanel.checkLogin(new PhotoCallback() {
            @Override
            public void onLoginSuccess() {
                ((HomeFragment)fragments.get(0)).refreshPage();
                selectTab(0);
                reloadData();
            }

            @Override
            public void onLoginNotNeeded() {
                reloadData();
            }
        });

        productController = new ProductPresenter(this);

        showFragment(0);

        // Launch extras take precedence in order. A "product_info" product opens its detail with
        // action code "8001". Otherwise, a non-empty "web_url" opens WebActivity with that URL.
        LoanProduct product = getIntent().getParcelableExtra("product_info");
        String  webUrl = getIntent().getStringExtra("web_url");

        if (product!=null){
            Logger.logInfoTag("test1" , "goToDetailPage");
            productController.openDetail("8001", this , product);
        }else if (!TextUtils.isEmpty(webUrl)){
            Intent intent1 = new Intent(this,WebActivity.class);
            intent1.putExtra("webTitle", "show_page");
            intent1.putExtra("webUrl", webUrl);
            intent1.putExtra("webId", "");
            startActivity(intent1);
        }
    }

    @Override
    protected void initViews() {
        registerDot = findViewById(R.id.im_dot);
        registerLayout = findViewById(R.id.rl_register);
        registerLayout.setOnTouchListener(this);
        String savedX = SettingsStore.getString(this, "lastX");
        if (!TextUtils.isEmpty(savedX)) {
            registerX = Integer.valueOf(savedX);
        }
        String savedY = SettingsStore.getString(this, "lastY");
        if (!TextUtils.isEmpty(savedY)) {
            registerY = Integer.valueOf(savedY);
        }
        // A saved position is applied only when both coordinates are non-zero. It is then clamped
        // so the float stays within the short side (width) and long side (height). For example,
        // saved "-20" and "500" become x 0, y 500.
        if (registerX != 0 && registerY != 0) {
            if (registerX < 0) {
                registerX = 0;
            }
            if (registerY < 0) {
                registerY = 0;
            }
            if (registerX > ScreenUtil.getShortSide() - registerLayout.getWidth()){
                registerX = ScreenUtil.getShortSide() - registerLayout.getWidth();
            }
            if (registerY > ScreenUtil.getLongSide() - registerLayout.getHeight()){
                registerY = ScreenUtil.getLongSide() - registerLayout.getHeight();
            }
            Logger.logInfo("mLastX = " + registerX + ",mLastY = " + registerY);
            placeRegisterView(registerLayout, registerX, registerY);
        }
        // Only the home fragment exists here, so menu2 to menu5 do nothing until reloadData
        // rebuilds the list.
        fragments.clear();
        fragments.add(new HomeFragment());
        menuIcon = findViewById(R.id.im_menu1);
        menuIconRes = R.mipmap.home_home;
        menuText = findViewById(R.id.tv_menu1);
        LinearLayout menu1 = findViewById(R.id.ll_menu1);
        menu1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });

        LinearLayout menu2 = findViewById(R.id.ll_menu2);
        menu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        LinearLayout menu3 = findViewById(R.id.ll_menu3);
        menu3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
            }
        });

        LinearLayout menu4 = findViewById(R.id.ll_menu4);
        menu4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3);
            }
        });

        LinearLayout menu5 = findViewById(R.id.ll_menu5);
        menu5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(4);
            }
        });
    }

    /**
     * Moves the highlight to the chosen tab and shows its fragment. It returns without change for
     * the current tab or for an index past the end of fragments.
     */
    public void selectTab(int index) {

        if(currentTab == index){
            return;
        }
        if (index >= fragments.size()) {
            return;
        }
        currentTab = index;
        Animation menuAnim = AnimationUtils.loadAnimation(this, R.anim.small);
        // Puts the previous tab's unselected icon and default text color back before the highlight
        // moves.
        menuIcon.setImageDrawable(getResources().getDrawable(menuIconRes));
        menuText.setTextColor(getResources().getColor(R.color.blackWord));
        // The float is re-shown for any non-empty list, and cases 3 and 4 hide it again.
        if (ApplyRecordActivity.registerList.size() > 0) {
            registerLayout.setVisibility(View.VISIBLE);
        }
        switch (index) {
            case 0:
                menuIcon = findViewById(R.id.im_menu1);
                menuIcon.setImageDrawable(getResources().getDrawable(R.mipmap.home_home_select));
                menuIconRes = R.mipmap.home_home;
                menuText = findViewById(R.id.tv_menu1);
                break;
            case 1:
                menuIcon = findViewById(R.id.im_menu2);
                menuIcon.setImageDrawable(getResources().getDrawable(R.mipmap.home_all_select));
                menuIconRes = R.mipmap.home_all;
                menuText = findViewById(R.id.tv_menu2);
                break;
            case 2:
                menuIcon = findViewById(R.id.im_menu3);
                menuIcon.setImageDrawable(getResources().getDrawable(R.mipmap.home_gift_select));
                menuIconRes = R.mipmap.home_gift;
                menuText = findViewById(R.id.tv_menu3);
                break;
            case 3:
                menuIcon = findViewById(R.id.im_menu4);
                menuIcon.setImageDrawable(getResources().getDrawable(R.mipmap.home_user_select));
                menuIconRes = R.mipmap.home_user;
                menuText = findViewById(R.id.tv_menu4);
                registerLayout.setVisibility(View.GONE);
                break;
            case 4:
                menuIcon = findViewById(R.id.im_menu5);
                menuIcon.setImageDrawable(getResources().getDrawable(R.mipmap.home_credit_select));
                menuIconRes = R.mipmap.home_credit;
                menuText = findViewById(R.id.tv_menu5);
                registerLayout.setVisibility(View.GONE);
                break;
            default:
                return;
        }
        // The shrink animation and primary color mark the newly chosen tab.
        menuIcon.startAnimation(menuAnim);
        menuText.setTextColor(getResources().getColor(R.color.colorPrimary));
        showFragment(index);
    }

    @Override
    public void onItemsReceived(List<LoanProduct> products) {
        ApplyRecordActivity.registerList = products;
        ApplyRecordActivity.refreshRegisterStatus(this);
        updateRegisterFloat(ApplyRecordActivity.registerList);
    }

    @Override
    public void onSingleItem(final LoanProduct product) {

        //adLayout
        final RelativeLayout adLayout = findViewById(R.id.rl_ad);
        // The empty listener makes the overlay clickable, so taps on it are consumed rather than
        // reaching the views beneath.
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //adImageView
        final ImageView adImageView = findViewById(R.id.im_ad);
        // Sizes the ad image from 600 by 800 through ScreenUtil.scaleToScreen and centers it in
        // the overlay.
        RelativeLayout.LayoutParams numberParams = new RelativeLayout.LayoutParams(ScreenUtil.scaleToScreen(600) , ScreenUtil.scaleToScreen(800));
        numberParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adImageView.setLayoutParams(numberParams);

        // The ad layout only becomes visible after the image loads, and stays hidden on error.
        if (!TextUtils.isEmpty(product.getImageUrl())) {
            Picasso.with(this).load(product.getImageUrl()).into(adImageView, new com.squareup.picasso.Callback() {

                @Override
                public void onSuccess() {
                    adLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.im_close).setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {

                }
            });
        }

        // Tapping the image closes the popup and opens the product detail with action code "2001".
        // Closing it sends "2002" instead.
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adLayout.setVisibility(View.GONE);
                productController.openDetail("2001", MainActivity.this, product);
            }
        });

        //adClose
        ImageView adClose = findViewById(R.id.im_close);
        adClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adLayout.setVisibility(View.GONE);
                ActionSender.sendAction("2002");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo("onActivityResult requestCode = " + requestCode + ",resultCode =" + resultCode);
        if (resultCode == 101) {
            Logger.logInfo("onActivityResult Pre1Activity");
            selectTab(1);
        }
    }

    /**
     * Replaces every tab fragment with a new instance and shows the home tab, then starts the
     * presenter and checks for an update.
     */
    public void reloadData() {
        // initFragmentList shows tab 0 itself, so the home page is on screen before the presenter
        // starts.
        initFragmentList();
        productController.start();
        UpdateChecker.checkAppUpdate(this , true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo("main resume id = " + menuIconRes);
        Logger.logInfo("main resume R.mipmap.home_user = " + R.mipmap.home_user) ;
        if (menuIconRes != R.mipmap.home_user && menuIconRes != R.mipmap.home_credit) {
            updateRegisterFloat(ApplyRecordActivity.registerList);
        }
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.white));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Removes every existing tab fragment in a single transaction, then creates five new instances
     * in tab order. commitAllowingStateLoss lets this run even after the activity's state has been
     * saved.
     */
    private void initFragmentList() {
        Logger.logWarn("----initFragmentList----");
        FragmentTransaction removal = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            removal.remove(fragment);
        }
        removal.commitAllowingStateLoss();
        fragments.clear();
        fragments.add(new HomeFragment());
        fragments.add(new HomeLoanFragment());
        fragments.add(new GiftFragment());
        fragments.add(new UserFragment());
        fragments.add(new CreditFragment());
        showFragment(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.rl_register:
                boolean clicked = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // bringToFront keeps the dragged float drawn above its siblings.
                        v.bringToFront();
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // shortly after touch-down only re-anchor the touch point, later drag the view
                        long eventTime = System.currentTimeMillis();
                        if (eventTime - touchDownTime < 100) {
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                            break;
                        }
                        // Between 100 and 300 ms the anchor keeps following the finger while the
                        // view already moves. A quick drag therefore still ends near the anchor.
                        if (eventTime - touchDownTime < 300) {
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                        }
                        // Adding the view's left/top to the event coordinates gives the finger
                        // position in the parent. That point is clamped as the float's center so
                        // the float stays fully on screen, then converted back to the top-left
                        // corner. For example, width 100, short side 1080 and finger x 1070 give a
                        // center of 1030 and a left margin of 980.
                        int mX1 = v.getLeft();
                        int mY1 = v.getTop();
                        float mX2 = event.getX();
                        float mY2 = event.getY();
                        int x = (int)(mX1 + mX2);
                        int y = (int)(mY1 + mY2);
                        int width = v.getWidth();
                        int height = v.getHeight();

                        int shortSide = ScreenUtil.getShortSide();
                        if (x > shortSide - width / 2) x = shortSide - width / 2;
                        if (x < width / 2) x = width / 2;

                        int longSide = ScreenUtil.getLongSide();
                        if (y > longSide - height / 2) y = longSide - height / 2;
                        if (y < height / 2) y = height / 2;

                        placeRegisterView(v, x - width / 2, y - height / 2);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // A release within 5 px of the anchor on both axes is a click;
                        // ACTION_CANCEL only saves the position.
                        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(touchDownX - event.getX()) < 5 && Math.abs(touchDownY - event.getY()) < 5) {
                            clicked = true;
                            Logger.logInfo("clicked");
                        }
                        if (clicked) {
                            ActionSender.sendAction("7001");
                            Intent intent=new Intent(MainActivity.this,ApplyRecordActivity.class);
                            startActivity(intent);
                        }
                        // Saves the position last set by placeRegisterView on every release or
                        // cancel, for initViews to restore.
                        SettingsStore.putString(this, "lastX", String.valueOf(registerX));
                        SettingsStore.putString(this, "lastY", String.valueOf(registerY));
                        break;
                    default:
                        break;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Records the new top-left in registerX/registerY, so a later save stores it, and applies it
     * as margins.
     */
    private void placeRegisterView(View v, int x, int y) {
        registerX = x;
        registerY = y;
        // The float has a fixed 58 x 68 dp size, positioned by margins from the parent's top-left.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(58), DensityUtil.dpToPx(68));
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.setMargins(x, y, 0, 0);
        v.setLayoutParams(params);
    }

    /**
     * Shows the float with an "applied (n)" label when the list has items, and otherwise hides it.
     */
    private void updateRegisterFloat(List<LoanProduct> registerList) {
        Logger.logWarn("...updateRegisterFloat = " + registerList.size());
        if (registerList.size() > 0) {
            registerLayout.setVisibility(View.VISIBLE);
            TextView num = findViewById(R.id.tv_register_num);
            num.setText("已申请(" + registerList.size() + ")");
            int downLoadCount = 0;
            for (int i = 0; i < registerList.size(); i++) {
                // Items in download state 3 or 0 are counted. The dot shows when any item is in
                // another state; for example, states 3, 0, 1, 3 give 3 < 4, so the dot is visible.
                if (registerList.get(i).getDownloadState() == 3 || registerList.get(i).getDownloadState() == 0) {
                    downLoadCount++;
                }
            }
            Logger.logWarn("...updateRegisterFloat downLoadCount = " + downLoadCount);
            if (downLoadCount < registerList.size()) {
                Logger.logWarn("...updateRegisterFloat VISIBLE ");
                registerDot.setVisibility(View.VISIBLE);
            } else {
                Logger.logWarn("...updateRegisterFloat GONE ");
                registerDot.setVisibility(View.GONE);
            }
        } else {
            registerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), "再次点击退出", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                SophixManager.getInstance().killProcessSafely();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides every tab fragment, then shows the chosen one in one transaction. id must be below
     * fragments.size(), or get throws IndexOutOfBoundsException.
     */
    private void showFragment(int id) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            fragmentTransaction.hide(fragment);
        }
        final Fragment fragment = fragments.get(id);
        // On first show the fragment is added under tag "mainTab" plus the id. Later shows call
        // its onResume directly so it can refresh.
        if (!fragment.isAdded()) {
            Logger.logInfo( "add fragment = " + id);
            fragmentTransaction.add(R.id.fl_content, fragment, "mainTab" + id);
        } else {
            fragments.get(id).onResume();
        }
        fragmentTransaction.show(fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Does nothing before any MainActivity has created a panel. Otherwise it drives the most
     * recently created one.
     */
    public static void showLoginPanel(boolean showBackgroundImage){
        if (loginPanel != null){
            loginPanel.showLoginView(showBackgroundImage);
        }
    }
}
