/*
 * Opens the about screen from the fourth tab of a freshly signed-in main screen and checks its
 * contact texts, after first waiting for the coop_wx preference to become non-empty. Tapping the
 * mail text puts its value on the clipboard and raises a confirming toast, and so does tapping the
 * tv_wx_t label. The icon keeps count of taps: the first five show nothing new, and the sixth
 * toasts AppConfig.hiddenInfo.
 */
package com.tordera.loan.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tordera.loan.AppConfig;
import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.ui2.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class AboutUsActivityTest extends AppTestCase {

    @Test
    public void showsAndCopiesTheContactAndHidesTheInfoUntilTheSixthTap() {
        MainActivity main = signIn(newPhone());
        waitUntil("the contact", () -> !PrefsUtil.getPref(main, "coop_wx").isEmpty());
        openTab(main, 3).findViewById(R.id.rl_about).performClick();
        AboutUsActivity about = follow(main, AboutUsActivity.class);
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);

        TextView mail = about.findViewById(R.id.tv_mail);
        assertEquals("bd@example.com", mail.getText().toString());
        mail.performClick();
        assertEquals("bd@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("邮箱已复制到粘贴板", ShadowToast.getTextOfLatestToast());

        assertEquals("loan_stub_bd", ((TextView) about.findViewById(R.id.tv_wx)).getText().toString());
        // The copy is triggered from the tv_wx_t label, while the value itself is read from tv_wx.
        about.findViewById(R.id.tv_wx_t).performClick();
        assertEquals("loan_stub_bd", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("微信号已复制到粘贴板", ShadowToast.getTextOfLatestToast());

        View icon = about.findViewById(R.id.im_icon);
        for (int i = 0; i < 5; i++) {
            icon.performClick();
        }
        // After five taps the latest toast is still the one from the copy above, so none of those
        // taps showed anything.
        assertEquals("微信号已复制到粘贴板", ShadowToast.getTextOfLatestToast());
        icon.performClick();
        assertEquals(AppConfig.hiddenInfo, ShadowToast.getTextOfLatestToast());
    }
}
