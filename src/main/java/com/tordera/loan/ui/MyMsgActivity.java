/*
 * Message hub with entries to notifications, activity news and a product list. Each entry sends
 * its own action code and starts one activity. A shared clicked flag makes rapid taps open only
 * one screen. onResume clears that flag and asks the MyMsgModel presenter to update the
 * notification and action icons, so the icons are refreshed each time the hub comes back into
 * view.
 */
package com.tordera.loan.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.ui.contract.MsgView;
import com.tordera.loan.ui.model.MyMsgModel;
import com.tordera.loan.ui2.BaseActivity;
import com.tordera.loan.ui2.ProductListActivity;
import com.tordera.loan.util.DensityUtil;

public class MyMsgActivity extends BaseActivity{
    private MsgView presenter;
    private ImageView notificationIcon;
    private ImageView actionIcon;
    /**
     * Shared by all three entries: one tap on any of them blocks the others until onResume.
     */
    private boolean clicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_msg);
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
    
    private void initViews() {
         presenter = new MyMsgModel(this).asView();
         notificationIcon = findViewById(R.id.myMsg_notification);
         actionIcon = findViewById(R.id.myMsg_action);
    }

    private void initTitle() {
        TextView theme_txt = findViewById(R.id.theme_txt);
        theme_txt.setText(getString(R.string.myMsg));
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

    public void onNotificationClick(View view) {
        if (!clicked) {
            Intent intent = new Intent(MyMsgActivity.this, NotificationActivity.class);
            startActivity(intent);
            // Set after startActivity here, while the other two entries set it first; a second tap
            // is blocked either way, since both run on the same click.
            clicked = true;
            ActionSender.sendAction("5002");
        }
    }

    public void onActionClick(View view) {
        if (!clicked) {
            clicked = true;
            Intent intent = new Intent(MyMsgActivity.this, ActivityListActivity.class);
            startActivity(intent);
            ActionSender.sendAction("5003");
        }
    }

    public void onEntranceClick(View view) {
        if (!clicked) {
            clicked = true;
            ActionSender.sendAction("5020");
            Intent intent = new Intent(MyMsgActivity.this, ProductListActivity.class);
            // ProductListActivity receives a fixed title and the type value 5 as extras.
            intent.putExtra("title", "放水新口子");
            intent.putExtra("type", 5);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null) {
            // Icons are redrawn on every return, including after NotificationActivity or
            // ActivityListActivity closes.
            presenter.showIcons(notificationIcon, actionIcon);
        }
        clicked = false;
    }
}
