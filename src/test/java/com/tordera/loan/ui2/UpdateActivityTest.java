/*
 * Checks UpdateActivity in two cases. In the normal case it is opened from the fourth tab, shows
 * version 1.1.0 with its notes, and takes its single button through download, pause, resume and
 * install. In the forced case cancel is hidden and back ends the process. ShadowProcess records
 * the kill, so the test can read it instead of the process dying.
 */
package com.tordera.loan.ui2;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.api.UpdateChecker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdateActivityTest extends AppTestCase {

    @Test
    public void offersTheNewerVersionThenDownloadsPausesResumesAndInstallsIt() {
        MainActivity main = signIn(newPhone());
        assertTrue(UpdateChecker.hasUpdate);
        // Signing in alone starts no screen, even though an update is flagged.
        assertNull(shadowOf(main).peekNextStartedActivity());
        main.findViewById(R.id.ll_menu4).performClick();
        settle(100);
        int since = callCount();
        tab(main, 3).getView().findViewById(R.id.rl_version).performClick();
        waitUntil("the update screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The update request carries the running version, 1.0.0.
        assertTrue(callsOf("Api/update", since).get(0).contains("version=1.0.0"));
        UpdateActivity update = follow(main, UpdateActivity.class);
        assertEquals("1.1.0", text(update, R.id.tv_version_name));
        assertEquals("1. 修复已知问题\n2. 优化体验", text(update, R.id.update_content));
        assertTrue(shown(update, R.id.update_cancel));

        Button button = update.findViewById(R.id.update_enter);
        button.performClick();
        // Runs the main looper one task at a time, at most 100, and stops as soon as the label
        // reads 请稍候. This way the second tap lands while that label still shows, which a longer
        // settle could skip past.
        for (int i = 0; i < 100 && !"请稍候".contentEquals(button.getText()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("请稍候", button.getText().toString());
        button.performClick();
        // After the second tap and a second of waiting, the label reads 继续下载 and no installer has
        // started.
        settle(1000);
        assertEquals("继续下载", button.getText().toString());
        ShadowActivity screen = shadowOf(update);
        assertNull(screen.peekNextStartedActivity());
        button.performClick();
        waitUntil("the installer", () -> screen.peekNextStartedActivity() != null);
        assertEquals("开始安装", button.getText().toString());
        Intent install = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Tapping 开始安装 again starts the installer on the same file data.
        button.performClick();
        assertEquals(install.getData(), screen.getNextStartedActivity().getData());

        // Without a forced update, back only finishes the screen and the process stays alive.
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(update.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aForcedUpdateCannotBeCancelledAndBackLeavesTheApp() {
        // The screen is driven only by these extras, with is_force set to true.
        Intent forced = new Intent().putExtra("version_code", 2).putExtra("version_name", "1.1.0").putExtra("is_force", true);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, forced).setup().get();
        assertEquals(View.GONE, update.findViewById(R.id.update_cancel).getVisibility());

        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(update.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static String text(UpdateActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
