/*
 * Shows a paged list of activity entries and opens a tapped entry in WebActivity. onCreate builds
 * the title and the RecyclerView. Then loadData shows the spinner, records the current action
 * count in preferences and asks an ActionModel loader for page 1 with the items list. The loader
 * reports back through onDataLoaded, which refreshes the adapter, scrolls and advances page, and
 * later pages are requested when scrolling stops at the top. The clicked flag blocks a second
 * launch until onResume clears it, and onDestroy cancels the loader.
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
import com.tordera.loan.ui.contract.ActionLoader;
import com.tordera.loan.ui.contract.ItemClickListener;
import com.tordera.loan.ui.contract.PagedListView;
import com.tordera.loan.ui.model.ActionModel;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.ui2.BaseActivity;
import com.tordera.loan.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityListActivity extends BaseActivity implements PagedListView {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * This list is passed to the adapter's constructor and to every loadPage call.
     */
    public List<ContentItem> items = new ArrayList();
    /**
     * Next page to request. It starts at 1 and advances only after a page that reports more data.
     */
    private int page = 1;
    private View spinner;
    private ActionLoader loader;
    private MessageAdapter adapter;
    /**
     * Set on the first item tap so a double tap cannot start WebActivity twice; onResume clears it
     * when the user comes back.
     */
    private boolean clicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitys);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View top = findViewById(R.id.theme_top);
            top.setVisibility(View.GONE);
            RelativeLayout rl = findViewById(R.id.rl_title);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(40.0F));
            rl.setLayoutParams(lp);
        }
        // Order matters: setListeners needs the adapter from initRecycler at once and the loader
        // from loadData on the first idle scroll, so it runs after both.
        initTitle();
        initRecycler();
        loadData();
        setListeners();
    }

    private void initTitle() {
        TextView theme_txt = findViewById(R.id.theme_txt);
        theme_txt.setText(getString(R.string.actionNews));
        LinearLayout theme_back = findViewById(R.id.theme_back);
        theme_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initRecycler() {
        recyclerView = findViewById(R.id.ac_recycler);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Built over items; onDataLoaded refreshes it with notifyDataSetChanged instead of handing
        // it a new list.
        adapter = new MessageAdapter(this, items);

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    private void setListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling settles with the first row at the top, or on an empty list (-1),
                // the next page is requested.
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
                    clicked = true;
                    Intent intent = new Intent(ActivityListActivity.this, WebActivity.class);
                    // The entry's name, url and id travel to WebActivity as the webTitle, webUrl
                    // and webId extras.
                    intent.putExtra("webTitle", item.name);
                    intent.putExtra("webUrl", item.url);
                    intent.putExtra("webId", item.id);
                    startActivity(intent);
                }
            }
        });
    }

    private void loadData() {
        spinner = findViewById(R.id.ac_spin_kit);
        spinner.setVisibility(View.VISIBLE);
        // Stores UserInfo.actionCount, as text, under msgAction each time this list opens.
        PrefsUtil.putPref(this,"msgAction", String.valueOf(UserInfo.actionCount));
        // The loader must exist before the scroll listener can call loadPage on it.
        loader = new ActionModel(this).asLoader();
        loader.loadPage(page, items);
    }
//当新的一空数据被加载的时候，回调此方法
    @Override
    public void onDataLoaded(boolean hasMore, int addedCount) {
        // The spinner hides on an empty page too. The page number stays the same then, so the
        // next idle-at-top scroll retries that page.
        spinner.setVisibility(View.GONE);
        if (adapter != null && hasMore) {
            adapter.notifyDataSetChanged();
            // Scrolls to the first of the older entries, just below the page added at the top.
            recyclerView.smoothScrollToPosition(addedCount);
            page++;
        }
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loader != null) {
            // The null check covers a destroy that happens before loadData has created the loader.
            loader.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables item taps after returning from WebActivity.
        clicked = false;
    }
}
