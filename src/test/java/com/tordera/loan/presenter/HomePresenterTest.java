/*
 * Runs HomePresenter against a HomeDataView that records only the countdown seconds and the badge
 * count; both start at -1 so a callback can be detected. The test first waits out a nearby hour
 * change, starts the presenter, and expects badge 2 with a countdown to the next full hour. It
 * then replaces the private countDownItems by reflection with a single slot a minute in the past
 * and calls refreshCountDown, which must request newCutList again and count down to 09:00
 * tomorrow. secondsUntil turns a local date-time into seconds from now.
 */
package com.tordera.loan.presenter;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.home.callback.HomeDataView;
import com.tordera.loan.model.BannerItem;
import com.tordera.loan.model.Contact;
import com.tordera.loan.model.KeyValueList;
import com.tordera.loan.model.ListItem;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.TimeSlot;
import com.tordera.loan.model.UserInfo;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class HomePresenterTest extends AppTestCase {

    /**
     * -1 marks "not called yet", since real values are never negative; the waits below check for a
     * positive badge.
     */
    private int seconds = -1;
    private int badge = -1;

    private final HomeDataView view = new HomeDataView() {
        @Override
        public void onCountDownLoaded(int leftTime) {
            seconds = leftTime;
        }

        @Override
        public void onBadgeCountLoaded(int count) {
            badge = count;
        }

        @Override
        public void onRadiosLoaded(List<ListItem> radios) {
        }

        @Override
        public void onContactLoaded(Contact contact) {
        }

        @Override
        public void onBannersLoaded(List<BannerItem> banners) {
        }

        @Override
        public void onLoansLoaded(List<LoanProduct> loans) {
        }

        @Override
        public void onRecommendLoaded(List<LoanProduct> products) {
        }

        @Override
        public void onCategoriesLoaded(List<UserInfo> categories) {
        }
    };

    @Test
    public void countsDownToTheFirstSlotAheadOrElseToTomorrowsFirstSlot() throws Exception {
        signIn(newPhone());
        awayFromTheHourChange();
        HomePresenter presenter = new HomePresenter(view);
        presenter.start();
        waitUntil("the countdown", () -> badge > 0);
        assertEquals(2, badge);
        // The 5-second tolerance allows for time passing between the reply and the check; for
        // example, at 10:59:30 about 30 seconds are expected.
        assertEquals(secondsUntil(LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1)), seconds, 5);

        TimeSlot past = new TimeSlot();
        past.setTimestamp(System.currentTimeMillis() / 1000 - 60);
        // The field name must match the private field in HomePresenter, or getDeclaredField
        // throws.
        Field slots = HomePresenter.class.getDeclaredField("countDownItems");
        slots.setAccessible(true);
        slots.set(presenter, new ArrayList<>(Collections.singletonList(
                new KeyValueList<TimeSlot, LoanProduct>(past, Collections.singletonList(new LoanProduct())))));
        // Reset so that the wait below ends only on a new callback.
        badge = -1;
        int before = callCount();
        presenter.refreshCountDown();
        waitUntil("tomorrow's countdown", () -> badge > 0);
        assertEquals(1, callsOf("Home/newCutList", before).size());
        assertEquals(2, badge);
        // With its only slot in the past, the countdown must target 09:00 the next day.
        assertEquals(secondsUntil(LocalDate.now().plusDays(1).atTime(9, 0)), seconds, 5);
    }

    private static long secondsUntil(LocalDateTime time) {
        // Converts the local time in the system zone to epoch seconds and subtracts the current
        // second.
        return time.atZone(ZoneId.systemDefault()).toEpochSecond() - System.currentTimeMillis() / 1000;
    }

    /** The server and the app each read the clock: keep the hour from turning between them. */
    private static void awayFromTheHourChange() throws InterruptedException {
        // With 2 seconds left, the test sleeps 3 seconds and starts just past the hour.
        long left = secondsUntil(LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1));
        if (left < 3) {
            Thread.sleep((left + 1) * 1000);
        }
    }
}
