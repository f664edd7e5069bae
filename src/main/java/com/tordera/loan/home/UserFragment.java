/*
 * Builds the user page: it inflates the layout, sizes the message icon and its dot in
 * screen-scaled units, and wires each row to an activity, a presenter list or web page, an update
 * check, or a logout dialog. Name, avatar and unread dot come from static UserInfo fields and
 * stored counts, and are read again on every resume. Several click handlers set presenter.busy
 * before launching a page, so a second tap cannot launch it again, and onResume calls
 * presenter.resetBusy on return. Each handler reads presenter and sessionManager only when
 * clicked, after onCreateView has set them.
 */
package com.tordera.loan.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.api.UpdateChecker;
import com.tordera.loan.ui2.BrowseHistoryActivity;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.home.callback.FragmentMarker;
import com.tordera.loan.presenter.UserPresenter;
import com.tordera.loan.ui.AboutUsActivity;
import com.tordera.loan.ui.MyInfoActivity;
import com.tordera.loan.ui.MyMsgActivity;
import com.tordera.loan.ui.model.MyInfoModel;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.ui.bean.UserInfo;
import com.tordera.loan.ui.contract.MyInfoView;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.RoundRectDrawable;
import com.tordera.loan.util.ScreenUtil;
import com.tordera.loan.util.ServerUrls;
import com.squareup.picasso.Picasso;

/**
 * Implements FragmentMarker, an interface with no methods, so it only tags the class as a
 * fragment.
 */
public class UserFragment extends Fragment implements FragmentMarker {
    /**
     * Created in onCreateView; its public busy flag is shared by the guarded click handlers below.
     */
    private UserPresenter presenter;
    private View rootView;
    private ImageView dotView;
    /**
     * A MyInfoView from MyInfoModel, used here only to log out from the quit dialog.
     */
    private MyInfoView sessionManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_home_user, container, false);

        // initViews runs before presenter and sessionManager exist; this works because its
        // listeners dereference them only at click time, not during setup.
        initViews();
        presenter = new UserPresenter(this);
        presenter.start();
        sessionManager = new MyInfoModel(getActivity()).asView();
        return rootView;
    }

    private void initViews() {
        ImageView im_msg = rootView.findViewById(R.id.iv_msg);
        im_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first tap launches the message page; later taps do nothing until busy
                // is false again, and no handler in this class sets it back.
                if (!presenter.busy) {
                    presenter.busy = true;

                    Intent intent = new Intent(getContext(), MyMsgActivity.class);
                    startActivity(intent);
                    ActionSender.sendAction("5001");
                }
            }
        });
        // Design-unit sizes pass through ScreenUtil.scaleToScreen so the icon's box, margin and
        // padding all scale together with the screen.
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ScreenUtil.scaleToScreen(108), ScreenUtil.scaleToScreen(116));
        params1.setMargins(0, ScreenUtil.scaleToScreen(38), 0, 0);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        im_msg.setLayoutParams(params1);
        im_msg.setPadding(ScreenUtil.scaleToScreen(36), ScreenUtil.scaleToScreen(36), ScreenUtil.scaleToScreen(36), ScreenUtil.scaleToScreen(36));

        dotView = rootView.findViewById(R.id.im_dot);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ScreenUtil.scaleToScreen(20), ScreenUtil.scaleToScreen(20));
        // Top margin 74 is the icon's 38 margin plus its 36 padding, and both views are
        // right-aligned, so the 20-unit dot sits at the top edge of the drawn icon, overlapping
        // its right edge.
        params2.setMargins(0, ScreenUtil.scaleToScreen(74), ScreenUtil.scaleToScreen(30), 0);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dotView.setLayoutParams(params2);
        // Sets the initial dot state; onResume recomputes it each time the page returns.
        updateMessageDot();

        accountText = rootView.findViewById(R.id.tv_userAccount);
        showAccount();

        iconView = rootView.findViewById(R.id.im_icon);
        loadAvatar();
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!presenter.busy) {
                    presenter.busy = true;

                    ActionSender.sendAction("5004");
                    Intent intent = new Intent(getContext(), MyInfoActivity.class);
                    startActivity(intent);
                }
            }
        });

        LinearLayout layout = rootView.findViewById(R.id.ll_layout);
        layout.setBackgroundDrawable(new RoundRectDrawable(getActivity(), 10, R.color.white));
        rootView.findViewById(R.id.rl_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four list rows differ only in event code, numeric type and title string;
                // each calls presenter.openListPage with a null last argument and no busy guard.
                presenter.openListPage("5008", getActivity(), 1, getString(R.string.user_new), null);
            }
        });
        rootView.findViewById(R.id.rl_way).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openListPage("5010", getActivity(), 2, getString(R.string.user_way), null);
            }
        });
        rootView.findViewById(R.id.rl_package).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openListPage("5012", getActivity(), 3, getString(R.string.user_package), null);
            }
        });
        rootView.findViewById(R.id.rl_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openListPage("5014", getActivity(), 4, getString(R.string.user_flash), null);
            }
        });
        rootView.findViewById(R.id.rl_inspect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ServerUrls.ddmBaseUrl is a static shared field; when it is null or empty it is
                // filled from the req_m_url string resource, and the help and feedback handlers
                // repeat the same fallback before appending their path.
                if (TextUtils.isEmpty(ServerUrls.ddmBaseUrl)) {
                    ServerUrls.ddmBaseUrl = getResources().getString(R.string.req_m_url);
                }
                presenter.openWebPage("5024", getActivity(), ServerUrls.ddmBaseUrl + "Inspect/index", "");
            }
        });
        rootView.findViewById(R.id.rl_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(ServerUrls.ddmBaseUrl)) {
                    ServerUrls.ddmBaseUrl = getResources().getString(R.string.req_m_url);
                }
                presenter.openWebPage("5016", getActivity(), ServerUrls.ddmBaseUrl + "api/help", "帮助中心");
            }
        });
        rootView.findViewById(R.id.rl_advise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(ServerUrls.ddmBaseUrl)) {
                    ServerUrls.ddmBaseUrl = getResources().getString(R.string.req_m_url);
                }
                // The current ApiConstants.session value is appended as is as the keyword query
                // value.
                presenter.openWebPage("5018", getActivity(), ServerUrls.ddmBaseUrl + "Api/enquiry?keyword=" + ApiConstants.session, "意见反馈");
            }
        });
        rootView.findViewById(R.id.rl_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSender.sendAction("5022");
                Intent intent = new Intent(getActivity(), BrowseHistoryActivity.class);
                // Started for a result with request code 1002; unlike the message, profile and
                // about rows, it is not guarded by presenter.busy.
                startActivityForResult(intent, 1002);
            }
        });
        rootView.findViewById(R.id.rl_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!presenter.busy) {
                    presenter.busy = true;
                    ActionSender.sendAction("5007");
                    Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                    startActivity(intent);
                }
            }
        });
        rootView.findViewById(R.id.rl_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateChecker.checkAppUpdate(getActivity(), false);
            }
        });
        TextView tv_ver = rootView.findViewById(R.id.tv_version);
        // hasUpdate is read only here, when the view is built, so the label does not change on
        // resume; the suffix follows the version name when an update is pending.
        String update = UpdateChecker.hasUpdate ? " 有新版本" : "";
        tv_ver.setText(AppUtils.getVersionName(getActivity()) + update);

        TextView tv_quit = rootView.findViewById(R.id.tv_quit);
        tv_quit.setBackgroundDrawable(new RoundRectDrawable(getActivity(), 6, R.color.grayLine));
        tv_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle("提示");
                builder.setMessage("确认退出登录？");
                // Back press dismisses the dialog without logging out.
                builder.setCancelable(true);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActionSender.sendAction("5019");
                        // Logs out first, then shows the login panel through MainActivity's static
                        // method.
                        sessionManager.logout();
                        MainActivity.showLoginPanel(true);
                    }
                });
                // The negative listener is empty; AlertDialog dismisses itself on any button, so
                // cancelling only closes the dialog.
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });
    }

    private ImageView iconView;
    private TextView accountText;

    /**
     * Shows the nickname, or falls back to the phone number when the nickname is null or empty.
     */
    private void showAccount() {
        accountText.setText(TextUtils.isEmpty(UserInfo.nickName) ? UserInfo.phone : UserInfo.nickName);
    }

    private void loadAvatar() {
        if (!TextUtils.isEmpty(UserInfo.avatarUrl)) {
            // Nothing is loaded when the URL is null or empty, so the view keeps its current
            // image; a failed load shows head_default instead.
            Picasso.with(getActivity()).load(UserInfo.avatarUrl).error(R.mipmap.head_default).into(iconView);
        }
    }

    // Shows the dot when a message count is above the stored one
    private void updateMessageDot() {
        // The last seen message counts are kept as strings in preferences under these two keys.
        String countNotificationStr = PrefsUtil.getPref(getActivity(), "msgNotification");
        String countActionStr = PrefsUtil.getPref(getActivity(), "msgAction");

        // A null or empty stored value counts as 0, so before anything is stored, any positive
        // count shows the dot.
        int countNotification = Integer.parseInt(TextUtils.isEmpty(countNotificationStr) ? "0" : countNotificationStr);
        int countAction = Integer.parseInt(TextUtils.isEmpty(countActionStr) ? "0" : countActionStr);
        // Example: stored action count 3 with UserInfo.actionCount 5 shows the dot; with both
        // counts at or below their stored values it is hidden as GONE.
        dotView.setVisibility(UserInfo.actionCount > countAction || UserInfo.notificationCount > countNotification ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Counts, avatar and name may have changed on the pages opened from here, so all three are
        // refreshed on every return.
        updateMessageDot();
        // The busy-guarded handlers depend on this call after a launched page closes, since none
        // of them sets busy back to false.
        presenter.resetBusy();
        loadAvatar();
        showAccount();
    }
}
