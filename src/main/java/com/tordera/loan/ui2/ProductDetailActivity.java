package com.tordera.loan.ui2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tordera.loan.MainApplication;
import com.tordera.loan.R;
import com.tordera.loan.home.callback.ItemCallback;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.Notification;
import com.tordera.loan.net.ResponseParser;
import com.tordera.loan.presenter.BasePresenter;
import com.tordera.loan.presenter.RecordPresenter;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The product page: the lender's page in a WebView, and the apply button. Applying records the
 * product with the time, asks the server for its download (Loan/collect) and opens the apply
 * records, where the download starts.
 */
public class ProductDetailActivity extends BaseActivity implements ItemCallback {

    /**
     * Icons of the recently online products, filled by HomePresenter.
     */
    public static List<String> iconUrls = new ArrayList<>();
    /**
     * The products this account applied for here: product id and time of applying. Read from
     * the settings when first needed; null again when the account changes.
     */
    public static List<Notification> registeredProducts;

    private String productId;
    private RecordPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        productId = getIntent().getStringExtra("id");
        presenter = new RecordPresenter(this);
        initViews();
    }

    @Override
    void initViews() {
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("name"));
        final View loading = findViewById(R.id.loading_web);
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loading.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
        View apply = findViewById(R.id.tv_apply);
        // Web pages opened without a product have nothing to apply for.
        apply.setVisibility(TextUtils.isEmpty(productId) ? View.GONE : View.VISIBLE);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(productId);
                presenter.submitCollect(productId, PrefsUtil.getPref(ProductDetailActivity.this, "account"));
            }
        });
    }

    /**
     * The download info of the product applied for is kept on the product opened, which the apply
     * records take over by its id.
     */
    @Override
    public void onItemReceived(LoanProduct info) {
        LoanProduct item = BasePresenter.currentItem;
        item.setApkUrl(info.getApkUrl());
        item.setApkSize(info.getApkSize());
        item.setPackageName(info.getPackageName());
        if (!TextUtils.isEmpty(info.getUrl())) {
            item.setUrl(info.getUrl());
        }
        // 1 offers the download; 0, a product without an APK, only its page.
        item.setDownloadState(TextUtils.isEmpty(info.getApkUrl()) ? 0 : 1);
        Intent intent = new Intent(this, ApplyRecordActivity.class);
        intent.putExtra("download_id", productId);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    private static String registerKey(Context context) {
        return "registerList" + PrefsUtil.getPref(context, "account");
    }

    private static List<Notification> registered() {
        if (registeredProducts == null) {
            Context context = MainApplication.getAppContext();
            registeredProducts = ResponseParser.parseRecords(SettingsStore.getString(context, registerKey(context)));
        }
        return registeredProducts;
    }

    /**
     * When the product was applied for, 0 when it wasn't.
     */
    private static long registerTime(LoanProduct product) {
        for (Notification record : registered()) {
            if (record.getProductId().equals(product.getProductId())) {
                return record.getTime();
            }
        }
        return 0;
    }

    private void register(String id) {
        List<Notification> records = registered();
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getProductId().equals(id)) {
                records.remove(i);
                break;
            }
        }
        Notification record = new Notification();
        record.setProductId(id);
        record.setTime(System.currentTimeMillis());
        records.add(record);
        SettingsStore.putString(this, registerKey(this), AppUtils.registrationsToJson(records));
    }

    /**
     * A new list: the products not applied for, in their order, then those applied for, the
     * earliest application first.
     */
    public static List<LoanProduct> sortByRegisterTime(List<LoanProduct> list) {
        List<LoanProduct> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<LoanProduct>() {
            @Override
            public int compare(LoanProduct p1, LoanProduct p2) {
                return Long.compare(registerTime(p1), registerTime(p2));
            }
        });
        return sorted;
    }

    /**
     * The list to show: each product applied for gives its place to the next product of
     * replaceList that isn't applied for or shown already. When none is left, keepUnreplaced
     * keeps the product in its place, otherwise it leaves the list. Null when list is null.
     */
    public static List<LoanProduct> buildShowList(List<LoanProduct> list, List<LoanProduct> replaceList, boolean keepUnreplaced) {
        if (list == null) {
            return null;
        }
        List<LoanProduct> spares = new ArrayList<>();
        for (int i = 0; replaceList != null && i < replaceList.size(); i++) {
            LoanProduct spare = replaceList.get(i);
            if (registerTime(spare) == 0 && !containsId(list, spare.getProductId())) {
                spares.add(spare);
            }
        }
        List<LoanProduct> shown = new ArrayList<>();
        for (LoanProduct product : list) {
            if (registerTime(product) == 0) {
                shown.add(product);
            } else if (!spares.isEmpty()) {
                shown.add(spares.remove(0));
            } else if (keepUnreplaced) {
                shown.add(product);
            }
        }
        return shown;
    }

    private static boolean containsId(List<LoanProduct> list, String id) {
        for (LoanProduct product : list) {
            if (product.getProductId().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
