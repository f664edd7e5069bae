/*
 * Checks the fifth tab of MainActivity after sign-in. Its WebView loads the backend's Credit page,
 * and its JavaScript bridge sends action 7005 when changeReg is called. Its WebViewClient takes
 * over a product detail link and starts ProductDetailActivity with that URL.
 */
package com.tordera.loan.home;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.ui2.ProductDetailActivity;

import org.junit.Test;

import java.lang.reflect.Method;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CreditFragmentTest extends AppTestCase {

    @Test
    public void loadsTheCreditPageReportsItsRegistrationAndHandsLinksToTheProductPage() throws Exception {
        MainActivity main = signIn(newPhone());
        main.findViewById(R.id.ll_menu5).performClick();
        settle(100);
        // Tab tags count from zero, so the fifth menu's fragment is mainTab4.
        WebView page = tab(main, 4).getView().findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:" + backend.port() + "/web/Credit/index", shadowOf(page).getLastLoadedUrl());

        int since = callCount();
        Object bridge = shadowOf(page).getJavascriptInterface("AndroidWebView");
        // Reflection reaches the bridge without knowing its type; WebView exposes only methods
        // that carry JavascriptInterface to page script, so the annotation check matters.
        Method changeReg = bridge.getClass().getMethod("changeReg");
        assertTrue(changeReg.isAnnotationPresent(JavascriptInterface.class));
        changeReg.setAccessible(true);
        changeReg.invoke(bridge);
        waitUntil("the action", () -> !callsOf("Api/index", since).isEmpty());
        assertTrue(callsOf("Api/index", since).get(0).contains("actId=7005&"));

        String link = "http://127.0.0.1:" + backend.port() + "/web/loan/detail/4";
        // True means the app handles the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(link, product.getStringExtra("url"));
    }
}
