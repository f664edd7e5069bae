/*
 * Applies for products 2, 1 and 3 through CollectLoanApi, relaunches the main screen to read the
 * apply history, and checks the ApplyRecordActivity list. Each row's tv_download text follows
 * local state. A downloaded APK for product 3 shows install, an installed lender package shows
 * open on the first two rows, and removing that package shows download. In edit mode two rows are
 * selected and deleted. The Loan/delApply request must carry both record ids in selection order,
 * and a relaunch must then count one application.
 */
package com.tordera.loan.ui2;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.api.CollectLoanApi;
import com.tordera.loan.download2.DownloadListAdapter;
import com.tordera.loan.model.LoanProduct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApplyRecordActivityTest extends AppTestCase {

    @Test
    public void showsEachApplicationsStateAndDeletesTheSelectedOnes() throws Exception {
        String phone = newPhone();
        signIn(phone);
        // Each application waits for its reply before the next is sent.
        for (String id : new String[]{"2", "1", "3"}) {
            List<Object> replies = new ArrayList<>();
            new CollectLoanApi().submitCollect(id, phone, replies::add);
            waitUntil("the application for " + id, () -> !replies.isEmpty());
        }
        MainActivity main = relaunch();
        // The header count comes from the history read on launch.
        assertEquals("已申请(3)", ((TextView) main.findViewById(R.id.tv_register_num)).getText().toString());
        File downloaded = new File(DownloadListAdapter.getApkFilePath(main, "3"));
        // Puts an APK file at the path the adapter uses for product 3, so one row then shows 安装
        // (install).
        Files.copy(new File(System.getProperty("backend.apk.dir", "target/stub-apk"), "lender.apk").toPath(), downloaded.toPath());

        // A real down and up pair 50 ms apart rather than performClick.
        tap(main.findViewById(R.id.rl_register));
        Intent started = shadowOf(main).getNextStartedActivity();
        // The controller is kept so the screen can be paused and resumed after packages change.
        ActivityController<ApplyRecordActivity> controller = Robolectric.buildActivity(ApplyRecordActivity.class, started).setup();
        ApplyRecordActivity records = controller.get();
        ListView list = records.findViewById(R.id.listView);
        settle(200);
        assertEquals("安装 下载 查看", state(list, "金橙分期", "闪电贷", "及时雨"));

        PackageInfo lender = new PackageInfo();
        lender.packageName = "com.example.lender";
        lender.applicationInfo = new ApplicationInfo();
        lender.applicationInfo.packageName = lender.packageName;
        shadowOf(records.getPackageManager()).installPackage(lender);
        // Resuming makes the list re-check the installed packages.
        controller.pause().resume();
        settle(200);
        assertEquals("打开 打开 查看", state(list, "金橙分期", "闪电贷", "及时雨"));
        // Once the lender is installed, the downloaded file is gone.
        assertFalse(downloaded.exists());
        shadowOf(records.getPackageManager()).removePackage(lender.packageName);
        controller.pause().resume();
        settle(200);
        assertEquals("下载 下载 查看", state(list, "金橙分期", "闪电贷", "及时雨"));

        // Built before deleting, while registerList still holds both records.
        String rids = rid("3") + "," + rid("2");
        TextView edit = records.findViewById(R.id.tv_edit);
        edit.performClick();
        settle(100);
        // Edit mode turns the button to 取消 (cancel). A selection turns it to 删除 (delete), and
        // deleting returns it to 编辑 (edit).
        assertEquals("取消", edit.getText().toString());
        row(list, "金橙分期").performClick();
        row(list, "及时雨").performClick();
        assertEquals("删除", edit.getText().toString());
        int since = callCount();
        edit.performClick();
        settle(100);
        assertEquals("编辑", edit.getText().toString());
        waitUntil("the deletion", () -> !callsOf("Loan/delApply", since).isEmpty());
        // The request is split on spaces and ampersands, and one part must be id= followed by both
        // record ids, comma-joined in that order.
        assertTrue(Arrays.asList(callsOf("Loan/delApply", since).get(0).split("[ &]")).contains("id=" + rids));
        assertEquals(1, list.getChildCount());
        MainActivity later = relaunch();
        assertEquals("已申请(1)", ((TextView) later.findViewById(R.id.tv_register_num)).getText().toString());
    }

    /**
     * Builds a new main screen and waits until its apply history request has gone out and
     * rl_register is shown.
     */
    private MainActivity relaunch() {
        int since = callCount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the apply history", () -> !callsOf("Loan/applyHistory", since).isEmpty() && shown(main, R.id.rl_register));
        return main;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Searches only the rows the list currently has as children, and fails the test if none has
     * that name.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Joins the tv_download texts of the named rows with single spaces, in the order given.
     */
    private static String state(ListView list, String... names) {
        StringBuilder states = new StringBuilder();
        for (String name : names) {
            states.append(states.length() > 0 ? " " : "").append(((TextView) row(list, name).findViewById(R.id.tv_download)).getText());
        }
        return states.toString();
    }

    private static String rid(String productId) {
        // Reads the record id from the static ApplyRecordActivity.registerList and fails the test
        // when the product is not in it.
        for (LoanProduct product : ApplyRecordActivity.registerList) {
            if (product.getProductId().equals(productId)) return product.getRecordId();
        }
        throw new AssertionError("not applied for: " + productId);
    }
}
