/*
 * Feeds a ListView with one 104dp row per LoanProduct from the caller's list, showing icon,
 * lender, amount range, exam time, rate and apply count. Rows are recycled through a
 * ProductTypeHolder kept in the view's tag, and each bind rebuilds every text from the product and
 * string resources.
 */
package com.tordera.loan.download2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.widget.RoundImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProductTypeAdapter extends BaseAdapter {

    private Context context;
    private List<LoanProduct> products;

    public ProductTypeAdapter(Context context, List<LoanProduct> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are not used; every row returns 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductTypeHolder holder;
        LoanProduct product = products.get(position);
        if (convertView == null) {
            // Inflating with a null parent loses the root's size, so the height is set in code
            // right after.
            convertView = View.inflate(context, R.layout.item_type2, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(104.0F)));
            holder = new ProductTypeHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ProductTypeHolder) convertView.getTag();
        }
        // Setting the params on every bind gives each returned row full-width, 104dp params
        // whether it was just inflated or recycled.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(104.0F)));
        // An empty URL skips the request; if the download fails, Picasso shows the app's own icon
        // instead.
        if (!TextUtils.isEmpty(product.getIconUrl())) {
            Picasso.with(context)
                    .load(product.getIconUrl())
                    .resize(DensityUtil.dpToPx(24.0F), DensityUtil.dpToPx(24.0F))
                    .error(AppUtils.getAppIconResId(context))
                    .into(holder.iconView);
        }
        holder.nameView.setText(product.getLender());
        // The range is min, the line string, then max with no spaces, so min 500 and max 3000 with
        // a line string of - read 500-3000.
        String money = product.getMinAmount() + context.getString(R.string.line) + product.getMaxAmount();
        holder.moneyView.setText(money);
        // A null exam time would appear as the text null before the pay suffix.
        String time = product.getExamTime() + context.getString(R.string.pay);
        holder.timeView.setText(time);
        // Reads as the day_rate label, the number, then a percent sign, e.g. label followed by
        // 0.05%.
        holder.rateView.setText(context.getString(R.string.day_rate) + product.getInterestRate() + "%");
        holder.applyNumView.setText(product.getApplyCount() + context.getString(R.string.apply_num));
        return convertView;
    }

    private class ProductTypeHolder {
        TextView nameView;
        RoundImageView iconView;
        TextView timeView;
        TextView moneyView;
        TextView rateView;
        TextView applyNumView;

        ProductTypeHolder(View root) {
            nameView = root.findViewById(R.id.tv_name);
            iconView = root.findViewById(R.id.im_icon);
            timeView = root.findViewById(R.id.tv_time);
            moneyView = root.findViewById(R.id.tv_money);
            rateView = root.findViewById(R.id.tv_rate);
            applyNumView = root.findViewById(R.id.tv_apply_num);
        }
    }
}
