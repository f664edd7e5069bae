/*
 * Runs a phone-number-and-code login panel inside a host activity, inflating it into the given
 * container the first time it is shown. checkLogin is the entry point: it restores a stored
 * session and asks the server to confirm it, or tries a phone-based login when no session is
 * stored, and shows the panel whenever either attempt is rejected. Both login routes end in
 * handleLogin, which stores the session and account and notifies the PhotoCallback. checkLogin is
 * the only place that sets that callback, so it must run before any login can complete. While the
 * panel is visible, a global layout listener on the decor view watches the visible frame to detect
 * the soft keyboard and moves the form; hideLoginView removes that listener. The code-request
 * button starts a one-second Timer countdown that blocks repeat requests until it runs out.
 */
package com.tordera.loan.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.loan.AppConfig;
import com.tordera.loan.MainApplication;
import com.tordera.loan.R;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net.ParseCallback;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net2.HttpRequestTask;
import com.tordera.loan.net2.ResponseCallback;
import com.tordera.loan.net2.ResponseParser;
import com.tordera.loan.ui.bean.ApiResult;
import com.tordera.loan.ui.bean.UserInfo;
import com.tordera.loan.ui2.ApplyRecordActivity;
import com.tordera.loan.ui2.BrowseHistoryActivity;
import com.tordera.loan.ui2.ProductDetailActivity;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LoginDialog {

    private Activity activity;
    private ViewGroup container;

    private TextView authButton;
    private TextView loginButton;
    private EditText accountInput;
    private EditText authCodeInput;
    private PhotoCallback listener;
    private ImageView backgroundImage;
    private View spinKit;
    private RelativeLayout loginRoot;
    private RelativeLayout loginLayout;
    /**
     * Seconds shown on the code button; each tick decrements it, and it returns to 60 when the
     * countdown reaches zero.
     */
    private int countdownSeconds = 60;
    /**
     * startCountdown only creates and schedules a timer while this is null; the zero tick sets it
     * back to null.
     */
    private Timer countdownTimer = null;
    private TimerTask countdownTask = null;
    /**
     * While true, taps on the code-request button are ignored.
     */
    private boolean countingDown = false;
    /**
     * Set to true after a successful login or a confirmed stored session; no shown code sets it
     * back to false.
     */
    public boolean loggedIn = false;
    /**
     * Stops overlapping login requests; set before sending and cleared when a reply arrives.
     */
    private boolean requesting = false;
    /**
     * Created once and reused, so the add in showLoginView and the remove in hideLoginView act on
     * the same instance.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * The listener only relayouts when the visible height differs from this; the starting 0 makes
     * the first layout pass count as a change.
     */
    private int lastUsableHeight = 0;

    public LoginDialog(Activity activity, ViewGroup container) {
        init(activity, container);
    }

    private void init(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;

    }

    /**
     * 登录方法
     */
    private void login(final View view,String account,String authCode){
        // A second tap while a login reply is still pending is ignored without feedback.
        if(requesting){
            return;
        }
        view.setVisibility(View.VISIBLE);
        requesting = true;

        String chan = AppConfig.channel;
        String timeStr = DateUtil.getTodayMmdd();

        // The signature covers channel, code, platform, phone, app key and date in this order; the
        // same values also go into the request, apart from the key.
        String sign = DateUtil.sign(chan, authCode, "android", account, ApiConstants.appKey, timeStr);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("TYPE", "Login/login?");
        paramsMap.put("chan", chan);
        paramsMap.put("smId", AppConfig.smId + "");
        paramsMap.put("code", authCode);
        paramsMap.put("from", "android");
        paramsMap.put("phone", account);
        paramsMap.put("timeStr", timeStr);
        paramsMap.put("appName", AppUtils.getAppName(MainApplication.getAppContext()));
        paramsMap.put("sign", sign);
        HttpRequestTask.send(activity, paramsMap, new ResponseCallback() {
            @Override
            public void onSuccess(String responseBody) {
                view.setVisibility(View.GONE);
                // Cleared before handleLogin so that a rejected login can be retried straight
                // away.
                requesting = false;
                handleLogin(responseBody);
            }

            @Override
            public void onError(int responseCode, String errorBody) {
                view.setVisibility(View.GONE);
                // Clearing the flag on any reply allows another attempt, e.g. after the session
                // expires and the panel shows again.
                requesting = false;
                Toast.makeText(activity, errorBody, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 验证码
     */
    private void sendCode(String account) {
        String timeStr = DateUtil.getTodayMmdd();
        String sign = DateUtil.sign(account, ApiConstants.appKey, timeStr);

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("TYPE", "Login/sendMsg?");
        paramsMap.put("phone", account);
        paramsMap.put("timeStr", timeStr);
        paramsMap.put("smId", AppConfig.smId + "");
        paramsMap.put("sign", sign);
        HttpRequestTask.send(activity, paramsMap, new ResponseCallback() {

            @Override
            public void onSuccess(String responseBody) {
                ApiResult result = ResponseParser.parseResult(responseBody);
                Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                if (TextUtils.equals(result.getCode(), "-7")){
                    resetCountdown();
                }else if(TextUtils.equals(result.getCode(), "0")){
                    startCountdown();
                }else{
                    focusAccount();
                }
            }

            @Override
            public void onError(int responseCode, String errorBody) {
                // On a transport error no countdown starts, so the button stays usable.
                Toast.makeText(activity, errorBody, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 处理登录返回结果
     * @param responseBody 接口返回内容
     */
    private boolean handleLogin(String responseBody){
        ApiResult result = ResponseParser.parseLogin(responseBody);
        boolean ok = false;
        if (!TextUtils.equals(result.getCode(), "0")){
            ok = false;
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
            requesting = false;
        }else{
            ok = true;
            loggedIn = true;
            // Keeps the session and phone number, so checkLogin can reuse the session and initViews
            // can prefill the account.
            PrefsUtil.putPref(activity, "session", ApiConstants.session);
            PrefsUtil.putPref(activity, "account", UserInfo.phone);
            ActionSender.sendAction("1002", AppConfig.appId);
            hideLoginView();
            listener.onLoginSuccess();
        }
        return ok;
    }

    /**
     * 初始化控件
     */
    private void initViews(){
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.view_login, container);

        loginRoot = view.findViewById(R.id.rl_login);
        // The empty handler makes the overlay clickable, so taps on it are consumed and do not
        // reach views beneath the panel.
        loginRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        loginLayout = view.findViewById(R.id.login_layout);
        backgroundImage = view.findViewById(R.id.im_bk);
        loginButton = view.findViewById(R.id.login_btn);
        authButton = view.findViewById(R.id.login_auth);
        accountInput = view.findViewById(R.id.login_account);
        authCodeInput = view.findViewById(R.id.login_authCode);
        accountInput.clearFocus();
        authCodeInput.clearFocus();

        String account = PrefsUtil.getPref(activity, "account");
        if (!TextUtils.isEmpty(account)){
            accountInput.setText(account);
        }
        spinKit = view.findViewById(R.id.login_spin_kit);
    }

    /**
     * Wires the buttons and fields once, right after initViews; later shows reuse these listeners.
     */
    private void bindListeners(){
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the countdown runs, taps do nothing; with an empty account field, a toast
                // asks for a phone number instead.
                if(countingDown){return;}
                String account = accountInput.getText().toString();
                if (!TextUtils.isEmpty(account)){
                    sendCode(account);
                }else{
                    Toast.makeText(activity, "请输入电话号码！", Toast.LENGTH_LONG).show();
                }
            }
        });

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // When the trimmed account reaches 11 or more characters, for example after typing
                // the eleventh digit, focus jumps to the code field.
                if (accountInput.getText().toString().trim().length() >= 11)
                {
                    authCodeInput.requestFocus();
                }
                updateLoginButton();
            }
        });
        authCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        });
        authCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go action submits; false is returned in every case, so the
                // editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    attemptLogin();
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Reads both fields and rejects codes shorter than 6 or longer than 16 characters: 5
     * characters gets a toast, 6 passes. The code is then replaced by DateUtil.sign of the input
     * plus a fixed suffix, so login only ever receives this derived value. If the account is
     * empty, nothing is sent and no message is shown.
     */
    private void attemptLogin(){
        String account = accountInput.getText().toString();
        String authCode = authCodeInput.getText().toString();
        if(authCode.length()<6 || authCode.length()>16){
            Toast.makeText(activity, "密码必须在6~16位之间", Toast.LENGTH_SHORT).show();
            return;
        }
        authCode = DateUtil.sign(authCode + "j234yjhde2");
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(authCode)){
            login(spinKit, account, authCode);
        }
    }

    /**
     * Uses the second button background only when both fields hold text, and the first one
     * otherwise.
     */
    private void updateLoginButton(){
        if ((!TextUtils.isEmpty(authCodeInput.getText())) && (!TextUtils.isEmpty(accountInput.getText()))){
            loginButton.setBackgroundResource(R.mipmap.btn_bg_2);
        }else{
            loginButton.setBackgroundResource(R.mipmap.btn_bg_1);
        }
    }


    /**
     * Builds a fresh task for each countdown, because a Java TimerTask can be scheduled only once.
     * Each tick runs on the Timer thread but posts its work to the UI thread, so the counter and
     * the views are only touched there. Each tick shows the current value and then decrements it,
     * giving 60, 59, and so on down to 0 about 60 seconds later. At 0 it resets the counter,
     * clears countingDown, stops the timer and restores the button's text and color.
     */
    private void createCountdownTask(){
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        authButton.setText("" + countdownSeconds + "秒后重试");
                        if(countdownSeconds<=0){
                            countdownSeconds = 60;
                            countingDown = false;
                            countdownTimer.cancel();
                            countdownTimer.purge();
                            countdownTimer = null;
                            authButton.setTextColor(activity.getResources().getColor(R.color.p_light_edit));
                            authButton.setText(activity.getResources().getString(R.string.loginTxt3));
                            return;
                        }
                        countdownSeconds--;
                    }
                });
            }
        };
    }

    /**
     * removeOnGlobalLayoutListener exists only from API 16; on older devices the listener stays
     * attached. The panel is hidden and the keyboard closed in every case.
     */
    private void hideLoginView(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        if (loginRoot!=null) {
            loginRoot.setVisibility(View.GONE);
        }
        hideKeyboard();
    }

    /**
     * Uses the decor view's window token, so the keyboard closes whichever field has focus.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Used when no session is stored. It sends a signed Login/loginPhone request through
     * HttpThread, keyed with "at" instead of "TYPE", and passes the reply to handleLogin. A
     * rejected reply or a failed request shows the panel without the background image.
     */
    private void requestPhoneLogin() {
        Logger.logInfo("requestRegister()");
        String timeStr = DateUtil.getTodayMmdd();
        String sign = DateUtil.sign(AppConfig.channel, "android", ApiConstants.appKey, timeStr);

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("at", "Login/loginPhone");
        paramsMap.put("timeStr", timeStr);
        paramsMap.put("sign", sign);
        paramsMap.put("from", "android");
        paramsMap.put("chan", AppConfig.channel);
        paramsMap.put("appName", AppUtils.getAppName(activity));

        HttpThread.execute(paramsMap, new ParseCallback() {
            @Override
            public void onSuccess(String responseBody) {
                if(!handleLogin(responseBody)){
                    showLoginView(false);
                }
            }

            @Override
            public void onFailure(int responseCode, String errorBody) {
                showLoginView(false);
            }
        });
    }

    /**
     * Builds a listener that compares the root's full height with the visible window frame to
     * decide whether the soft keyboard is open. Example: a height of 2000, frame top 60 and frame
     * bottom 1100 give a usable height of 1040 and a difference of 2000 - 1040 - 60 = 900. That
     * exceeds 2000 / 4 = 500, so the keyboard counts as open. With the frame bottom at 2000 the
     * difference is 0, so it counts as closed.
     */
    public ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(final View root, final View target){
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int usableHeightNow = r.bottom - r.top;
                int height = root.getRootView().getHeight();
                Logger.logInfo("usableHeightNow = " + usableHeightNow);
                Logger.logInfo("height = " + height);
                // Only height changes are acted on, so ordinary layout passes do not keep
                // replacing the form's layout params.
                if (usableHeightNow != lastUsableHeight) {
                    int heightDifference = height - usableHeightNow - r.top;
                    boolean isSoftkeyboardOpened = (heightDifference > (height / 4)) ? true : false;
                    updateLayoutMargins(isSoftkeyboardOpened, usableHeightNow);
                    if (target != null) target.requestLayout();
                    lastUsableHeight = usableHeightNow;
                }
            }
        };
    }

    /**
     * Cancels a running timer, if there is one, and restores the button's default text and color;
     * sendCode calls it when the reply code is "-7".
     */
    public void resetCountdown(){
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
        authButton.setText(activity.getString(R.string.loginTxt3));
        authButton.setTextColor(activity.getResources().getColor(R.color.p_default_edit));
    }

    /**
     * Stores the callback, then loads the saved session into ApiConstants.session. With no session
     * it falls back to requestPhoneLogin. Otherwise it sends the session as "keyword" to
     * Login/isLogin: code "0" marks the user logged in, reports action "1003" and calls
     * onLoginNotNeeded, while any other code shows a toast and the panel. A transport error only
     * shows a toast, so neither the panel nor the callback follows.
     */
    public void checkLogin(PhotoCallback listener){
        this.listener = listener;
        ApiConstants.session = PrefsUtil.getPref(activity, "session");
        Logger.logInfo("checkLogin session present = " + !TextUtils.isEmpty(ApiConstants.session));
        if(TextUtils.isEmpty(ApiConstants.session)){
            requestPhoneLogin();
        }else{
            String timeStr = DateUtil.getTodayMmdd();
            String sign = DateUtil.sign(ApiConstants.session, ApiConstants.appKey, timeStr);
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("TYPE", "Login/isLogin?");
            paramsMap.put("keyword", ApiConstants.session);
            paramsMap.put("timeStr", timeStr);
            paramsMap.put("sign", sign);
            HttpRequestTask.send(activity, paramsMap, new ResponseCallback() {

                @Override
                public void onSuccess(String responseBody) {
                    ApiResult result = ResponseParser.parseLogin(responseBody);
                    if (!TextUtils.equals(result.getCode(), "0")){
                        Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                        showLoginView(false);
                    }else{
                        loggedIn = true;
                        ActionSender.sendAction("1003", AppConfig.appId);
                        LoginDialog.this.listener.onLoginNotNeeded();
                    }
                }

                @Override
                public void onError(int responseCode, String errorBody) {
                    Toast.makeText(activity, errorBody, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns early when the panel is already visible, so the layout listener is never registered
     * twice for one show. Each show resets the static lists held by three other screens and
     * attaches the keyboard listener. The first show inflates and wires the views; later shows
     * keep the account and clear only the code field.
     */
    public void showLoginView(boolean showBackgroundImage){
        if (!(loginRoot==null) && loginRoot.getVisibility()==View.VISIBLE){return;}
        ProductDetailActivity.registeredProducts = null;
        ApplyRecordActivity.registerList = new ArrayList<>();
        BrowseHistoryActivity.browseRecords = null;
        if (layoutListener==null) {
            layoutListener = createLayoutListener(activity.getWindow().getDecorView(), accountInput);
        }
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        if (loginRoot==null) {
            initViews();
            bindListeners();
        }else{
            authCodeInput.setText("");
        }
        if (showBackgroundImage){
            backgroundImage.setVisibility(View.VISIBLE);
        }else{
            backgroundImage.setVisibility(View.GONE);
        }
        loginRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the form's params at full width and 300dp tall, with 25dp side margins. With the
     * keyboard open, the top margin is (usableHeightNow - 300dp) / 2 + 20dp. For example, if
     * dpToPx maps 300 to 300 and 20 to 20, a usable height of 1040 gives 740 / 2 + 20 = 390. With
     * the keyboard closed, the form is centered vertically instead.
     */
    public void updateLayoutMargins(boolean isSoftkeyboardOpened, int usableHeightNow){
        if (loginLayout!=null){
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(300));
            if (isSoftkeyboardOpened){
                int y = (usableHeightNow - DensityUtil.dpToPx(300))/2 + DensityUtil.dpToPx(20);
                rp.setMargins(DensityUtil.dpToPx(25), y, DensityUtil.dpToPx(25), 0);
            }else{
                rp.addRule(RelativeLayout.CENTER_VERTICAL);
                rp.setMargins(DensityUtil.dpToPx(25), 0, DensityUtil.dpToPx(25), 0);
            }
            loginLayout.setLayoutParams(rp);
        }
    }

    /**
     * Moves focus to the code field and blocks resends. A timer is created only when none exists;
     * it starts with a delay of 0, so the first tick is immediate, and then repeats every 1000 ms.
     */
    public void startCountdown(){
        authCodeInput.requestFocus();
        countingDown = true;
        authButton.setTextColor(activity.getResources().getColor(R.color.p_default_edit));
        if (countdownTimer == null) {
            countdownTimer = new Timer();
            createCountdownTask();
            countdownTimer.schedule(countdownTask, 0, 1000);
        }
    }

    /**
     * Called after a code request returns a reply code other than "0" or "-7".
     */
    public void focusAccount(){
        accountInput.requestFocus();
    }
}
