/*
 * Adds pull-to-refresh and load-more to a ListView using two plain TextView labels. A touch that
 * starts while the first row is visible records downY. Releasing more than dpToPx(60) below that
 * point sets refreshing and calls onRefresh; the owner ends it with onRefreshComplete. When
 * scrolling stops with the footer visible, onLoadMore is called once, and no further call follows
 * until finishLoadMore or disableLoadMore clears loadingMore.
 */
package com.tordera.loan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.loan.util.DensityUtil;

/**
 * A ListView that refreshes when pulled down from its top and asks for more when scrolled to its
 * end. Position 0 is the pull header; the footer shows the load-more state.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int PULL_DISTANCE_DP = 60;

    private OnRefreshListener listener;
    private final TextView header;
    private final TextView footer;
    /**
     * A value of -1 marks a gesture that did not start at the top, which turns pull handling off
     * for that gesture.
     */
    private float downY = -1;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean loadMoreEnabled = true;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = makeLabel(context, "下拉刷新");
        // Header and footer are added as non-selectable, so the header is position 0 and the
        // footer is at getCount() - 1.
        addHeaderView(header, null, false);
        footer = makeLabel(context, "上拉加载更多");
        addFooterView(footer, null, false);
        setOnScrollListener(this);
    }

    private TextView makeLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, DensityUtil.dpToPx(10), 0, DensityUtil.dpToPx(10));
        label.setText(text);
        return label;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !refreshing) {
                    // Only the label changes while pulling; the list itself scrolls as usual,
                    // since every event still reaches super.
                    header.setText(pulledFarEnough(ev) ? "释放立即刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && !refreshing && pulledFarEnough(ev)) {
                    refreshing = true;
                    header.setText("正在刷新...");
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                // Cleared on every release, so each pull needs a new down event while the top row
                // is visible.
                downY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean pulledFarEnough(MotionEvent ev) {
        return ev.getY() - downY > DensityUtil.dpToPx(PULL_DISTANCE_DP);
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setText("下拉刷新");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer, so the last visible position equals getCount()
        // - 1 only when the footer is on screen. No load starts during a refresh or while another
        // load is running.
        if (scrollState == SCROLL_STATE_IDLE && loadMoreEnabled && !loadingMore && !refreshing
                && getLastVisiblePosition() == getCount() - 1 && listener != null) {
            loadingMore = true;
            footer.setText("正在加载...");
            listener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void finishLoadMore() {
        loadingMore = false;
        // After disableLoadMore, the footer keeps its no-more label here.
        footer.setText(loadMoreEnabled ? "上拉加载更多" : "没有更多了");
    }

    /**
     * No more loads until enableLoadMore, e.g. when the last page came back empty.
     */
    public void disableLoadMore() {
        loadMoreEnabled = false;
        loadingMore = false;
        footer.setText("没有更多了");
    }

    public void enableLoadMore() {
        loadMoreEnabled = true;
        // A load that is already running keeps its loading label until finishLoadMore.
        if (!loadingMore) {
            footer.setText("上拉加载更多");
        }
    }
}
