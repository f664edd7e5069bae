/*
 * Checks the pop-up ad on MainActivity: it shows after sign in with one homeStart call, and the
 * close button hides it and sends an Api/index action with actId=2002. On a fresh start, tapping
 * the ad image opens the product detail for id 3.
 */
package com.tordera.loan.ui2;

import android.content.Intent;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartAdTest extends AppTestCase {

    @Test
    public void thePopUpAdShowsOnceItsImageLoadsClosesAndOpensItsProduct() {
        int since = callCount();
        MainActivity main = signIn(newPhone());
        waitUntil("the ad", () -> shown(main, R.id.rl_ad) && shown(main, R.id.im_close));
        assertEquals(1, callsOf("Home/homeStart", since).size());

        int closed = callCount();
        main.findViewById(R.id.im_close).performClick();
        assertFalse(shown(main, R.id.rl_ad));
        // The trailing & keeps actId=2002 from matching a longer id that starts with the same
        // digits.
        waitUntil("the close action", () -> callsOf("Api/index", closed).stream().anyMatch(c -> c.contains("actId=2002&")));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the ad on the next start", () -> shown(again, R.id.rl_ad));
        again.findViewById(R.id.im_ad).performClick();
        assertFalse(shown(again, R.id.rl_ad));
        // getNextStartedActivity also removes the intent from the shadow's queue, unlike peek.
        Intent product = shadowOf(again).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("3", product.getStringExtra("id"));
        assertTrue(product.getStringExtra("url").endsWith("/web/loan/detail/3"));
    }
}
