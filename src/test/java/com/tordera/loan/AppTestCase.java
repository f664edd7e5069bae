package com.tordera.loan;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.tordera.loan.download.DownloadTask;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.net.HttpThread;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net2.HttpRequestTask;
import com.tordera.loan.presenter.BasePresenter;
import com.tordera.loan.server.AppRunner;
import com.tordera.loan.server.Backend;
import com.tordera.loan.ui.bean.UserInfo;
import com.tordera.loan.ui2.ApplyRecordActivity;
import com.tordera.loan.ui2.BrowseHistoryActivity;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.ui2.ProductDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the server stand-in, which AppRunner starts. The app keeps state in
 * statics, which outlive a test in Robolectric's shared sandbox: they start over here.
 */
@RunWith(AppRunner.class)
public abstract class AppTestCase {

    private static final AtomicInteger phones = new AtomicInteger();

    protected final Backend backend = Backend.get();

    @Before
    public void startOver() {
        ApiConstants.session = "";
        HttpThread.loggedOut = false;
        HttpThread.errorCount = 0;
        ApplyRecordActivity.registerList = new ArrayList<>();
        BrowseHistoryActivity.browseRecords = null;
        ProductDetailActivity.registeredProducts = null;
        BasePresenter.currentItem = new LoanProduct();
        UserInfo.notificationCount = 0;
        UserInfo.actionCount = 0;
    }

    /**
     * Lets the app's requests and downloads end in the test that started them: a reply they post
     * while the next test sets up runs before that test's application exists.
     */
    @After
    public void letBackgroundWorkEnd() {
        waitUntil("the app's requests and downloads to end", () ->
                ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                        && Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread instanceof HttpThread
                        || thread instanceof HttpRequestTask || thread instanceof DownloadTask.WorkThread));
    }

    /**
     * A phone number no other test has signed in with.
     */
    protected static String newPhone() {
        return String.valueOf(13900000000L + System.nanoTime() % 1000000 * 100 + phones.incrementAndGet());
    }

    /**
     * Lets the app's main thread run, with its clock, while the server replies.
     */
    protected static void settle(long ms) {
        for (long done = 0; done < ms; done += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected static void waitUntil(String what, Callable<Boolean> condition) {
        for (int i = 0; i < 300; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            settle(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Signs in on MainActivity's login panel with the code the server sent, as a user does.
     */
    protected MainActivity signIn(String phone) {
        return signIn(openLoginPanel(), phone);
    }

    /**
     * Starts MainActivity signed out and waits for its login panel.
     */
    protected static MainActivity openLoginPanel() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the login panel", () -> main.findViewById(R.id.rl_login).isShown());
        return main;
    }

    /**
     * Signs in on the login panel that MainActivity already shows.
     */
    protected MainActivity signIn(MainActivity main, String phone) {
        enterCode(main, phone);
        main.findViewById(R.id.login_btn).performClick();
        waitUntil("the session", () -> !main.findViewById(R.id.rl_login).isShown() && !ApiConstants.session.isEmpty());
        settle(500);
        return main;
    }

    /**
     * Types the phone number on the login panel, asks for the code and types the one the server sent.
     */
    protected void enterCode(MainActivity main, String phone) {
        ((EditText) main.findViewById(R.id.login_account)).setText(phone);
        main.findViewById(R.id.login_auth).performClick();
        waitUntil("the SMS code", () -> backend.lastCode(phone) != null);
        ((EditText) main.findViewById(R.id.login_authCode)).setText(backend.lastCode(phone));
    }

    /**
     * Taps a menu of MainActivity and returns the view of the tab it shows.
     */
    protected static View openTab(MainActivity main, int index) {
        int[] menus = {R.id.ll_menu1, R.id.ll_menu2, R.id.ll_menu3, R.id.ll_menu4, R.id.ll_menu5};
        main.findViewById(menus[index]).performClick();
        settle(100);
        return tab(main, index).getView();
    }

    /**
     * The newest fragment of a tab of MainActivity.
     */
    protected static Fragment tab(FragmentActivity main, int index) {
        return main.getSupportFragmentManager().findFragmentByTag("mainTab" + index);
    }

    /**
     * Starts the screen the activity asked for, as the system would.
     */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            fail("expected " + screen.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The calls the server received for one action since the given count of calls.
     */
    protected List<String> callsOf(String action, int since) {
        List<String> found = new ArrayList<>();
        synchronized (backend.calls()) {
            List<String> calls = backend.calls();
            for (String call : calls.subList(since, calls.size())) {
                if (call.startsWith(action + " ")) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    protected int callCount() {
        return backend.calls().size();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
