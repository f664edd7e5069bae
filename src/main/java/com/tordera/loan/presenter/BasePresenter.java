/*
 * Shared base for the presenters: it holds the model and a weak reference to the view, and offers
 * helpers that open product detail and list screens. A public busy flag blocks a second navigation
 * until resetBusy clears it, so each open method sets it and a caller must reset it, for instance
 * when its screen is shown again. The static currentItem is shared by all presenters and holds the
 * last product opened in detail. Subclasses call attachView in their constructor, and start runs
 * their onCreate.
 */
package com.tordera.loan.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tordera.loan.api.ActionSender;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.net.ResponseParser;
import com.tordera.loan.ui2.ApplyRecordActivity;
import com.tordera.loan.ui2.BrowseHistoryActivity;
import com.tordera.loan.ui2.ProductDetailActivity;
import com.tordera.loan.ui2.ProductListActivity;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BasePresenter<M,V> {
    /**
     * Weak, so the presenter does not keep the view alive; getView returns null once the view is
     * collected or detached.
     */
    WeakReference<V> viewRef;
    M model;
    public boolean busy = false;
    /**
     * Static, so every presenter instance sees the same last-opened item; it starts as an empty
     * product rather than null.
     */
    public static LoanProduct currentItem = new LoanProduct();
    /**
     * Called by each subclass constructor; a second call replaces the earlier model and view.
     */
    void attachView (M model,V view) {
        this.model  = model;
        viewRef = new WeakReference<>(view);
    }
    protected V getView() {
        return isViewAttached()?viewRef.get():null;
    }

    /**
     * Sends the action for staType, then opens the detail screen with only a URL and title; an
     * empty URL or a set busy flag returns before anything is sent.
     */
    public void openWebPage(String staType,Context context, String url, String title){
        if (TextUtils.isEmpty(url)||busy) return;
        ActionSender.sendAction(staType);
        busy = true;
        Intent intent = new Intent(context, ProductDetailActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("name", title);
        context.startActivity(intent);
    }
    public boolean openListPage(String staType, Context context, int type, String title, List<LoanProduct> list) {
        if (busy)
            return false;
        ActionSender.sendAction(staType);
        busy = true;
        Intent intent = new Intent(context, ProductListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        // The list screen gets staType plus one as its own action type, e.g. "3001" becomes
        // "3002"; staType must parse as an integer or Integer.valueOf throws
        // NumberFormatException.
        intent.putExtra("sta_type", String.valueOf(Integer.valueOf(staType) + 1));
        // The cast needs list to be an ArrayList at runtime, otherwise a ClassCastException is
        // thrown.
        intent.putParcelableArrayListExtra("list", (ArrayList) list);
        context.startActivity(intent);
        return true;
    }

    public boolean openDetail(String staType,Context context, LoanProduct item){
        // An item with no URL is never opened, because that value is sent as the page
        // URL.
        if (TextUtils.isEmpty(item.getUrl()) || busy) {
            return false;
        }
        currentItem = item;
        ActionSender.sendAction(staType, item.getProductId());
        busy = true;
        Intent intent = new Intent(context, ProductDetailActivity.class);
        // A non-empty register URL for this product replaces the URL on the item object itself, so
        // the change stays on currentItem too.
        String tempUrl = ApplyRecordActivity.getRegisterUrl(item.getProductId());
        if (!TextUtils.isEmpty(tempUrl)) {
            item.setUrl(tempUrl);
        }

        intent.putExtra("id", item.getProductId());
        intent.putExtra("url", item.getUrl());
        intent.putExtra("icon_url", item.getIconUrl());
        intent.putExtra("name", item.getLender());
        intent.putExtra("sta_type", staType);
        intent.putExtra("func", item.getCodes());
        intent.putExtra("put_func", item.getPutCode());
        // Action type 8001 marks the detail page as opened from an ad.
        if ("8001".equals(staType))
            intent.putExtra("is_ad", true);
        context.startActivity(intent);

        // Only openDetail and openDetailWithUrl record history; openWebPage does not.
        saveRecord(context, item);
        return true;
    }
    /**
     * Like openDetail, but shows couponUrl and skips the registered-URL lookup and the ad flag; it
     * still requires a URL.
     */
    public boolean openDetailWithUrl(String staType,Context context, LoanProduct item,String couponUrl){
        if (TextUtils.isEmpty(item.getUrl()) || busy) {
            return false;
        }
        currentItem = item;
        ActionSender.sendAction(staType, item.getProductId());
        busy = true;

        Intent intent = new Intent(context, ProductDetailActivity.class);
        intent.putExtra("id", item.getProductId());
        intent.putExtra("url", couponUrl);
        intent.putExtra("icon_url", item.getIconUrl());
        intent.putExtra("name", item.getLender());
        intent.putExtra("sta_type", staType);
        intent.putExtra("func", item.getCodes());
        intent.putExtra("put_func", item.getPutCode());
        context.startActivity(intent);

        saveRecord(context, item);
        return true;
    }
    // Moves the item to the front of the account's stored browse history.
    private void saveRecord(Context context, LoanProduct currentItem) {
        // The static browse list is loaded lazily from the store under "recordList" plus the saved
        // account, so only the first call reads storage and later calls reuse memory.
        if (BrowseHistoryActivity.browseRecords == null) {
            // The context must be an Activity here, because it is cast for PrefsUtil.getPref.
            String recordJson = SettingsStore.getString(context, "recordList" + PrefsUtil.getPref((Activity) context, "account"));
            BrowseHistoryActivity.browseRecords = ResponseParser.parseProducts(recordJson);
        }
        // Only the first entry with the same product id is removed, so an item opened again ends
        // up once, at the front.
        for (int i = 0; i < BrowseHistoryActivity.browseRecords.size(); i++) {
            if (currentItem.getProductId().equals(BrowseHistoryActivity.browseRecords.get(i).getProductId())) {
                BrowseHistoryActivity.browseRecords.remove(i);
                break;
            }
        }
        // Browse time is in milliseconds, and the whole list is written back to storage on every
        // open.
        currentItem.setBrowseTime(System.currentTimeMillis());
        BrowseHistoryActivity.browseRecords.add(0, currentItem);
        SettingsStore.putString(context, "recordList" + PrefsUtil.getPref((Activity) context, "account"), AppUtils.productsToJson(BrowseHistoryActivity.browseRecords));
    }

    /**
     * False when no view was attached, after detachView, or once the view has been garbage
     * collected.
     */
    boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }

    private void clearViewRef(){
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }
    /**
     * Afterwards every isViewAttached check fails, so pending callbacks skip the view.
     */
    public void detachView(){
        clearViewRef();
    }
    public void resetBusy(){
        busy = false;
    }
    /**
     * Starts the presenter: onCreate sends its first requests.
     */
    public void start(){
        onCreate();
    }
    /**
     * Does nothing by default; subclasses override it to start their requests.
     */
    public void onCreate(){
    }
}
