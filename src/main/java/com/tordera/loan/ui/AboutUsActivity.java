/*
 * Shows cooperation contact details read from preferences, and falls back to built-in values when
 * a stored value is empty. Tapping either the label or the value copies that detail to the
 * clipboard. onCreate adjusts the title bar on older platforms, fetches the clipboard service,
 * then calls setupViews, which binds the texts, the copy handlers, the logo and the back button.
 * The clipboard field must be set before any tap reaches copyMail or copyWechat. A tap counter on
 * the logo reveals AppConfig.hiddenInfo in a toast.
 */
package com.tordera.loan.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.loan.AppConfig;
import com.tordera.loan.R;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.ui2.BaseActivity;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.util.Logger;
import com.squareup.picasso.Picasso;

public class AboutUsActivity extends BaseActivity {
    private ClipboardManager clipboard;
    /**
     * Logo taps since the last reveal; it goes back to zero when the toast shows.
     */
    private int clickCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // Below API 19 the theme_top view is removed and the title row gets a fixed 40dp height in
        // place of its layout size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View top = findViewById(R.id.theme_top);
            top.setVisibility(View.GONE);
            RelativeLayout rl = findViewById(R.id.rl_title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(40.0F));
            rl.setLayoutParams(lp);
        }
        // Fetched here, in onCreate, because every copy handler wired up in setupViews writes
        // through this field.
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        setupViews();
        clickCount = 0;
    }

    @Override
    protected void setupViews() {
        String mail = PrefsUtil.getPref(this,"coop_mail");
        String wx = PrefsUtil.getPref(this,"coop_wx");
       // TextUtils.isEmpty treats both null and a zero-length value as missing, so either one
       // falls back to the built-in value.
       if (TextUtils.isEmpty(mail)) {
            mail = "support@mail.example";
        }
        if (TextUtils.isEmpty(wx)) {
            wx = "sample_wx";
        }

        TextView mailEdit = findViewById(R.id.tv_mail);
        TextView mailLabel = findViewById(R.id.tv_mail_t);
        mailEdit.setText(mail);

        // The click handlers need an effectively final copy because mail may have been reassigned
        // above.
        final String finalMail = mail;
        mailLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyMail(finalMail);
            }
        });
        mailEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyMail(finalMail);
            }
        });

        TextView wxEdit = findViewById(R.id.tv_wx);
        TextView wxLabel = findViewById(R.id.tv_wx_t);
        wxEdit.setText(wx);

        final String finalWx = wx;
        wxLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyWechat(finalWx);
            }
        });
        wxEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyWechat(finalWx);
            }
        });
        ImageView logoIMG = findViewById(R.id.im_icon);
        // A result of 0 is treated as no icon, so the load is skipped and the image keeps whatever
        // the layout set.
        int resId = AppUtils.getMipmapResId(AppConfig.iconName);
        Logger.logInfo("resourceId = " + resId);
        if (resId != 0) {
            // Picasso decodes the resource scaled to an 80dp square, converted to pixels for this
            // screen.
            Picasso.with(this).load(resId).resize(DensityUtil.dpToPx(80.0F), DensityUtil.dpToPx(80.0F)).into(logoIMG);
        }
        // 连续点击图标超过5次时显示隐藏信息
        logoIMG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked count: taps one to five only raise the counter. The sixth makes it 6,
                // passes the test, resets it and shows the toast, so the next reveal needs six
                // more taps.
                clickCount += 1;
                if (clickCount > 5) {
                    clickCount = 0;
                    Toast.makeText(AboutUsActivity.this, AppConfig.hiddenInfo, Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView theme_txt = findViewById(R.id.theme_txt);
        theme_txt.setText(getString(R.string.user_coop));
        LinearLayout theme_back = findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Copies the address as plain text, replacing the current primary clip, and confirms with a
     * short toast on the application context.
     */
    private void copyMail(String mail) {
        ClipData clip = ClipData.newPlainText("text", mail);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), "邮箱已复制到粘贴板", Toast.LENGTH_SHORT).show();
    }

    /**
     * Works like copyMail for the wx value, with its own confirmation text.
     */
    private void copyWechat(String wx) {
        ClipData clip = ClipData.newPlainText("text", wx);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), "微信号已复制到粘贴板", Toast.LENGTH_SHORT).show();
    }
}
