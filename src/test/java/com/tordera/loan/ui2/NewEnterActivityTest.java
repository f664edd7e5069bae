/*
 * Covers the new-product screen reached from the home tab: a three-page pager of recent, today and
 * tomorrow products, and a daily reminder. The first test reads each page's rows through a fresh
 * holder per position, where header rows show a time and a product count. It checks that the
 * header text totals today's product rows. The second test reserves a reminder and checks for an
 * exact wake-up alarm at the next 10:00 local time. Firing that alarm must post notification 1001,
 * which opens this screen, and must leave one alarm set a day later.
 */
package com.tordera.loan.ui2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.util.AlarmReceiver;
import com.tordera.loan.util.DensityUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewEnterActivityTest extends AppTestCase {

    @Test
    public void showsRecentTodayAndTomorrowWithTodaysCount() {
        MainActivity main = signIn(newPhone());
        tab(main, 0).getView().findViewById(R.id.v_click).performClick();
        NewEnterActivity newProducts = follow(main, NewEnterActivity.class);
        ViewPager pager = newProducts.findViewById(R.id.container);
        // Waits for the adapter and for the page 2 fragment to have a view.
        waitUntil("the three pages", () -> pager.getAdapter() != null && page(newProducts, 2) != null);
        settle(100);

        // The pager opens on today's page.
        assertEquals(1, pager.getCurrentItem());
        LinearLayout tabs = (LinearLayout) ((TabLayout) newProducts.findViewById(R.id.tabs)).getChildAt(0);
        // The third tab's width is 83 dp, converted to pixels with DensityUtil.
        assertEquals(DensityUtil.dpToPx(83), tabs.getChildAt(2).getLayoutParams().width);
        assertEquals("最近上线 今日上新 明日预告", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        assertEquals("[云朵借, 平安小贷, 速借宝, 万家借, 小鹿贷]", rows(page(newProducts, 0)).toString());
        // Each time header is followed by as many product rows as its count: 2, 1 and 2.
        assertEquals("[09:00  2款, 及时雨, 好借钱, 10:00  1款, 信用钱包, 14:00  2款, 星辰分期, 鑫易贷]", rows(page(newProducts, 2)).toString());
        int today = 0;
        for (String row : rows(page(newProducts, 1))) {
            // Rows ending in 款 are time headers, so only product rows are counted.
            today += row.endsWith("款") ? 0 : 1;
        }
        assertTrue(today > 0);
        assertEquals("今日共上新" + today + "款", ((TextView) newProducts.findViewById(R.id.tv_num)).getText().toString());
    }

    @Test
    public void reservesADailyTenOClockReminderThatPostsItsNotificationAndRearms() throws Exception {
        MainActivity main = signIn(newPhone());
        tab(main, 0).getView().findViewById(R.id.v_click).performClick();
        NewEnterActivity newProducts = follow(main, NewEnterActivity.class);
        newProducts.findViewById(R.id.ll_notice).performClick();
        // Tapping the notice row shows the reservation panel.
        assertTrue(shown(newProducts, R.id.rl_reservation));
        newProducts.findViewById(R.id.tv_reservation_now).performClick();

        assertEquals("已预约", ((TextView) newProducts.findViewById(R.id.tv_notice)).getText().toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) newProducts.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, reminder.getType());
        // A window length of 0 means an exact alarm.
        assertEquals(0, reminder.getWindowLengthMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder.getTriggerAtMs());
        // Milliseconds since local midnight must be 10 × 3,600,000 = 36,000,000, which is exactly
        // 10:00:00.000.
        assertEquals(10 * 3600000, at.get(Calendar.HOUR_OF_DAY) * 3600000 + at.get(Calendar.MINUTE) * 60000 + at.get(Calendar.SECOND) * 1000 + at.get(Calendar.MILLISECOND));
        long wait = reminder.getTriggerAtMs() - System.currentTimeMillis();
        // It is the next 10:00, at most one day ahead.
        assertTrue(wait > 0 && wait <= 24 * 3600000);
        assertEquals("NOTIFICATION", shadowOf(reminder.operation).getSavedIntent().getAction());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());

        // Firing delivers the NOTIFICATION intent to AlarmReceiver, which must post the
        // notification and set the next alarm.
        alarms.fireAlarm(reminder);
        settle(100);
        Notification posted = shadowOf((NotificationManager) newProducts.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        assertEquals(NewEnterActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm next = alarms.getScheduledAlarms().get(0);
        // The next alarm counts elapsed time since boot and falls 24 h from now, within one
        // second.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
        assertEquals(SystemClock.elapsedRealtime() + 24 * 3600000, next.getTriggerAtMs(), 1000);
    }

    /**
     * Finds the page fragment whose section_number argument matches and that has a view, and
     * returns null until one does.
     */
    private static RecyclerView page(NewEnterActivity activity, int section) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewEnterActivity.PlaceholderFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("section_number") == section) {
                return fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creating and binding a holder per position reads every row, not only those laid out
            // on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView name = holder.itemView.findViewById(R.id.tv_name);
            // Header rows have no tv_name, so their tv_time text is used instead.
            rows.add((name != null ? name : (TextView) holder.itemView.findViewById(R.id.tv_time)).getText().toString());
        }
        return rows;
    }
}
