/*
 * Shows a titled list of loan products and opens a product's detail when a row is tapped. onCreate
 * reads title, type, sta_type and an optional parcelable list from the launching intent; a
 * supplied list is shown at once, otherwise the RegisterPresenter loads the list for the type and
 * hands it back through onProductsLoaded. The activity's products list is the same object the
 * ProductAdapter holds, so onProductsLoaded refills it in place and notifies the adapter. onResume
 * calls presenter.resetBusy each time the screen returns.
 */
package com.tordera.loan.ui2;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.presenter.RegisterPresenter;
import com.tordera.loan.download2.ProductAdapter;
import com.tordera.loan.home.callback.ProductListCallback;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivity extends BaseActivity implements ProductListCallback {

    private ProductAdapter adapter;
    /**
     * Replaced by the intent's list in onCreate when one is passed; the adapter is built
     * afterwards in initViews, so it takes whichever list is current.
     */
    private List<LoanProduct> products = new ArrayList<>();
    private ListView listView;
    private String title;
    private int type;
    private RegisterPresenter presenter;
    private String staType;

    @Override
    protected void initViews() {
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        listView = findViewById(R.id.listView);
        adapter = new ProductAdapter(this, products);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setFocusable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // statistics code depends on the list type
                String statistics = "";
                // Type values not listed keep the empty string; type 0, the default, passes the
                // caller's sta_type, which is null when that extra is absent.
                switch (type) {
                    case 0:
                        statistics = staType;
                        break;
                    case 1:
                        statistics = "5009";
                        break;
                    case 2:
                        statistics = "5011";
                        break;
                    case 3:
                        statistics = "5013";
                        break;
                    case 4:
                        statistics = "5015";
                        break;
                    case 5:
                        statistics = "5021";
                        break;
                }
                // Indexing products by the clicked position works because the adapter displays
                // this very list.
                presenter.openDetail(statistics, ProductListActivity.this, products.get(position));
            }
        });
    }

    @Override
    public void onProductsLoaded(List<LoanProduct> products) {
        findViewById(R.id.loading_web).setVisibility(View.GONE);
        // Clearing and refilling, rather than reassigning, keeps the list the adapter holds; a new
        // assignment would leave the adapter on the old list.
        this.products.clear();
        this.products.addAll(products);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        // The v_status_bk view is hidden on API levels below 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.v_status_bk).setVisibility(View.GONE);
        }
        title = getIntent().getStringExtra("title");
        type = getIntent().getIntExtra("type", 0);
        staType = getIntent().getStringExtra("sta_type");
        List<LoanProduct> tmpList = getIntent().getParcelableArrayListExtra("list");
        presenter = new RegisterPresenter(this);
        // With no list in the intent the presenter loads one for the type; a passed list is shown
        // directly and the loading view is hidden.
        if (tmpList == null) {
            presenter.loadList(type);
        } else {
            this.products = tmpList;
            findViewById(R.id.loading_web).setVisibility(View.GONE);
        }
        // initViews runs last because it reads title and builds the adapter from products, both
        // set above.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resetBusy();
    }
}
