/*
 * Shows newly listed loan products in three swipeable tabs: a recent list, and today's and
 * tomorrow's products grouped by time slot. It also shows a counter of remaining places and lets
 * the user book a daily reminder. onCreate starts a DetailPresenter that reports back through the
 * StatusCallback methods. Each data set lands in a static field, and the pager is built only when
 * all three are present, whichever arrives last. The tab fragments read those static lists and the
 * static presenter directly. Booking schedules a 10:00 alarm and stores today's value from
 * AppUtils.getTodayMmdd, which onCreate compares on later openings to show the booked state for
 * the rest of that day.
 */
package com.tordera.loan.ui2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.download2.GroupedAdapter;
import com.tordera.loan.download2.ItemClickListener;
import com.tordera.loan.download2.RecyclerProductAdapter;
import com.tordera.loan.home.callback.StatusCallback;
import com.tordera.loan.model.KeyValueList;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.Statistics;
import com.tordera.loan.model.TimeSlot;
import com.tordera.loan.presenter.DetailPresenter;
import com.tordera.loan.util.AlarmReceiver;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.RoundRectDrawable;
import com.tordera.loan.util.SettingsStore;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NewEnterActivity extends BaseActivity implements StatusCallback {

    /**
     * Static so that the static PlaceholderFragment can read them. They are never cleared here, so
     * on a later opening older sets may still be present when the first new one arrives. The pager
     * is then built at once and rebuilt as each further set lands.
     */
    private static List<KeyValueList<TimeSlot, LoanProduct>> todayItems;
    private static List<KeyValueList<TimeSlot, LoanProduct>> futureItems;
    private static List<LoanProduct> historyItems;
    /**
     * Static for the same reason; each onCreate replaces it with a presenter built on the new
     * instance.
     */
    private static DetailPresenter newEnterPresenter;
    private RelativeLayout reservationLayout;
    private SectionsPagerAdapter sectionsAdapter;
    private ViewPager viewPager;
    private ArrayList<LinearLayout> tabStrips = new ArrayList<>();
    private ArrayList<PlaceholderFragment> fragments = new ArrayList<>();
    private TabLayout tabLayout;
    /**
     * The pager page shown first: 0 is recent, 1 is today and 2 is tomorrow. It is taken from the
     * setPage extra.
     */
    private int currentPage = 1;
    /**
     * True when the stored reservation date equals today. It disables the booking dialog and greys
     * out the notice.
     */
    private boolean reserved;
    /**
     * Indexed by a decimal digit from 0 to 9, so digitImages[7] is the image for 7.
     */
    private int[] digitImages ={
            R.mipmap.b0, R.mipmap.b1, R.mipmap.b2,R.mipmap.b3,R.mipmap.b4,
            R.mipmap.b5,R.mipmap.b6, R.mipmap.b7,R.mipmap.b8,R.mipmap.b9,
    };
    // Reads the TabLayout's private tab strip by reflection to restyle each tab.
    private void styleTabs(TabLayout tabLayout) {
        Class<?> tabLayoutClass = tabLayout.getClass();
        Field tabStrip = null;
        try {
            // slidingTabIndicator is a private field of the support library's TabLayout, so this depends on
            // that class's internal field name.
            tabStrip = tabLayoutClass.getDeclaredField("slidingTabIndicator");
        } catch (NoSuchFieldException e) {
        }
        tabStrip.setAccessible(true);
        LinearLayout llTabStrip = null;
        try {
            llTabStrip = (LinearLayout) tabStrip.get(tabLayout);
        } catch (IllegalAccessException e) {
        }
        // Cleared first because styleTabs runs again once the pager has its adapter; otherwise the
        // list would also hold the earlier tab views.
        tabStrips.clear();
        // Each child is one tab view, and its child 1 is the tab's TextView. Each tab is given
        // 83dp plus 18dp on both sides, that is 119dp, before weight 1 spreads any spare width.
        int childCount = llTabStrip.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View tabView = llTabStrip.getChildAt(i);
            tabView.setPadding(0, 0, 0, 0);
            LinearLayout linearLayout = (LinearLayout) tabView;
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView tabTextView = (TextView) ((LinearLayout) tabView).getChildAt(1);
            tabStrips.add(linearLayout);

            LinearLayout.LayoutParams layoutParams_txt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tabTextView.setLayoutParams(layoutParams_txt);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dpToPx(83),
                    LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(DensityUtil.dpToPx(18), 0, DensityUtil.dpToPx(18), 0);
            layoutParams.weight = 1;
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.invalidate();
        }
    }

    // Schedules a daily reminder broadcast at 10:00.
    private void scheduleNotification() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Calendar.getInstance uses the default time zone, so 10:00 is local time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        Logger.logInfo("getTimeInMillis = " + calendar.getTimeInMillis());
        long time = calendar.getTimeInMillis();
        // If 10:00 today has already passed, the first alarm moves a day ahead.
        // At 14:30 it first fires at 10:00 tomorrow; at 09:00 it fires at 10:00 today.
        if (time < System.currentTimeMillis()) {
            time += AlarmManager.INTERVAL_DAY;
        }
        Logger.logInfo("current time = " + System.currentTimeMillis());
        Intent i = new Intent(this, AlarmReceiver.class);
        i.setAction("NOTIFICATION");
        // Request code 0 with an equal intent yields the same PendingIntent each time, so booking
        // again replaces the earlier alarm rather than adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Logger.logInfo("setExact ");
            // On API 19 and up only an exact alarm keeps to 10:00; AlarmReceiver arms each next
            // one 24 hours after the last.
            am.setExact(AlarmManager.RTC_WAKEUP, time, sender);
        } else {
            Logger.logInfo("setRepeating ");
            // Below API 19 the system itself repeats the alarm every day.
            am.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, sender);
        }

    }

    @Override
    protected void initViews() {
        ImageView im_back = findViewById(R.id.im_back);
        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout ll_notice = findViewById(R.id.ll_notice);
        ll_notice.setBackgroundDrawable(new RoundRectDrawable(this, 15,
                R.color.white));
        ll_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the reminder is booked today, the notice does nothing. Before that, it
                // opens the booking dialog and sends action 2004.
                if (!reserved){
                    reservationLayout.setVisibility(View.VISIBLE);
                    ActionSender.sendAction("2004");
                }

            }
        });


        viewPager = findViewById(R.id.container);
        // A limit of 3 keeps all three pages alive once they are created, so switching tabs does
        // not rebuild their lists.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        styleTabs(tabLayout);
        reservationLayout = findViewById(R.id.rl_reservation);
        // Tapping the overlay around the dialog closes it.
        reservationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reservationLayout.setVisibility(View.GONE);
            }
        });
        LinearLayout ll_reservation = findViewById(R.id.ll_reservation);
        ll_reservation.setBackgroundDrawable(new RoundRectDrawable(this, 7,
                R.color.white));
        // An empty listener makes the card clickable, so a tap on the card is taken by it and not
        // passed on to the views behind.
        ll_reservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        TextView tv_content1 = findViewById(R.id.tv_content1);
        SpannableStringBuilder spannable = new SpannableStringBuilder(this.getString(R.string.reservation_content1));
        // Colours the first five characters of the string resource, indexes 0 to 4.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orangeWord)),0,5,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv_content1.setText(spannable);
        final RelativeLayout res_ok = findViewById(R.id.rl_res_ok);

        res_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                res_ok.setVisibility(View.GONE);
            }
        });
        final ImageView im_notice = findViewById(R.id.im_notice);
        final TextView tv_notice = findViewById(R.id.tv_notice);
        // Restores the booked look when the screen opens on a day that is already booked.
        if (reserved){
            tv_notice.setText(this.getString(R.string.noticed));
            tv_notice.setTextColor(getResources().getColor(R.color.grayWord2));
            Picasso.with(this).load(R.mipmap.n_ring_dis).into(im_notice);
        }
        TextView tv_reservation_now = findViewById(R.id.tv_reservation_now);
        tv_reservation_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleNotification();
                res_ok.setVisibility(View.VISIBLE);
                reservationLayout.setVisibility(View.GONE);
                // Records the booking after scheduling, and stores today's value so that
                // onCreate's comparison keeps the booked state until the day changes.
                reserved = true;
                SettingsStore.setReservationDate(NewEnterActivity.this, AppUtils.getTodayMmdd());
                tv_notice.setText(NewEnterActivity.this.getString(R.string.noticed));
                tv_notice.setTextColor(getResources().getColor(R.color.grayWord2));
                Picasso.with(NewEnterActivity.this).load(R.mipmap.n_ring_dis).into(im_notice);
            }
        });
    }

    @Override
    public void onStatisticsLoaded(Statistics statistics) {
        Logger.logInfo("setNewEnterInfo getLeftNum = "+statistics.getSurplus());
        Logger.logInfo("setNewEnterInfo getTotalNum = "+statistics.getTotal());
        // The text shows the total, while the digit images show the surplus count.
        String strNum = getString(R.string.left_num1) + statistics.getTotal() + getString(R.string.left_num2);
        TextView tv_num = findViewById(R.id.tv_num);
        tv_num.setText(strNum);
        LinearLayout ll_left = findViewById(R.id.ll_left);
        ll_left.setVisibility(View.VISIBLE);
        ImageView im_1 = findViewById(R.id.im_1);
        // Each image shows one decimal digit of the surplus count, from the ones place in im_1 up
        // to the ten-thousands place in im_5. For 12345, im_1 to im_5 show b5, b4, b3, b2, b1. A
        // count of 123456 shows as 23456.
        Picasso.with(this).load(digitImages[statistics.getSurplus() % 10]).into(im_1);
        ImageView im_2 = findViewById(R.id.im_2);
        Picasso.with(this).load(digitImages[statistics.getSurplus() / 10 % 10]).into(im_2);
        ImageView im_3 = findViewById(R.id.im_3);
        Picasso.with(this).load(digitImages[statistics.getSurplus() / 100 % 10]).into(im_3);
        ImageView im_4 = findViewById(R.id.im_4);
        Picasso.with(this).load(digitImages[statistics.getSurplus() / 1000 % 10]).into(im_4);
        ImageView im_5 = findViewById(R.id.im_5);
        Picasso.with(this).load(digitImages[statistics.getSurplus() / 10000 % 10]).into(im_5);

    }

    @Override
    public void onTodayLoaded(Object object) {
        // Unchecked cast: the object must be a list of time-slot groups, since a wrong type only
        // surfaces when an element is read.
        todayItems = (List<KeyValueList<TimeSlot, LoanProduct>>) object;
        Logger.logInfo("setNewEnterTodayData size = " + todayItems.size());
        refreshPagerIfReady();
    }

    /**
     * Builds a fresh adapter each time it is reached with all three sets present. The current item
     * is set after the adapter, because the pager has no pages before that; with setPage 2 the
     * tomorrow tab opens.
     */
    void refreshPagerIfReady() {
        if (todayItems != null && historyItems != null && futureItems != null) {
            sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(sectionsAdapter);
            viewPager.setCurrentItem(currentPage);
            // The tabs exist only now that the pager has its adapter.
            styleTabs(tabLayout);
        }
    }


    @Override
    public void onHistoryLoaded(Object object) {
        // Unchecked cast like the other two callbacks. The order in which the three callbacks
        // arrive does not matter.
        historyItems = (List<LoanProduct>) object;
        Logger.logInfo("setNewEnterHisData size = " + historyItems.size());
        refreshPagerIfReady();
    }

    @Override
    public void onFutureLoaded(Object object) {
        futureItems = (List<KeyValueList<TimeSlot, LoanProduct>>) object;
        Logger.logInfo("setNewEnterFutureData size = " + futureItems.size());
        refreshPagerIfReady();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_enter);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = findViewById(R.id.v_status_bk);
            v.setVisibility(View.GONE);
        }
        // Defaults to 1, the today tab, when the extra is missing.
        currentPage = getIntent().getIntExtra("setPage", 1);
        Logger.logInfo("......NewEnterActivity setCurrentItem = " + currentPage);
        int reservationDate = SettingsStore.getReservationDate(this);
        int currentDate = AppUtils.getTodayMmdd();
        Logger.logInfo("......NewEnterActivity currentDate = " + currentDate);
        // Any other stored value, including one from an earlier day, leaves booking available.
        if (reservationDate == currentDate) {
            reserved = true;
        } else {
            reserved = false;
        }
        // reserved is set first because initViews reads it. The presenter starts afterwards, so
        // viewPager already exists when a data callback builds the pager.
        initViews();
        newEnterPresenter = new DetailPresenter(this);
        newEnterPresenter.start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_enter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs when returning from a detail page that was opened through this presenter.
        newEnterPresenter.resetBusy();
    }

    /**
     * Pages follow the order of titles: 0 recent, 1 today, 2 tomorrow. This matches the section
     * numbers PlaceholderFragment reads.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        String[] titles = new String[]{"最近上线", "今日上新", "明日预告"};

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for a page that has no fragment yet. Creating
            // page 0 empties the fragments list before the new fragment is added.
            Logger.logInfo("SectionsPagerAdapter getItem = " + position);
            PlaceholderFragment fragment = PlaceholderFragment.newInstance(position);
            if (position == 0) {
                fragments.clear();
            }
            fragments.add(fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Static with a no-argument constructor so the system can recreate it. Its position travels in
     * the arguments bundle, and its data comes from the outer class's static fields.
     */
    public static class PlaceholderFragment extends Fragment {
        private static String ARG_SECTION_NUMBER = "section_number";
        private RecyclerView recyclerView;
        private int sectionNumber;

        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int position) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;
            // Read here and kept for onResume, which runs after the view is made.
            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            if (sectionNumber == 0) {
                rootView = inflater.inflate(R.layout.fragment_new_enter, container, false);
                recyclerView = rootView.findViewById(R.id.recycler_view);
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),1);
                recyclerView.setLayoutManager(layoutManager);
                // A single-column grid over the recent list. A click's group position indexes that
                // list directly and opens the detail with action 2007.
                RecyclerProductAdapter adapter = new RecyclerProductAdapter(getActivity(), historyItems);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int groupPosition, int childPosition) {
                        newEnterPresenter.openDetail("2007", getActivity(), historyItems.get(groupPosition));
                    }
                });
            } else {
                rootView = inflater.inflate(R.layout.fragment_new_enter, container, false);
                recyclerView = rootView.findViewById(R.id.recycler_view);
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),1);
                recyclerView.setLayoutManager(layoutManager);
                // Section 1 reads today's groups and any other section reads tomorrow's. A click
                // picks childPosition within the group at groupPosition; for example, group 1 and
                // child 0 is the first product of the second time slot, opened with action 2008.
                final List<KeyValueList<TimeSlot, LoanProduct>> tmpList = sectionNumber == 1 ? todayItems : futureItems;
                GroupedAdapter adapter = new GroupedAdapter(getActivity(), tmpList);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int groupPosition, int childPosition) {
                        newEnterPresenter.openDetail("2008", getActivity(), tmpList.get(groupPosition).getValues().get(childPosition));
                    }
                });

            }
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Sends 2005 for the recent page and 2006 for tomorrow, while today sends nothing.
            // Pages the pager keeps alive off screen are resumed along with the activity, so this
            // can run for a page that is not on screen.
            switch (sectionNumber) {
                case 0:
                    ActionSender.sendAction("2005");
                    break;
                case 1:
                    break;
                case 2:
                    ActionSender.sendAction("2006");
                    break;
            }

        }
    }

}
