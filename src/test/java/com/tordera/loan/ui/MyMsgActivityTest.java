/*
 * Checks the message centre reached from the fourth main tab: its red dot, the new-marks on the
 * notice and activity icons, and the two lists behind them. Each list is paged through with
 * pageThrough, which drags the list downward at its top to load the next page. It also checks
 * which page numbers the user/notice or user/Active requests asked for. Returning to a screen is
 * simulated by a pause and a resume, after which the marks and the dot must have cleared. The
 * default time zone is moved so that 24-hour formatting shows, and it is restored after each test.
 */
package com.tordera.loan.ui;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.ui.bean.ContentItem;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.util.ServerUrls;

import org.junit.After;
import org.junit.Test;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MyMsgActivityTest extends AppTestCase {

    /**
     * Captured when the test instance is built, before the test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void newNoticesAndActivitiesAreMarkedUntilReadAndLoadPageByPage() {
        // A zone where it is now 23:xx: the stand-in's notices and activities then fall in the
        // afternoon or evening, which a 12-hour clock shows as morning.
        int hour = Instant.now().atOffset(ZoneOffset.UTC).getHour();
        // Offset = floorMod(35 − UTC hour, 24) − 12. At 05:xx UTC that is floorMod(30, 24) − 12 =
        // −6, and 05:xx at UTC−6 is 23:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(35 - hour, 24) - 12)));
        MainActivity main = signIn(newPhone());
        View user = openTab(main, 3);
        // Before any message is read, the user tab shows its dot.
        assertTrue(user.findViewById(R.id.im_dot).isShown());

        user.findViewById(R.id.iv_msg).performClick();
        MyMsgActivity msg = follow(main, MyMsgActivity.class);
        waitUntil("both icons marked new", () -> markedNew(msg, R.id.myMsg_notification) && markedNew(msg, R.id.myMsg_action));

        int since = callCount();
        ((View) msg.findViewById(R.id.myMsg_notification).getParent()).performClick();
        NotificationActivity notices = follow(msg, NotificationActivity.class);
        // Seven notices: a full first page of five and a second page of two.
        pageThrough(notices, R.id.notification_recycler, notices.items, "user/notice", 7, since);
        comeBackTo(msg);
        // Only the list that was opened loses its mark; the activities stay marked new.
        waitUntil("notices marked read", () -> !markedNew(msg, R.id.myMsg_notification));
        assertTrue(markedNew(msg, R.id.myMsg_action));

        since = callCount();
        ((View) msg.findViewById(R.id.myMsg_action).getParent()).performClick();
        ActivityListActivity activities = follow(msg, ActivityListActivity.class);
        // Six activities: five on the first page and one on the second.
        pageThrough(activities, R.id.ac_recycler, activities.items, "user/Active", 6, since);
        comeBackTo(msg);
        waitUntil("activities marked read", () -> !markedNew(msg, R.id.myMsg_action));

        comeBackTo(main);
        // With both lists read, the tab dot is hidden.
        assertFalse(user.findViewById(R.id.im_dot).isShown());
    }

    /**
     * Shows the first page, loads the next one each time the list settles at its top, stops at an
     * empty page, shows an item's time on a 24-hour clock, and opens a tapped item in WebActivity.
     */
    private void pageThrough(Activity screen, int listId, List<ContentItem> items, String action, int total, int since) {
        RecyclerView list = screen.findViewById(listId);
        // The first page must hold five items and already be laid out.
        waitUntil("the first page", () -> items.size() == 5 && list.getChildCount() > 0);
        // The first request asks for page 1.
        assertTrue(callsOf(action, since).get(0).contains("page=1"));
        pullToTop(list);
        waitUntil("the second page", () -> items.size() == total);
        pullToTop(list);
        // A third pull asks for page 3, which adds nothing, since the count stays at total.
        waitUntil("a third page", () -> callsOf(action, since).toString().contains("page=3"));
        settle(300);
        // After that empty page another pull must not request page 4, so paging stops once a page
        // comes back empty.
        pullToTop(list);
        settle(300);
        assertEquals(total, items.size());
        assertFalse(callsOf(action, since).toString().contains("page=4"));

        View row = list.getChildAt(0);
        String id = ((TextView) row.findViewById(R.id.item_msg_title)).getText().toString();
        String name = ((TextView) row.findViewById(R.id.item_msg_content)).getText().toString();
        long sent = items.get(list.getChildAdapterPosition(row)).timestamp;
        // HH is a 24-hour hour, and with the zone set above an afternoon or evening item would
        // read differently on a 12-hour clock.
        assertEquals(DateUtil.formatTime("MM.dd HH:mm", sent),
                ((TextView) row.findViewById(R.id.item_msg_time)).getText().toString());
        // Opens the first visible row. Its item_msg_content text must become the web title, and
        // the loaded URL must end with its item_msg_title text.
        row.findViewById(R.id.item_layout).performClick();
        WebActivity web = follow(screen, WebActivity.class);
        assertEquals(name, ((TextView) web.findViewById(R.id.theme_txt)).getText().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ServerUrls.ddmBaseUrl) && url.endsWith(id));
    }

    /**
     * Waits 300 ms, then drags from y 10 to y 3000: one down event, 30 moves in 100 px steps timed
     * t+100 to t+3000 ms, and an up event at t+4000 ms.
     */
    private static void pullToTop(RecyclerView list) {
        settle(300);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 100; y <= 3000; y += 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 10, 3000, 0));
    }

    /**
     * Pausing before resuming runs the screen's onResume again, as when returning from a child
     * screen, and the 50 ms settle lets what it starts run.
     */
    private static void comeBackTo(Activity screen) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        settle(50);
    }

    /**
     * The new-message icon is the only one Picasso resizes to 20 px.
     */
    private static boolean markedNew(Activity screen, int iconId) {
        ImageView icon = screen.findViewById(iconId);
        // Assumes the icon already holds a bitmap drawable; any other width means the read mark.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 20;
    }
}
