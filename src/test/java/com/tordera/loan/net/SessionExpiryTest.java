/*
 * Ends the server session without the app knowing, by sending a logout request directly, then
 * checks how the app reacts when its next request meets that ended session. In the first test,
 * tapping the recommendation swap sends one recom call, keeps the old recommendation and shows the
 * login panel with its account field; signing in again hides the panel. The second test sends a
 * raw request through HttpThread and expects the failure code -1 in the callback, along with the
 * login panel.
 */
package com.tordera.loan.net;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net2.HttpRequestTask;
import com.tordera.loan.net2.ResponseCallback;
import com.tordera.loan.ui2.MainActivity;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SessionExpiryTest extends AppTestCase {

    @Test
    public void aReplyThatTheSessionIsGoneShowsTheLoginPanelAgain() {
        String phone = newPhone();
        MainActivity main = signIn(phone);
        View home = tab(main, 0).getView();
        String firstRecommendation = firstRecommendation(home);
        // Ending the session on the server alone must not show the login panel; only the next
        // request that meets it does.
        endSessionOnServer(main);
        assertFalse(shown(main, R.id.rl_login));

        int before = callCount();
        home.findViewById(R.id.tv_change).performClick();
        waitUntil("the login panel", () -> shown(main, R.id.rl_login));

        // Exactly one recom call is sent, the recommendations are left as they were, and the
        // account field shows.
        assertEquals(1, callsOf("Home/recom", before).size());
        assertEquals(firstRecommendation, firstRecommendation(home));
        // The code typed next comes from backend.lastCode for this phone, so the second sign-in
        // uses the code the backend last recorded.
        assertTrue(main.findViewById(R.id.login_account).isShown());

        ((EditText) main.findViewById(R.id.login_authCode)).setText(backend.lastCode(phone));
        main.findViewById(R.id.login_btn).performClick();
        waitUntil("the second sign-in", () -> !shown(main, R.id.rl_login));
    }

    @Test
    public void theRequestThatMeetsTheEndedSessionHearsItFailed() {
        MainActivity main = signIn(newPhone());
        endSessionOnServer(main);
        // An array so the anonymous callback can write to it; it stays 0 until onFailure runs.
        int[] failure = {0};
        Map<String, String> params = new HashMap<>();
        params.put("at", "user/message");
        params.put("keyword", ApiConstants.session);
        HttpThread.execute(params, new ParseCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(int respCode, String content) {
                failure[0] = respCode;
            }
        });
        // The request must end in onFailure with code -1, and that same reply must bring up the
        // login panel.
        waitUntil("the failure", () -> failure[0] == -1);
        assertTrue(shown(main, R.id.rl_login));
    }

    private void endSessionOnServer(MainActivity main) {
        Map<String, String> params = new HashMap<>();
        // TYPE holds the endpoint, and its value ends with "?"; keyword is the session to end.
        params.put("TYPE", "Login/logout?");
        params.put("keyword", ApiConstants.session);
        int before = callCount();
        HttpRequestTask.send(main, params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(int resultCode, String data) {
            }
        });
        // Waits until the logout call is recorded, then settles 200ms so the reply is handled
        // before the test goes on.
        waitUntil("the server's logout", () -> callsOf("Login/logout", before).size() == 1);
        settle(200);
    }

    private static String firstRecommendation(View home) {
        View first = ((ViewGroup) home.findViewById(R.id.ll_recommend)).getChildAt(0);
        return ((TextView) first.findViewById(R.id.tv_name)).getText().toString();
    }
}
