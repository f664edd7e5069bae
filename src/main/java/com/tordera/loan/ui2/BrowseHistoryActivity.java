/*
 * Shows the browsing history as a list, with a header row that counts the records and a footer
 * row. The static record list is read from stored settings for the current account only while it
 * is null, so a list already in memory is reused as it is. Tapping a record opens its detail page
 * through the presenter. Tapping the footer returns result code 101 to the caller and closes the
 * screen.
 */
package com.tordera.loan.ui2;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.download2.RecordAdapter;
import com.tordera.loan.home.callback.ProductListCallback;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.net.ResponseParser;
import com.tordera.loan.presenter.RegisterPresenter;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.SettingsStore;

import java.util.List;

public class BrowseHistoryActivity extends BaseActivity implements ProductListCallback{
    private RecordAdapter adapter;
    /**
     * A shared static list. Once loaded or set, it stays until it is replaced, and every instance
     * displays it.
     */
    public static List<LoanProduct> browseRecords;
    private RegisterPresenter presenter;
    private ListView listView;
    @Override
    protected void initViews() {
        // Checked once at creation; the message is not hidden again later.
        if (browseRecords.size() == 0){
            findViewById(R.id.tv_no_record).setVisibility(View.VISIBLE);
        }
        ImageView im_back = findViewById(R.id.im_back);
        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.tv_title)).setText("浏览记录");
        View headerView = LayoutInflater.from(this).inflate(R.layout.view_header2, null);
        View footerView = LayoutInflater.from(this).inflate(R.layout.view_footer2, null);
        TextView tv_record = headerView.findViewById(R.id.tv_record);
        SpannableStringBuilder spannable = new SpannableStringBuilder("最近" + browseRecords.size() + "条浏览记录");
        // "最近" is two characters, so the count starts at index 2 and the span covers all its
        // digits: 7 records colours 2..3, 12 colours 2..4, 120 colours 2..5.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orangeWord)), 2, 2 + String.valueOf(browseRecords.size()).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tv_record.setText(spannable);

        listView = findViewById(R.id.listView);
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        adapter = new RecordAdapter(this, browseRecords);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setFocusable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skip the header row; the footer row opens more records.
                position--;
                // With 3 records the rows are header 0, records 1 to 3 and footer 4. After the
                // decrement these become -1, 0 to 2 and 3. A value equal to the size is therefore
                // the footer, and -1 falls through both branches.
                if (position == browseRecords.size()){
                    Logger.logInfo("more");
                    setResult(101, new Intent());
                    finish();
                }else if (position >= 0) {
                    // Action code 5023 goes with the product, so the detail opening is tagged as
                    // coming from this history list.
                    presenter.openDetail("5023", BrowseHistoryActivity.this, browseRecords.get(position));
                }

            }
        });
    }

    @Override
    public void onProductsLoaded(List<LoanProduct> loanProducts) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre1);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = findViewById(R.id.v_status_bk);
            v.setVisibility(View.GONE);
        }

        // Loaded before initViews because initViews reads the list size at once. The settings key
        // joins recordList with the stored account, so each account keeps its own history.
        if (browseRecords == null) {
            String json = SettingsStore.getString(this, "recordList"+ PrefsUtil.getPref(this, "account"));
            browseRecords = ResponseParser.parseProducts(json);
        }
        presenter = new RegisterPresenter(this);
        // The presenter is built before initViews so that item clicks always find it.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resetBusy();
        // Redraws the rows after returning from a detail page; the header count stays as it was
        // built.
        adapter.notifyDataSetChanged();
    }
}
