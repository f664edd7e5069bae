/*
 * Covers the sign-in panel of MainActivity: a full sign in with the session and account stored, a
 * refused number, a double tap on login, a stored session restored without the panel, a failing
 * code request and the code length rule. Requests are marked with callCount and read back with
 * callsOf, so each check sees only calls made after its mark. ApiConstants.session and
 * ServerUrls.apiBaseUrl are static and shared between tests, which is why one test clears and
 * reads the session and another restores the base URL in a finally.
 */
package com.tordera.loan.ui2;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.util.ServerUrls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestCase {

    @Test
    public void signsInWithTheSmsCodeKeepsTheSessionAndBuildsAllTabs() {
        String phone = newPhone();
        MainActivity main = signIn(phone);

        assertFalse(shown(main, R.id.rl_login));
        assertEquals(ApiConstants.session, PrefsUtil.getPref(main, "session"));
        assertEquals(phone, PrefsUtil.getPref(main, "account"));
        // Menu 2 comes first and menu 1 last, so entry i opens tab (i + 1) % 5: menu2 gives tab 1
        // and menu1 gives tab 0.
        int[] menus = {R.id.ll_menu2, R.id.ll_menu3, R.id.ll_menu4, R.id.ll_menu5, R.id.ll_menu1};
        for (int i = 0; i < menus.length; i++) {
            main.findViewById(menus[i]).performClick();
            settle(100);
            assertNotNull(tab(main, (i + 1) % 5).getView());
        }
    }

    @Test
    public void aRefusedNumberLeavesTheCodeButtonWorkingForTheCorrectedOne() {
        MainActivity main = openLoginPanel();
        ((EditText) main.findViewById(R.id.login_account)).setText("12345");
        // Asks for a code with a five-digit number, which the app refuses with a toast.
        main.findViewById(R.id.login_auth).performClick();
        waitUntil("the refusal", () -> "手机号格式不正确".equals(ShadowToast.getTextOfLatestToast()));

        // Signing in on the same panel shows the code button still works after the refusal.
        signIn(main, newPhone());
        waitUntil("the home tab's products", () ->
                ((LinearLayout) tab(main, 0).getView().findViewById(R.id.ll_home_list)).getChildCount() > 0);
    }

    @Test
    public void aSecondTapWhileTheLoginIsPendingSendsNoSecondLogin() {
        MainActivity main = openLoginPanel();
        enterCode(main, newPhone());
        int before = callCount();
        main.findViewById(R.id.login_btn).performClick();
        // The spinner shows right after the first tap, so the second tap lands while that login is
        // pending.
        assertTrue(shown(main, R.id.login_spin_kit));
        main.findViewById(R.id.login_btn).performClick();

        waitUntil("the home tab", () -> !shown(main, R.id.rl_login) && !ApiConstants.session.isEmpty());
        // The extra settle gives a late second login time to appear before the calls are counted.
        settle(300);
        assertEquals(1, callsOf("Login/login", before).size());
        assertFalse(shown(main, R.id.login_spin_kit));
    }

    @Test
    public void aStoredSessionIsCheckedAndTheTabsLoadWithoutTheLoginPanel() {
        signIn(newPhone());
        String session = ApiConstants.session;
        // Putting the session in prefs and clearing the static means the new activity can only
        // find it in prefs.
        PrefsUtil.putPref(RuntimeEnvironment.getApplication(), "session", session);
        ApiConstants.session = "";
        int before = callCount();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the home tab", () -> callsOf("Login/isLogin", before).size() == 1
                && ((LinearLayout) tab(main, 0).getView().findViewById(R.id.ll_home_list)).getChildCount() > 0);
        main.findViewById(R.id.ll_menu2).performClick();
        settle(100);

        assertNotNull(tab(main, 1).getView());
        // The trailing & makes the match cover the whole session value, not just a prefix of it.
        assertTrue(callsOf("Login/isLogin", before).get(0).contains("keyword=" + session + "&"));
        assertTrue(callsOf("Login/loginPhone", before).isEmpty());
        assertTrue(callsOf("Login/login", before).isEmpty());
        assertFalse(shown(main, R.id.rl_login));
        assertEquals(session, ApiConstants.session);
    }

    @Test
    public void aCodeRequestTheServerFailsIsReported() {
        MainActivity main = openLoginPanel();
        ((EditText) main.findViewById(R.id.login_account)).setText(newPhone());
        String api = ServerUrls.apiBaseUrl;
        // Swapping /api/ for /gone/ sends the code request to a path the test expects to fail, and
        // the finally puts the base back for later tests.
        ServerUrls.apiBaseUrl = api.replace("/api/", "/gone/");
        try {
            main.findViewById(R.id.login_auth).performClick();
            waitUntil("the error", () -> ShadowToast.showedToast("访问出错，请检查网络"));
        } finally {
            ServerUrls.apiBaseUrl = api;
        }
    }

    @Test
    public void aLoginCodeOutsideSixToSixteenCharactersNeverReachesTheServer() {
        MainActivity main = openLoginPanel();
        ((EditText) main.findViewById(R.id.login_account)).setText(newPhone());
        EditText code = main.findViewById(R.id.login_authCode);
        int before = callCount();

        // Five and seventeen characters, one just under and one just over the 6 to 16 range.
        for (String refused : new String[]{"12345", "12345678901234567"}) {
            // Clearing the toasts means each round checks its own message, not the previous
            // round's.
            ShadowToast.reset();
            code.setText(refused);
            main.findViewById(R.id.login_btn).performClick();
            settle(300);
            assertEquals("密码必须在6~16位之间", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(callsOf("Login/login", before).isEmpty());
    }
}
