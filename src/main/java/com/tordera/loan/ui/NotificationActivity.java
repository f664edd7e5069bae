/*
 * Shows the system notification list in pages and opens a tapped entry in WebActivity. loadData
 * shows the spinner, stores UserInfo.notificationCount under msgNotification and asks a
 * MyNotifiModel loader for page 1 with the items list. The loader calls back into onDataLoaded,
 * which refreshes the adapter, scrolls and advances page. An idle scroll at the top asks for the
 * next page, the clicked flag blocks repeated launches until onResume, and onDestroy cancels the
 * loader.
 */
package com.tordera.loan.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.web.adapter.MessageAdapter;
import com.tordera.loan.ui.bean.ContentItem;
import com.tordera.loan.ui.bean.UserInfo;
import com.tordera.loan.ui.contract.ItemClickListener;
import com.tordera.loan.ui.contract.NoticeLoader;
import com.tordera.loan.ui.contract.PagedListView;
import com.tordera.loan.ui.model.MyNotifiModel;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.ui2.BaseActivity;
import com.tordera.loan.util.DensityUtil;

import java.util.ArrayList;

public class NotificationActivity extends BaseActivity implements PagedListView {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MessageAdapter adapter;
    /**
     * Raw list passed both to the adapter's constructor and to each loadPage call.
     */
    public ArrayList items = new ArrayList<>();
    /**
     * Page to request next; it starts at 1 and advances only after a page that reports more data.
     */
    private int page = 1;
    /**
     * Blocks a second WebActivity launch; it is set after startActivity and cleared in onResume.
     */
    private boolean clicked = false;
    private View spinner;
    private NoticeLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View top = findViewById(R.id.theme_top);
            top.setVisibility(View.GONE);
            RelativeLayout rl = findViewById(R.id.rl_title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(40.0F));
            rl.setLayoutParams(lp);
        }
        // setListeners comes last because it needs the adapter from initRecycler and the loader
        // from loadData.
        initTitle();
        initRecycler();
        loadData();
        setListeners();
    }

    private void initTitle() {
        TextView theme_txt = findViewById(R.id.theme_txt);
        theme_txt.setText(getString(R.string.notificationSystem));
        LinearLayout theme_back = findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void initRecycler() {
        recyclerView = findViewById(R.id.notification_recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new MessageAdapter(this, items);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void setListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling settles, a first visible position of 0, or -1 on an empty list,
                // requests the page held in page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    if (firstVisibleItemPosition <= 0) {
                        loader.loadPage(page, items);
                    }
                }
            }
        });
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, ContentItem item) {
                if (!clicked) {
                    Intent intent = new Intent(NotificationActivity.this, WebActivity.class);
                    intent.putExtra("webTitle", item.name);
                    intent.putExtra("webUrl", item.url);
                    intent.putExtra("webId", item.id);
                    startActivity(intent);
                    clicked = true;
                }
            }
        });
    }

    private void loadData() {
        spinner = findViewById(R.id.notifi_spin_kit);
        spinner.setVisibility(View.VISIBLE);
        // Writes the notification count, as text, under msgNotification each time the screen
        // opens.
        PrefsUtil.putPref(this, "msgNotification", String.valueOf(UserInfo.notificationCount));
        // Kept in a field so the scroll listener can request later pages and onDestroy can cancel
        // it.
        loader = new MyNotifiModel(this).asLoader();
        loader.loadPage(page, items);
    }

    @Override
    public void onDataLoaded(boolean hasMore, int addedCount) {
        // The spinner hides on an empty page too. page advances only for a page with items, so an
        // empty page is requested again.
        spinner.setVisibility(View.GONE);
        if (adapter != null && hasMore) {
            adapter.notifyDataSetChanged();
            // addedCount is used as the target position: after a page of 10, the list glides to
            // index 10.
            recyclerView.smoothScrollToPosition(addedCount);
            page ++;
        }
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loader != null) {
            // The null check covers a destroy that happens before loadData has created the loader.
            loader.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Allows item taps again after returning from WebActivity.
        clicked = false;
    }
}
