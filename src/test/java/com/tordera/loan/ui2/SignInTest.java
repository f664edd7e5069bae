package com.tordera.loan.ui2;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.net2.ApiConstants;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class SignInTest extends AppTestCase {

    @Test
    public void signsInWithTheSmsCodeKeepsTheSessionAndBuildsAllTabs() {
        String phone = newPhone();
        MainActivity main = signIn(phone);

        assertFalse(shown(main, R.id.rl_login));
        assertEquals(ApiConstants.session, PrefsUtil.getPref(main, "session"));
        assertEquals(phone, PrefsUtil.getPref(main, "account"));
        int[] menus = {R.id.ll_menu2, R.id.ll_menu3, R.id.ll_menu4, R.id.ll_menu5, R.id.ll_menu1};
        for (int i = 0; i < menus.length; i++) {
            main.findViewById(menus[i]).performClick();
            settle(100);
            assertNotNull(tab(main, (i + 1) % 5).getView());
        }
    }
}
