/*
 * Checks the account tab at index 3: the account label made from the phone number, the screen and
 * extras each entry starts, and logout held back by a confirmation dialog. tap clicks an entry and
 * reads the next started activity from Robolectric's shadow. It then pauses and resumes
 * MainActivity and idles the main looper, so the tab is resumed again before the next entry is
 * tapped.
 */
package com.tordera.loan.home;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.ui.AboutUsActivity;
import com.tordera.loan.ui2.BrowseHistoryActivity;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.ui2.ProductDetailActivity;
import com.tordera.loan.ui2.ProductListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UserFragmentTest extends AppTestCase {

    @Test
    public void showsTheAccountAndOpensEveryEntry() {
        String phone = newPhone();
        MainActivity main = signIn(phone);
        View user = openTab(main, 3);
        // substring(7) keeps the characters from index 7, so for an 11-digit number such as
        // 13900001234 the label must read 用户1234.
        assertEquals("用户" + phone.substring(7), ((TextView) user.findViewById(R.id.tv_userAccount)).getText().toString());

        // The four list entries must send type 1 to 4 in this array order.
        int[] lists = {R.id.rl_new, R.id.rl_way, R.id.rl_package, R.id.rl_flash};
        for (int i = 0; i < lists.length; i++) {
            Intent list = tap(main, user, lists[i], ProductListActivity.class);
            assertEquals(i + 1, list.getIntExtra("type", 0));
        }
        assertTrue(tap(main, user, R.id.rl_help, ProductDetailActivity.class).getStringExtra("url").endsWith("/api/help"));
        assertTrue(tap(main, user, R.id.rl_inspect, ProductDetailActivity.class).getStringExtra("url").endsWith("/Inspect/index"));
        // The advise URL must end with the current session as its keyword parameter.
        assertTrue(tap(main, user, R.id.rl_advise, ProductDetailActivity.class).getStringExtra("url")
                .endsWith("/Api/enquiry?keyword=" + ApiConstants.session));
        tap(main, user, R.id.rl_record, BrowseHistoryActivity.class);
        tap(main, user, R.id.rl_about, AboutUsActivity.class);
    }

    @Test
    public void logsOutOnlyOnceConfirmed() {
        MainActivity main = signIn(newPhone());
        View user = openTab(main, 3);
        // Both are captured before any dialog, so later checks see only this test's calls and the
        // session that logout must send.
        int since = callCount();
        String session = ApiConstants.session;

        // The first dialog is dismissed with its negative button, so no logout request may be sent
        // and the login panel must stay hidden.
        user.findViewById(R.id.tv_quit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(300);
        assertTrue(callsOf("Login/logout", since).isEmpty());
        assertFalse(shown(main, R.id.rl_login));

        user.findViewById(R.id.tv_quit).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The session goes to null once logout has been handled, and the recorded logout call must
        // carry the session from before.
        waitUntil("the logout", () -> ApiConstants.session == null);
        assertTrue(callsOf("Login/logout", since).get(0).contains("keyword=" + session));
        assertTrue(shown(main, R.id.rl_login));
    }

    /**
     * Taps an entry, checks the screen it starts, and comes back to the tab as the user would.
     */
    private static Intent tap(MainActivity main, View user, int entry, Class<?> screen) {
        user.findViewById(entry).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming plays out a return from the started screen, and idling the looper
        // runs whatever the resume posted.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }
}
