/*
 * Feeds a ListView with one 72dp row per LoanProduct from the caller's list, showing icon, lender,
 * maximum amount, interest rate, colored tag labels and a divider line. The adapter keeps the list
 * reference it was given, so a caller that edits that list must call notifyDataSetChanged for rows
 * to change. getView inflates a row only when no recycled view is passed in, caches the child
 * views in a ProductHolder stored as the view's tag, then rebinds every field for the given
 * position.
 */
package com.tordera.loan.download2;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.util.DensityUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProductAdapter extends BaseAdapter {

    private Context context;
    private List<LoanProduct> products;

    public ProductAdapter(Context context, List<LoanProduct> products) {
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
        // Every row reports id 0, so rows are told apart by position alone.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductHolder holder;
        LoanProduct loanProduct = products.get(position);
        if (convertView == null) {
            // View.inflate with a null parent drops the layout root's size, which is why the next
            // line sets full-width, 72dp-high AbsListView.LayoutParams explicitly.
            convertView = View.inflate(context, R.layout.item_gift, null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(72.0F)));
            holder = new ProductHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder in the tag, so the findViewById lookups
            // are not repeated.
            holder = (ProductHolder) convertView.getTag();
        }
        // An empty or null icon URL skips loading; otherwise Picasso fetches the image and scales
        // it to 24dp square before setting it.
        if (!TextUtils.isEmpty(loanProduct.getIconUrl())) {
            Picasso.with(context)
                    .load(loanProduct.getIconUrl())
                    .resize(DensityUtil.dpToPx(24.0F), DensityUtil.dpToPx(24.0F))
                    .into(holder.iconView);
        }
        holder.nameView.setText(loanProduct.getLender());
        // Concatenation turns the amount into a string so setText receives text; an int passed on
        // its own would be read as a resource id.
        holder.moneyView.setText(loanProduct.getMaxAmount() + "");
        holder.rateView.setText(loanProduct.getInterestRate() + "%");
        holder.descView.setText("");
        // A recycled row still holds the previous product's tags, so they are removed before the
        // current ones are added.
        holder.tagLayout.removeAllViews();
        for (int i = 0; i < loanProduct.getTags().size(); i++) {
            TextView textView = new TextView(context);
            // Colors pair with tags by index, so getTagColors needs at least as many entries as
            // getTags, each in a form Color.parseColor accepts such as #ff6600, or this throws.
            textView.setTextColor(Color.parseColor(loanProduct.getTagColors().get(i)));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setText(loanProduct.getTags().get(i));
            holder.tagLayout.addView(textView);
        }
        // The divider is hidden only on the last item and set visible otherwise, because a
        // recycled view may have been the last row before.
        if (position == products.size() - 1) {
            holder.bottomLine.setVisibility(View.GONE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    private class ProductHolder {
        TextView nameView;
        ImageView iconView;
        TextView moneyView;
        TextView rateView;
        TextView descView;
        LinearLayout tagLayout;
        View bottomLine;

        ProductHolder(View root) {
            nameView = root.findViewById(R.id.tv_name);
            iconView = root.findViewById(R.id.im_icon);
            moneyView = root.findViewById(R.id.tv_money);
            rateView = root.findViewById(R.id.tv_rate);
            descView = root.findViewById(R.id.tv_desc);
            tagLayout = root.findViewById(R.id.ll_desc);
            bottomLine = root.findViewById(R.id.v_bottom_line);
        }
    }
}
