/*
 * Lays out each time slot as a header row followed by its products, on top of
 * RecyclerProductAdapter, which receives the products of all slots flattened in slot order. locate
 * maps any adapter position to three values: its slot, its place in that slot (-1 for the header)
 * and its index in the flattened list. View types, binding and taps all go through locate, so
 * header rows never reach the parent's product binding.
 */
package com.tordera.loan.download2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.model.KeyValueList;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.TimeSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * The products of each time slot under a header with the slot's time and product count. Product
 * rows look like RecyclerProductAdapter's; a tap reports the slot and the product's place in it.
 */
public class GroupedAdapter extends RecyclerProductAdapter {

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_PRODUCT = 2;

    private List<KeyValueList<TimeSlot, LoanProduct>> slots;
    private ItemClickListener listener;

    public GroupedAdapter(Context context, List<KeyValueList<TimeSlot, LoanProduct>> slots) {
        // locate's third index assumes the parent's products are laid out slot by slot, exactly as
        // productsOf builds them here.
        super(context, productsOf(slots));
        this.slots = slots;
    }

    private static List<LoanProduct> productsOf(List<KeyValueList<TimeSlot, LoanProduct>> slots) {
        List<LoanProduct> products = new ArrayList<>();
        for (KeyValueList<TimeSlot, LoanProduct> slot : slots) {
            products.addAll(slot.getValues());
        }
        return products;
    }

    /**
     * {slot, place in slot or -1 for its header, index among all products} of a row.
     */
    private int[] locate(int position) {
        // Walks the slots, taking each slot's header and products off position. With slot sizes 2
        // and 3, position 4 is past the first slot (4 > 2), so it becomes 4 - 3 = 1 with 2
        // products passed, giving {1, 0, 2}. Position 3 gives {1, -1, 1}, the second header.
        int product = 0;
        for (int group = 0; group < slots.size(); group++) {
            int size = slots.get(group).getValues().size();
            if (position <= size) {
                return new int[]{group, position - 1, product + position - 1};
            }
            position -= size + 1;
            product += size;
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Adds one header row per slot to the parent's count of the flattened products, e.g. 2
        // slots of 2 and 3 products give 7 rows.
        return slots.size() + super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_HEADER : TYPE_PRODUCT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_slot, parent, false);
            // ViewHolder is abstract, so the header gets an empty anonymous subclass; binding
            // looks its TextView up again each time.
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final int[] place = locate(position);
        if (place[1] < 0) {
            TimeSlot slot = slots.get(place[0]).getKey();
            ((TextView) holder.itemView.findViewById(R.id.tv_time)).setText(slot.getTimeText() + "  " + slot.getProductCount() + "款");
            return;
        }
        // The flattened index picks the product from the parent's list, while the tap reports the
        // slot and the place within that slot.
        bindHolder((RecyclerProductHolder) holder, place[2]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, place[0], place[1]);
            }
        });
    }
}
