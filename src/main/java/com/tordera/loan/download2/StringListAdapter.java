package com.tordera.loan.download2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.loan.R;

import java.util.List;

/**
 * Rows of plain texts for the sort menus. Each row is a RelativeLayout whose child 0 is the
 * TextView, which the menus recolour to mark the chosen row.
 */
public class StringListAdapter extends BaseAdapter {

    private Context context;
    private List<String> texts;

    public StringListAdapter(Context context, List<String> texts) {
        this.context = context;
        this.texts = texts;
    }

    @Override
    public int getCount() {
        return texts.size();
    }

    @Override
    public Object getItem(int position) {
        return texts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_sort, null);
        }
        ((TextView) ((RelativeLayout) convertView).getChildAt(0)).setText(texts.get(position));
        return convertView;
    }
}
