/*
 * Binds a list of ContentItem records to message rows showing a time, two texts and an optional
 * image, and reports row taps to an optional ItemClickListener. Each row's position is stored as a
 * tag during binding. The click listener, attached once when a row is created, reads that tag to
 * look up the item in the list.
 */
package com.tordera.loan.web.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.image.ResizeTransformation;
import com.tordera.loan.ui.contract.ItemClickListener;
import com.tordera.loan.ui.bean.ContentItem;
import com.tordera.loan.util.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {
    private List<ContentItem> items;
    private Context context;
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener = null;

    /**
     * The list is kept as passed, not copied, so the row count always follows its current size.
     */
    public MessageAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one row type, so onCreateViewHolder ignores viewType.
        return 1;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContentItem item = items.get(position);
        MessageViewHolder messageHolder = (MessageViewHolder) holder;
        messageHolder.timeView.setText(DateUtil.formatTime("MM.dd HH:mm", item.timestamp));
        messageHolder.contentView.setText(item.name);
        // The title view shows item.id and the content view shows item.name.
        messageHolder.titleView.setText(item.id);

        // A null or empty URL hides the image; the else branch must set VISIBLE again because
        // recycled rows may have been hidden.
        if (TextUtils.isEmpty(item.imageUrl)) {
            messageHolder.imageView.setVisibility(View.GONE);
        } else {
            messageHolder.imageView.setVisibility(View.VISIBLE);
            int screenWidth = DateUtil.getScreenWidth(context);

            // Target width is the screen width minus 20, e.g. 1080 gives 1060; the transformation
            // supplies the matching height, and load errors show the app icon.
            ResizeTransformation transform = new ResizeTransformation(screenWidth - 20);
            Picasso.with(context)
                    .load(item.imageUrl)
                    .resize(transform.desiredWidth, transform.resultHeight)
                    .error(AppUtils.getAppIconResId(context))
                    .into(messageHolder.imageView);
        }
        // Refreshed on every bind so a recycled row's tag always matches its current position.
        messageHolder.itemLayout.setTag(position);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.view_item_msg, parent, false);
        MessageViewHolder holder = new MessageViewHolder(view);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The item is read from the list at tap time using the tag set in
                    // onBindViewHolder.
                    itemClickListener.onItemClick(v, items.get((int) (v.getTag())));
                }
            }
        });
        return holder;
    }


    /**
     * Looks up the row's views once per inflated row, so binding does no view searches.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        TextView timeView, contentView, titleView;
        ImageView imageView;

        MessageViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_layout);
            timeView = itemView.findViewById(R.id.item_msg_time);
            titleView = itemView.findViewById(R.id.item_msg_title);
            contentView = itemView.findViewById(R.id.item_msg_content);
            imageView = itemView.findViewById(R.id.item_msg_img);
        }
    }


}
