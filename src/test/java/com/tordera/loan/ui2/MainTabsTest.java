/*
 * Checks the five-menu bottom bar and the back key of the main screen. Each menu tap must leave
 * only its own tab fragment visible, and must colour its label with the primary colour while the
 * rest use blackWord. Pressing back once toasts a hint. A second press within two seconds finishes
 * the screen and kills the process, while a press after 2.1 seconds only toasts again.
 */
package com.tordera.loan.ui2;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainTabsTest extends AppTestCase {

    @Test
    public void eachMenuShowsItsTabAlone() {
        MainActivity main = signIn(newPhone());
        int[] menus = {R.id.ll_menu1, R.id.ll_menu2, R.id.ll_menu3, R.id.ll_menu4, R.id.ll_menu5};
        int[] labels = {R.id.tv_menu1, R.id.tv_menu2, R.id.tv_menu3, R.id.tv_menu4, R.id.tv_menu5};
        // Visits every menu, including a return to the first and a repeat of one already shown.
        for (int chosen : new int[] {1, 2, 3, 4, 0, 2}) {
            main.findViewById(menus[chosen]).performClick();
            settle(100);
            for (int i = 0; i < menus.length; i++) {
                Fragment tab = tab(main, i);
                // A tab fragment not yet created counts as not shown.
                assertEquals("tab " + i + " after menu " + chosen, i == chosen, tab != null && tab.getView().isShown());
                int colour = main.getResources().getColor(i == chosen ? R.color.colorPrimary : R.color.blackWord);
                assertEquals(colour, ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
            }
            // Across the fragment manager's fragments, exactly one is visible after each tap.
            assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(Fragment::isVisible).count());
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity main = signIn(newPhone());
        int toasts = ShadowToast.shownToastCount();

        back(main);
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        // Longer than two seconds, so the next press starts over and toasts again.
        settle(2100);
        back(main);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        back(main);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Sends a full down and up pair, as one key press.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
