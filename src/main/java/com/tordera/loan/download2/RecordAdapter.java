/*
 * Feeds browse-history products to a ListView, one recycled item_record row each, showing a
 * Picasso-loaded icon, the lender name and the browse time.
 */
package com.tordera.loan.download2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.DensityUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Browse history rows: the product's icon and name, and when it was last opened.
 */
public class RecordAdapter extends BaseAdapter {

    private Context context;
    private List<LoanProduct> records;

    public RecordAdapter(Context context, List<LoanProduct> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_record, null);
        }
        // The browse time goes to AppUtils.formatTime as milliseconds, since DateUtil.formatTime
        // multiplies seconds by 1000 before making the same call; it shows like 03-05 14:30.
        LoanProduct record = records.get(position);
        // Picasso is only called when there is an icon URL, and the picture is resized to 24 dp on
        // each side.
        if (!TextUtils.isEmpty(record.getIconUrl())) {
            Picasso.with(context).load(record.getIconUrl())
                    .resize(DensityUtil.dpToPx(24.0F), DensityUtil.dpToPx(24.0F))
                    .into((ImageView) convertView.findViewById(R.id.im_icon));
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(record.getLender());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(AppUtils.formatTime(record.getBrowseTime(), "MM-dd HH:mm"));
        return convertView;
    }
}
