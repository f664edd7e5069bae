/*
 * Builds the home screen of a loan app and refreshes its sections as data arrives: banner,
 * countdown clock, scrolling success ticker, recommendations, category entries and product list.
 * onCreateView inflates the layout, wires static views in initViews, then creates and starts a
 * HomePresenter. The on...Loaded methods of HomeDataView each rebuild one section from the data
 * they receive, and most clicks go back to the presenter with a numeric event code. Two Handler
 * chains run side by side: one animates three arrow images every 150 ms, and the other ticks the
 * clock's digit fields once a second. onResume rebuilds the product list and reloads everything
 * once 1800 seconds have passed since the last load.
 */
package com.tordera.loan.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.widget.AutoScrollTextSwitcher;
import com.tordera.loan.widget.BannerView;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.home.callback.HomeDataView;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.model.BannerItem;
import com.tordera.loan.model.Contact;
import com.tordera.loan.model.ListItem;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.UserInfo;
import com.tordera.loan.presenter.HomePresenter;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.ui2.NewEnterActivity;
import com.tordera.loan.ui2.ProductDetailActivity;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.RoundRectDrawable;
import com.tordera.loan.util.ScreenUtil;
import com.squareup.picasso.Picasso;
import com.youth.banner.b_2;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment<HomePresenter> implements HomeDataView {

    /**
     * Last product list after sortByRegisterTime, kept so onResume can rebuild the rows without a
     * new load. It stays null until onLoansLoaded first gets a non-null list.
     */
    private List<LoanProduct> homeItems;

    AutoScrollTextSwitcher broadcastView;

    /**
     * One frame per arrowIndex value 0..4. The last three entries are the same image, so the
     * arrows hold that image at the end of each cycle.
     */
    private int[] arrowResIds = {R.mipmap.arr1, R.mipmap.arr2, R.mipmap.arr3, R.mipmap.arr3, R.mipmap.arr3};
    /**
     * Indexed by digit value, so digitResIds[7] is the image for 7. Both the clock and the
     * im_t0..im_t9 row rely on this order.
     */
    private int[] digitResIds = {R.mipmap.num0, R.mipmap.num1, R.mipmap.num2, R.mipmap.num3, R.mipmap.num4,
            R.mipmap.num5, R.mipmap.num6, R.mipmap.num7, R.mipmap.num8, R.mipmap.num9};
    private ImageView hourTensImage;
    private ImageView hourOnesImage;
    private ImageView minTensImage;
    private ImageView minOnesImage;
    private ImageView secondTensImage;
    private ImageView secondOnesImage;
    private ImageView arrowImage1;
    private ImageView arrowImage2;
    private ImageView arrowImage3;

    /**
     * Clock state as six decimal digits of hh:mm:ss. The seconds and minutes tens stay in 0..5,
     * and every ones digit stays in 0..9. setCountDownTime writes all six fields and
     * countdownRunnable counts them down.
     */
    private int hourTens = 0;
    private int hourOnes = 0;
    private int minTens = 0;
    private int minOnes = 0;
    private int secondTens = 0;
    private int secondOnes = 0;

    /**
     * Time of the last load in epoch seconds, not milliseconds, so onResume can compare it
     * directly against 1800.
     */
    private long lastUpdateTime = 0;

    /**
     * Set by the first tap on v_click and cleared only in onResume, so repeated taps start
     * NewEnterActivity once until the fragment resumes.
     */
    private boolean clickLocked = false;

    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, so both runnables
     * run on that thread.
     */
    private Handler handler = new Handler();
    private int arrowIndex = 0;
    /**
     * Trace of the frames: at index 0 arrowImage1 gets arr1; at 1, arr2 and arr1; at 2, arr3, arr2
     * and arr1; at 3 and 4 the images fill with arr3. A full cycle is five ticks, or 750 ms.
     */
    Runnable arrowRunnable = new Runnable() {
        @Override
        public void run() {
            // arrowIndex is incremented after use, so it reaches 5 here and must wrap before
            // indexing the five-entry array.
            if (arrowIndex > 4) {
                arrowIndex = 0;
            }
            Picasso.with(getActivity()).load(arrowResIds[arrowIndex]).into(arrowImage1);
            // Images 2 and 3 lag one and two steps behind. Just after a wrap they keep their last
            // frame, because a negative index is skipped.
            if (arrowIndex - 1 >= 0) {
                Picasso.with(getActivity()).load(arrowResIds[arrowIndex - 1]).into(arrowImage2);
            }
            if (arrowIndex - 2 >= 0) {
                Picasso.with(getActivity()).load(arrowResIds[arrowIndex - 2]).into(arrowImage3);
            }
            arrowIndex++;
            // Reposts itself every 150 ms until onDestroy removes it.
            handler.postDelayed(this, 150);
        }
    };

    /**
     * True while a countdown chain is posted. onCountDownLoaded checks it so that only one chain
     * runs at a time.
     */
    private boolean countingDown = false;
    private Handler countdownHandler = new Handler();
    /**
     * Takes one second off the clock on each tick, borrowing leftward like a subtraction. Each
     * borrowed digit's image is loaded before the field is corrected, so the ternaries show the
     * wrapped value (9 or 5) when a digit goes negative. Example 01:00:00: the seconds become 59,
     * the minutes borrow to 59, and hourOnes drops to 0, giving 00:59:59.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {

            // The seconds ones digit changes on every tick, so its image is loaded once at the end
            // instead of inside the cascade.
            secondOnes--;
            if (secondOnes < 0) {
                secondOnes = 9;
                secondTens--;

                Picasso.with(getActivity()).load(digitResIds[secondTens < 0 ? 5 : secondTens]).into(secondTensImage);

                if (secondTens < 0) {
                    secondTens = 5;
                    minOnes--;

                    Picasso.with(getActivity()).load(digitResIds[minOnes < 0 ? 9 : minOnes]).into(minOnesImage);

                    if (minOnes < 0) {
                        minOnes = 9;
                        minTens--;

                        Picasso.with(getActivity()).load(digitResIds[minTens < 0 ? 5 : minTens]).into(minTensImage);

                        if (minTens < 0) {
                            minTens = 5;
                            hourOnes--;

                            Picasso.with(getActivity()).load(digitResIds[hourOnes < 0 ? 9 : hourOnes]).into(hourOnesImage);

                            if (hourOnes < 0) {
                                hourOnes = 9;
                                hourTens--;

                                Picasso.with(getActivity()).load(digitResIds[hourTens < 0 ? 5 : hourTens]).into(hourTensImage);

                                // The borrow ran past 00:00:00. Shows zeros, clears countingDown
                                // so onCountDownLoaded can start a new chain, asks the presenter for a
                                // new time and returns without reposting, which stops the tick.
                                if (hourTens < 0) {
                                    hourTens = 0;
                                    setCountDownTime(0);
                                    countingDown = false;

                                    presenter.refreshCountDown();
                                    return;
                                }
                            }
                        }
                    }
                }
            }


            // Set again on every tick, so the flag stays true for as long as the chain keeps
            // reposting.
            countingDown = true;

            Picasso.with(getActivity()).load(digitResIds[secondOnes]).into(secondOnesImage);

            // Reposts itself after 1000 ms. The chain stops only at 00:00:00 or when onDestroy
            // removes it.
            countdownHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Stamps the load time before asking for data, so the 1800-second check in onResume counts
     * from this request. The null check covers calls made before onCreateView has created the
     * presenter.
     */
    public void refreshPage() {
        lastUpdateTime = System.currentTimeMillis() / 1000;
        Logger.logInfo("home main updatePage");
        if (presenter != null) {
            presenter.loadHomeData();
        }
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds, then into tens and ones. For
     * 3725: hour = 1, minute = 62 % 60 = 2, second = 5, which shows 01:02:05. Each digit indexes
     * digitResIds directly. It does not start or stop the countdown chain; a running chain simply
     * keeps counting from these new values.
     */
    public void setCountDownTime(int leftTime) {
        Logger.logInfo("setCountDownTime leftTime = " + leftTime);

        int hour = leftTime / 3600;
        int minute = (leftTime / 60) % 60;
        int second = leftTime % 60;

        hourTens = 0;
        if (hour >= 10) {
            hourTens = hour / 10;
        }
        hourOnes = hour % 10;
        minTens = 0;
        if (minute >= 10) {
            minTens = minute / 10;
        }
        minOnes = minute % 10;
        secondTens = 0;
        if (second >= 10) {
            secondTens = second / 10;
        }
        secondOnes = second % 10;


        Picasso.with(getActivity()).load(digitResIds[hourTens]).into(hourTensImage);
        Picasso.with(getActivity()).load(digitResIds[hourOnes]).into(hourOnesImage);
        Picasso.with(getActivity()).load(digitResIds[minTens]).into(minTensImage);
        Picasso.with(getActivity()).load(digitResIds[minOnes]).into(minOnesImage);
        Picasso.with(getActivity()).load(digitResIds[secondTens]).into(secondTensImage);
        Picasso.with(getActivity()).load(digitResIds[secondOnes]).into(secondOnesImage);
    }

    /**
     * Records the contact details in preferences. Nothing else on this screen displays them.
     */
    @Override
    public void onContactLoaded(Contact contact) {
        Logger.logWarn("setCooperationData  getMail = " + contact.getMail());
        Logger.logWarn("setCooperationData  getWx = " + contact.getWechat());
        // Saves the contact's mail and WeChat under the keys coop_mail and coop_wx.
        PrefsUtil.putPref(getActivity(), "coop_mail", contact.getMail());
        PrefsUtil.putPref(getActivity(), "coop_wx", contact.getWechat());
    }

    /**
     * Appends a percent sign to the rate, so 90 shows as "90%".
     */
    public void setIntroAndRate(String intro, int rate) {
        ((TextView) rootView.findViewById(R.id.tv_introduce)).setText(intro);
        ((TextView) rootView.findViewById(R.id.tv_present)).setText(rate + "%");
    }

    @Override
    public void onRadiosLoaded(List<ListItem> items) {

        // The ticker is configured and started only on the first call. Later calls only replace
        // its text list and click listener.
        if (broadcastView == null) {
            broadcastView = rootView.findViewById(R.id.tv_broadcast);
            broadcastView.setTextStyle(13, 5, getResources().getColor(R.color.grayWord2));
            // 设置停顿时间
            broadcastView.setTextStillTime(5000);
            // 设置动画时间
            broadcastView.setAnimTime(300);

            // 开启自动滚动
            broadcastView.startScrolling();
        }

        List<CharSequence> dataList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Each line reads phone + "在" + lender + "成功下款" + quota + "元". The span offsets below
            // depend on these fixed connector lengths.
            String text = items.get(i).getPhone() + "在" + items.get(i).getLoan().getLender() + "成功下款" + items.get(i).getQuota() + "元";

            // Span offsets follow the pattern phone, one-character connector, lender,
            // four-character phrase, quota, unit. Blue covers the lender from phoneLength + 1. Orange
            // starts at phoneLength + lenderLength + 5, where the quota begins, and runs to the end.
            int phoneLength = items.get(i).getPhone().length();
            int lenderLength = items.get(i).getLoan().getLender().length();
            int textLength = text.length();

            SpannableStringBuilder spanStr = new SpannableStringBuilder(text);
            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.blueWord));
            // Example: with an 11-character phone and a 3-character lender, blue covers 12..15 and
            // orange starts at 11 + 3 + 5 = 19.
            spanStr.setSpan(span, phoneLength + 1, phoneLength + 1 + lenderLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ForegroundColorSpan span2 = new ForegroundColorSpan(getResources().getColor(R.color.orangeWord));
            spanStr.setSpan(span2, phoneLength + lenderLength + 5, textLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            dataList.add(spanStr);
        }

        broadcastView.setTextList(dataList);

        // 设置点击事件
        broadcastView.setOnItemClickListener(new AutoScrollTextSwitcher.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                Logger.logInfo("setBroadcastInfo onItemClick = " + items.get(index).getTitle());
                presenter.openDetail("2017", getActivity(), items.get(index).getLoan());
            }
        });
    }

    /**
     * Shows the new time at once, and starts a chain only when none is running, with its first
     * tick after 100 ms. If a chain is already running, only the digits are reset and it keeps
     * counting from them.
     */
    @Override
    public void onCountDownLoaded(int leftTime) {
        setCountDownTime(leftTime);

        if (!countingDown) {
            countingDown = true;
            countdownHandler.postDelayed(countdownRunnable, 100);
        }
    }

    @Override
    public void onBannersLoaded(List<BannerItem> items) {
        // The height keeps a 750:160 ratio to the screen's short side. For example, 1080 px gives
        // 1080 * 160 / 750 = 230 px.
        BannerView banner = rootView.findViewById(R.id.banner);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtil.getShortSide() * 160 / 750);
        layoutParams.setMargins(0, DensityUtil.dpToPx(6), 0, 0);
        banner.setLayoutParams(layoutParams);
        List<String> mImages = new ArrayList<>();
        List<String> mTitles = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            mImages.add(items.get(i).getImageUrl());
            // Each image gets a single-space title, so the title list is always as long as the
            // image list.
            mTitles.add(" ");
        }

        banner.c(1);
        banner.a(new BannerImageLoader());
        banner.b(mTitles);
        banner.a(b_2.a);
        banner.a(mImages);
        banner.a(5000);
        banner.a(true);
        banner.b(6).a(new com.youth.banner.a.b() {
            @Override
            public void a(int position) {
                // position indexes the items list captured from this call. A tap opens that
                // banner's loan with event "2020".
                presenter.openDetail("2020", getActivity(), items.get(position).getLoan());
            }
        }).a();
    }

    /**
     * Ten static images that each show the digit matching their index, loaded once in initViews.
     */
    private int[] digitViewIds = new int[]{R.id.im_t0, R.id.im_t1, R.id.im_t2, R.id.im_t3,
            R.id.im_t4, R.id.im_t5, R.id.im_t6, R.id.im_t7, R.id.im_t8, R.id.im_t9};

    /**
     * Runs from onCreateView before the presenter is created, so the listeners set here reach the
     * presenter only when clicked.
     */
    @Override
    protected void initViews() {
        for (int i = 0; i < digitViewIds.length; i++) {
            ImageView digitImage = rootView.findViewById(digitViewIds[i]);
            Picasso.with(getActivity()).load(digitResIds[i]).into(digitImage);
        }

        // Sends event "2003" and then opens NewEnterActivity. clickLocked lets only the first tap
        // through until onResume.
        rootView.findViewById(R.id.v_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    ActionSender.sendAction("2003");

                    Intent intent = new Intent(getActivity(), NewEnterActivity.class);
                    startActivity(intent);

                }
            }
        });

        rootView.findViewById(R.id.tv_new_num).setBackgroundDrawable(new RoundRectDrawable(getActivity(), 9, R.color.white));
        rootView.findViewById(R.id.ll_hour).setBackgroundDrawable(new RoundRectDrawable(getActivity(), 3, R.color.black1));
        rootView.findViewById(R.id.ll_min).setBackgroundDrawable(new RoundRectDrawable(getActivity(), 3, R.color.black1));
        rootView.findViewById(R.id.ll_second).setBackgroundDrawable(new RoundRectDrawable(getActivity(), 3, R.color.black1));

        hourTensImage = rootView.findViewById(R.id.im_hour0);
        hourOnesImage = rootView.findViewById(R.id.im_hour1);
        minTensImage = rootView.findViewById(R.id.im_min0);
        minOnesImage = rootView.findViewById(R.id.im_min1);
        secondTensImage = rootView.findViewById(R.id.im_second0);
        secondOnesImage = rootView.findViewById(R.id.im_second1);

        rootView.findViewById(R.id.ll_broadcast).setBackgroundDrawable(new RoundRectDrawable(getActivity(), 16, R.color.white));

        // Asks the presenter for a new set of recommendations and sends event "2018". The result
        // comes back through onRecommendLoaded.
        rootView.findViewById(R.id.tv_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.loadRecommend();
                ActionSender.sendAction("2018");

            }
        });

        // Casting getActivity() to MainActivity means this listener works only while the fragment
        // is hosted by MainActivity; any other host throws ClassCastException on the tap. The tap
        // switches to tab 1 and sends event "2022".
        rootView.findViewById(R.id.ll_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).selectTab(1);
                ActionSender.sendAction("2022");
            }
        });

        // The intro text and the 90% rate are fixed here when the view is built.
        setIntroAndRate("经统计，同时申请以下4家，下款率达", 90);

        arrowImage1 = rootView.findViewById(R.id.im_arr1);
        arrowImage2 = rootView.findViewById(R.id.im_arr2);
        arrowImage3 = rootView.findViewById(R.id.im_arr3);
        // A recreated view takes over the running chain instead of starting a second one.
        handler.removeCallbacks(arrowRunnable);
        handler.postDelayed(arrowRunnable, 100);

    }

    /**
     * The count goes in front of the string resource, giving count followed by that text.
     */
    @Override
    public void onBadgeCountLoaded(int count) {
        String str = count + getString(R.string.online_num2);
        ((TextView) rootView.findViewById(R.id.tv_new_num)).setText(str);
    }

    /**
     * A null list returns early and leaves the current rows in place. Otherwise the container is
     * cleared and refilled, so an empty list leaves it empty.
     */
    @Override
    public void onLoansLoaded(List<LoanProduct> items) {

        if (items == null) {
            return;
        }

        homeItems = ProductDetailActivity.sortByRegisterTime(items);

        LinearLayout llHomeList = rootView.findViewById(R.id.ll_home_list);
        llHomeList.removeAllViews();
        for (int i = 0; i < homeItems.size(); i++) {
            final View vItem = createHomeItemView(homeItems.get(i));
            llHomeList.addView(vItem);

            // Only the last row hides its divider. INVISIBLE keeps the line's space, so every row
            // has the same height.
            if (i == homeItems.size() - 1) {
                vItem.findViewById(R.id.v_bottom_line).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds one product row with a fixed height of 73 dp, a 24 dp icon, tag labels, an amount
     * range and an exam time. A tap opens the product with event "2021".
     */
    private View createHomeItemView(final LoanProduct item) {
        View vItem = View.inflate(getActivity(), R.layout.item_home, null);
        vItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(73)));
        ImageView imgIcon = vItem.findViewById(R.id.im_icon);
        // No icon is loaded for an empty icon URL, so the layout's own image stays.
        if (!TextUtils.isEmpty(item.getIconUrl())) {
            Picasso.with(getActivity()).load(item.getIconUrl()).resize(DensityUtil.dpToPx(24), DensityUtil.dpToPx(24)).into(imgIcon);
        }

        ((TextView) vItem.findViewById(R.id.tv_name)).setText(item.getLender());
        ((TextView) vItem.findViewById(R.id.tv_desc)).setText("");

        LinearLayout linearLayout = vItem.findViewById(R.id.ll_desc);
        linearLayout.removeAllViews();
        // Tags and tag colors pair by index. Tags beyond the color list keep the default
        // text color. Color.parseColor throws IllegalArgumentException on a string it cannot
        // parse.
        for (int i = 0; i < item.getTags().size(); i++) {
            TextView textView = new TextView(getActivity());
            if (i < item.getTagColors().size()) {
                textView.setTextColor(Color.parseColor(item.getTagColors().get(i)));
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setText(item.getTags().get(i));
            linearLayout.addView(textView);
        }

        ((TextView) vItem.findViewById(R.id.tv_money)).setText(item.getMinAmount() + getString(R.string.line) + item.getMaxAmount());
        ((TextView) vItem.findViewById(R.id.tv_time)).setText(item.getExamTime() + getString(R.string.pay));
        vItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("main vItem.setOnClickListener = " + item.getLender());
                presenter.openDetail("2021", getActivity(), item);
            }
        });
        return vItem;
    }

    /**
     * Fills the recommendation row with at most the first four items. A null list is ignored, so
     * the previous row stays.
     */
    @Override
    public void onRecommendLoaded(List<LoanProduct> items) {
        if (items != null) {
            LinearLayout llRecommend = rootView.findViewById(R.id.ll_recommend);
            llRecommend.removeAllViews();
            for (int i = 0; i < items.size() && i < 4; i++) {
                View vRecommendItem = createRecommendView(items.get(i));
                llRecommend.addView(vRecommendItem);
            }
        }
    }

    /**
     * weight 1 with zero width splits the row equally, so four items each take a quarter of it. A
     * tap on ll_item opens the product with event "2019".
     */
    private View createRecommendView(final LoanProduct item) {
        View vItem = View.inflate(getActivity(), R.layout.item_show, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        vItem.setLayoutParams(layoutParams);
        ImageView imIcon = vItem.findViewById(R.id.im_icon);
        if (!TextUtils.isEmpty(item.getIconUrl())) {
            Picasso.with(getActivity()).load(item.getIconUrl()).resize(DensityUtil.dpToPx(52), DensityUtil.dpToPx(52)).into(imIcon);
        }
        ((TextView) vItem.findViewById(R.id.tv_name)).setText(item.getLender());
        vItem.findViewById(R.id.ll_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openDetail("2019", getActivity(), item);
            }
        });
        return vItem;
    }

    /**
     * items is dereferenced at once, so this method needs a non-null list. The entry row is
     * cleared and rebuilt with one view per category.
     */
    @Override
    public void onCategoriesLoaded(List<UserInfo> items) {

        Logger.logInfo("setHomeButton size = " + items.size());
        for (UserInfo item : items) {
            Logger.logInfo("setHomeButton getName = " + item.getName());
        }
        LinearLayout llTopEnter = rootView.findViewById(R.id.ll_top_enter);
        llTopEnter.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            View vCategory = createEnterView(items.get(i), i);
            llTopEnter.addView(vCategory);
        }

    }

    /**
     * index is the category's position in the row and selects its event codes. The view has the
     * same weighted layout as a recommendation item.
     */
    private View createEnterView(UserInfo userInfo, int index) {
        View vItem = View.inflate(getActivity(), R.layout.item_show, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        vItem.setLayoutParams(layoutParams);
        ImageView imIcon = vItem.findViewById(R.id.im_icon);
        if (!TextUtils.isEmpty(userInfo.getIconUrl())) {
            Logger.logInfo("n = " + userInfo.getName() + ",icon = " + userInfo.getIconUrl());
            Picasso.with(getActivity()).load(userInfo.getIconUrl()).resize(DensityUtil.dpToPx(52), DensityUtil.dpToPx(52)).into(imIcon);
        }
        ((TextView) vItem.findViewById(R.id.tv_name)).setText(userInfo.getName());
        vItem.findViewById(R.id.ll_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty web URL opens a web page and skips the product routing below.
                if (!TextUtils.isEmpty(userInfo.getWebUrl())) {
                    presenter.openWebPage("2023", getActivity(), userInfo.getWebUrl(), "");
                } else {
                    String eventStr = "";
                    // Each of positions 0..3 has one code for a single loan and another for
                    // several. For example, index 2 with one loan gives "2014" and opens that
                    // loan's detail page, while three loans give "2013" and open a list page. An
                    // index above 3 keeps the empty code. An empty loanList does nothing on a tap.
                    switch (index) {
                        case 0:
                            eventStr = userInfo.loanList.size() == 1 ? "2010" : "2009";
                            break;
                        case 1:
                            eventStr = userInfo.loanList.size() == 1 ? "2012" : "2011";
                            break;
                        case 2:
                            eventStr = userInfo.loanList.size() == 1 ? "2014" : "2013";
                            break;
                        case 3:
                            eventStr = userInfo.loanList.size() == 1 ? "2016" : "2015";
                            break;
                    }
                    if (userInfo.loanList.size() == 1) {
                        presenter.openDetail(eventStr, getActivity(), userInfo.loanList.get(0));
                    } else if (userInfo.loanList.size() > 1) {
                        presenter.openListPage(eventStr, getActivity(), 0, userInfo.getName(), userInfo.loanList);
                    }
                }
            }
        });
        return vItem;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews must run after rootView is set, since it reads every view from it. The
        // presenter is created only after the views are wired.
        rootView = inflater.inflate(R.layout.fragment_home_main, container, false);

        // Hides the status bar background view below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            rootView.findViewById(R.id.v_status_bk).setVisibility(View.GONE);
        }

        initViews();
        presenter = new HomePresenter(this);
        presenter.start();
        lastUpdateTime = System.currentTimeMillis() / 1000;
        Logger.logInfo("home main onCreateView");
        return rootView;
    }

    /**
     * Stops both Handler chains so neither keeps posting after the fragment is destroyed, then
     * detaches the presenter from this view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(arrowRunnable);
        countdownHandler.removeCallbacks(countdownRunnable);
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * Calls presenter without a null check, so it relies on onCreateView having run first.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("home main onResume");
        presenter.resetBusy();
        // Unlocks v_click so that returning from NewEnterActivity makes it tappable again.
        clickLocked = false;
        // Rebuilds the list from the last loaded products. homeItems is null until the first load,
        // and onLoansLoaded returns early on null.
        onLoansLoaded(homeItems);
        presenter.showCachedList();

        // 1800 seconds is 30 minutes. Past that, the whole page reloads and lastUpdateTime is
        // stamped again.
        if ((System.currentTimeMillis() / 1000 - lastUpdateTime) > 1800L) {
            refreshPage();
        }
    }

    /**
     * Its a method loads a banner image into the given view, resized to 600 x 160 dp. An empty URL
     * loads nothing.
     */
    private class BannerImageLoader extends com.youth.banner.b.a {
        @Override
        public void a(Context context, Object path, ImageView imageView) {
            //Picasso 加载图片简单用法
            Logger.logInfo("displayImage path = " + path);
            // The cast assumes path is a String, as in the image URL list built in
            // onBannersLoaded; anything else throws ClassCastException.
            String url = (String) path;

            if (!TextUtils.isEmpty(url)) {
                Picasso.with(context).load(url).resize(DensityUtil.dpToPx(600), DensityUtil.dpToPx(160)).into(imageView);
            }
        }
    }

}
