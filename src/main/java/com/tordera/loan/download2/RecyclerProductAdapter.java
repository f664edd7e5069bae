/*
 * Binds LoanProduct entries from the caller's list into 72dp RecyclerView rows built from
 * item_home, showing icon, lender, amount range, exam time, colored tags and channel.
 * onCreateViewHolder and onBindViewHolder forward to createHolder and bindHolder, which work on
 * the concrete RecyclerProductHolder type. Taps go to the ItemClickListener given through
 * setOnItemClickListener, which has to be set before a row is tapped, as onClick calls it
 * directly.
 */
package com.tordera.loan.download2;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.util.DensityUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecyclerProductAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<LoanProduct> products;
    /**
     * Null until setOnItemClickListener is called.
     */
    private ItemClickListener clickListener;

    public RecyclerProductAdapter(Context context, List<LoanProduct> products) {
        this.context = context;
        this.products = products;
    }

    public RecyclerProductHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent with attachToRoot false, leaving the RecyclerView to add the
        // view itself.
        return new RecyclerProductHolder(LayoutInflater.from(context).inflate(R.layout.item_home, parent, false));
    }

    public void bindHolder(@NonNull final RecyclerProductHolder holder, final int position) {
        LoanProduct loanProduct = products.get(position);
        holder.nameView.setText(loanProduct.getLender());
        if (!TextUtils.isEmpty(loanProduct.getIconUrl())) {
            Picasso.with(context)
                    .load(loanProduct.getIconUrl())
                    .resize(DensityUtil.dpToPx(24.0F), DensityUtil.dpToPx(24.0F))
                    .into(holder.iconView);
        }
        // A new listener replaces the one left by the row's previous item on each bind; it reports
        // the position given to this bind, with 0 as the third argument.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.itemView, position, 0);
            }
        });
        String money = loanProduct.getMinAmount() + context.getString(R.string.line) + loanProduct.getMaxAmount();
        holder.moneyView.setText(money);
        // A null exam time clears the field, so a recycled row does not keep the previous item's
        // time.
        if (loanProduct.getExamTime() == null) {
            holder.timeView.setText("");
        } else {
            String time = loanProduct.getExamTime() + context.getString(R.string.pay);
            holder.timeView.setText(time);
        }
        // Recycled rows still hold the previous product's tags, so they are removed before the
        // current ones are added.
        holder.tagLayout.removeAllViews();
        for (int i = 0; i < loanProduct.getTags().size(); i++) {
            TextView textView = new TextView(context);
            // Colors pair with tags by index, so getTagColors needs at least as many entries as
            // getTags, each parseable by Color.parseColor, or this throws.
            textView.setTextColor(Color.parseColor(loanProduct.getTagColors().get(i)));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setText(loanProduct.getTags().get(i));
            holder.tagLayout.addView(textView);
        }
        holder.descView.setText(loanProduct.getChannel());
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind runs and the other methods are never reached
        // with a null list.
        return products == null ? 0 : products.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((RecyclerProductHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class RecyclerProductHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView moneyView;
        ImageView iconView;
        TextView timeView;
        TextView descView;
        LinearLayout tagLayout;

        RecyclerProductHolder(View itemView) {
            super(itemView);
            // The 72dp height is set once per holder, since holders are reused and the height does
            // not vary by item.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(72.0F));
            itemView.setLayoutParams(layoutParams);
            nameView = itemView.findViewById(R.id.tv_name);
            moneyView = itemView.findViewById(R.id.tv_money);
            iconView = itemView.findViewById(R.id.im_icon);
            timeView = itemView.findViewById(R.id.tv_time);
            descView = itemView.findViewById(R.id.tv_desc);
            tagLayout = itemView.findViewById(R.id.ll_desc);
        }
    }
}
