/*
 * Builds a home tab with a banner carousel, up to four category slots and a product list, each
 * filled by a MultiListCallback method. onCreateView inflates the layout and runs initViews, which
 * creates the list and its adapter. Only then does it create and start the BannerPresenter. Taps
 * on a banner, slot or row go back to the presenter through openDetail or openListPage, each with
 * its own action id. The "more" row switches MainActivity to tab 1. The items field is shared with
 * the adapter, so new data refills it in place.
 */
package com.tordera.loan.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.widget.BannerView;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.download2.ProductAdapter;
import com.tordera.loan.home.callback.MultiListCallback;
import com.tordera.loan.model.BannerItem;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.UserInfo;
import com.tordera.loan.presenter.BannerPresenter;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.ui2.ProductDetailActivity;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.ScreenUtil;
import com.squareup.picasso.Picasso;
import com.youth.banner.b_2;

import java.util.ArrayList;
import java.util.List;

public class GiftFragment extends BaseFragment<BannerPresenter> implements MultiListCallback {

    private ListView listView;
    /**
     * The same list instance the adapter is built on. Replacing the reference instead of
     * clear/addAll would leave the adapter showing old data.
     */
    private List<LoanProduct> items = new ArrayList<>();
    private ProductAdapter adapter;

    /**
     * Fixes the ListView's height to count rows. For example, 5 items give 5 × dpToPx(72), which
     * is 360dp in pixels, and 0 items give a height of 0.
     */
    private void setListHeight(int count) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = count * DensityUtil.dpToPx(72.0F);
        listView.setLayoutParams(params);
    }

    /**
     * Picks one of two action ids per slot (0–3). The single-loan id opens that loan's detail, and
     * the other opens the list. With an empty loanList nothing opens. An index outside 0–3 leaves
     * actionCode empty.
     */
    private void onCategoryClick(UserInfo category, int index) {
        String actionCode = "";
        switch (index) {
            case 0:
                // The same loanList size check appears again below, so the id chosen here always
                // matches the branch that uses it.
                actionCode = category.loanList.size() == 1 ? "4003" : "4002";
                break;
            case 1:
                actionCode = category.loanList.size() == 1 ? "4005" : "4004";
                break;
            case 2:
                actionCode = category.loanList.size() == 1 ? "4007" : "4006";
                break;
            case 3:
                actionCode = category.loanList.size() == 1 ? "4009" : "4008";
                break;
        }
        if (category.loanList.size() == 1) {
            presenter.openDetail(actionCode, getActivity(), category.loanList.get(0));
        } else if (category.loanList.size() > 1) {
            presenter.openListPage(actionCode, getActivity(), 0, category.getName(), category.loanList);
        }
    }

    @Override
    public void onBannersReceived(final List<BannerItem> bannerList) {
        // The banner height keeps a 160:750 ratio to the screen's short side. A short side of 1080
        // gives 1080 × 160 / 750 = 230 after integer division. BannerLoader resizes images to the
        // same ratio.
        BannerView bannerView = rootView.findViewById(R.id.banner);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getShortSide() * 160 / 750);
        bannerView.setLayoutParams(layoutParams);
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // Builds one image URL and one blank title per banner, in bannerList order, so a carousel
        // position maps straight back to its bannerList index.
        for (int i=0; i<bannerList.size(); i++) {
            images.add(bannerList.get(i).getImageUrl());
            titles.add(" ");
        }

        bannerView.c(1);
        // BannerLoader, defined below, is what loads each image path into its view.
        bannerView.a(new BannerLoader());
        bannerView.b(titles);
        bannerView.a(b_2.a);
        bannerView.a(images);
        bannerView.a(5000);
        bannerView.a(true);
        bannerView.b(6)
                .a(new com.youth.banner.a.b() {
                    @Override public void a(int position) {
                        // The position is used as an index into bannerList. This relies on images
                        // having been built in the same order.
                        Logger.logInfo("4001 id = "+bannerList.get(position).getLoan().getProductId());
                        presenter.openDetail("4001", getActivity(), bannerList.get(position).getLoan());
                    }
                }).a();
    }

    @Override
    public void onItemsReceived(List<LoanProduct> items) {
        // Null leaves the current list and height unchanged. An empty list sets the height to 0
        // and clears the rows.
        if (items == null) {
            return;
        }
        // The height is taken from the count before sorting. The sorted list is then copied into
        // the shared items list, and the adapter is told to redraw.
        setListHeight(items.size());
        List<LoanProduct> sortedItems = ProductDetailActivity.sortByRegisterTime(items);
        GiftFragment.this.items.clear();
        GiftFragment.this.items.addAll(sortedItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        LinearLayout moreLayout = rootView.findViewById(R.id.ll_more);
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).selectTab(1);
                ActionSender.sendAction("4011");
            }
        });

        listView = rootView.findViewById(R.id.listView);
        adapter = new ProductAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        // Rows are drawn with no divider, and the list is made non-focusable.
        listView.setDivider(null);
        listView.setFocusable(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items directly, which works because the adapter is backed
                // by that same list.
                presenter.openDetail("4010", getActivity(), items.get(position));
            }
        });
    }

    /**
     * Fills at most four fixed slots in order. Categories past the fourth are ignored. Slots with
     * no category keep their layout text and get no click listener. The image loads only when
     * getIconUrl is non-empty, at 50dp square.
     */
    @Override
    public void onCategoriesReceived(final List<UserInfo> categories) {
        // Each slot's views are looked up whether or not there is a category for them. Only the
        // size check decides whether the slot is filled.
        RelativeLayout item1 = rootView.findViewById(R.id.rl_item1);
        TextView title1 = rootView.findViewById(R.id.tv_item1);
        TextView desc1 = rootView.findViewById(R.id.tv_desc1);
        ImageView image1 = rootView.findViewById(R.id.im_item1);

        if(categories.size() > 0) {
            title1.setText(categories.get(0).getName());
            desc1.setText(categories.get(0).getDescription());
            if(!TextUtils.isEmpty(categories.get(0).getIconUrl())) {
                Picasso.with(getActivity()).load(categories.get(0).getIconUrl()).resize(DensityUtil.dpToPx(50.0F), DensityUtil.dpToPx(50.0F)).into(image1);
            }
            title1.setText(categories.get(0).getName());
            // The listener captures the categories list from this call, so a later call with new
            // data installs fresh listeners that read the new list.
            item1.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onCategoryClick(categories.get(0), 0);
                }
            });
        }

        // Slot 2 follows the same pattern with index 1.
        RelativeLayout item2 = rootView.findViewById(R.id.rl_item2);
        TextView title2 = rootView.findViewById(R.id.tv_item2);
        TextView desc2 = rootView.findViewById(R.id.tv_desc2);
        ImageView image2 = rootView.findViewById(R.id.im_item2);

        if(categories.size() > 1) {
            title2.setText(categories.get(1).getName());
            desc2.setText(categories.get(1).getDescription());
            if(!TextUtils.isEmpty(categories.get(1).getIconUrl())) {
                Picasso.with(getActivity()).load(categories.get(1).getIconUrl()).resize(DensityUtil.dpToPx(50.0F), DensityUtil.dpToPx(50.0F)).into(image2);
            }
            title2.setText(categories.get(1).getName());
            item2.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onCategoryClick(categories.get(1), 1);
                }
            });
        }

        // Slot 3 uses index 2.
        RelativeLayout item3 = rootView.findViewById(R.id.rl_item3);
        TextView title3 = rootView.findViewById(R.id.tv_item3);
        TextView desc3 = rootView.findViewById(R.id.tv_desc3);
        ImageView image3 = rootView.findViewById(R.id.im_item3);

        if(categories.size() > 2) {
            title3.setText(categories.get(2).getName());
            desc3.setText(categories.get(2).getDescription());
            if(!TextUtils.isEmpty(categories.get(2).getIconUrl())) {
                Picasso.with(getActivity()).load(categories.get(2).getIconUrl()).resize(DensityUtil.dpToPx(50.0F), DensityUtil.dpToPx(50.0F)).into(image3);
            }
            title3.setText(categories.get(2).getName());
            item3.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onCategoryClick(categories.get(2), 2);
                }
            });
        }

        // Slot 4 uses index 3. It is the last slot, so a fifth category never appears.
        RelativeLayout item4 = rootView.findViewById(R.id.rl_item4);
        TextView title4 = rootView.findViewById(R.id.tv_item4);
        TextView desc4 = rootView.findViewById(R.id.tv_desc4);
        ImageView image4 = rootView.findViewById(R.id.im_item4);

        if(categories.size() > 3) {
            title4.setText(categories.get(3).getName());
            desc4.setText(categories.get(3).getDescription());
            if(!TextUtils.isEmpty(categories.get(3).getIconUrl())) {
                Picasso.with(getActivity()).load(categories.get(3).getIconUrl()).resize(DensityUtil.dpToPx(50.0F), DensityUtil.dpToPx(50.0F)).into(image4);
            }
            title4.setText(categories.get(3).getName());
            item4.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onCategoryClick(categories.get(3), 3);
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_gift, container, false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            rootView.findViewById(R.id.v_status_bk).setVisibility(View.GONE);
        }
        // initViews must run first because onItemsReceived uses listView and adapter. Both are
        // created there, before the presenter exists.
        initViews();

        presenter = new BannerPresenter(this);
        presenter.start();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Detaches the fragment from the presenter when it is destroyed. The null check covers
            // a fragment destroyed before onCreateView ran.
            presenter.detachView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the presenter, then passes the fragment's own items list back through
        // onItemsReceived, which sets the list height again and re-sorts the rows.
        presenter.resetBusy();
        onItemsReceived(items);
    }

    /**
     * Image loader for the banner. It receives each entry of the images list as path.
     */
    private class BannerLoader extends com.youth.banner.b.a {
        @Override
        public void a(Context context, Object path, ImageView imageView) {
            Logger.logInfo("displayImage path = "+path);
            // Every path comes from the String list built in onBannersReceived, so the cast holds.
            // Empty paths are skipped, which leaves that image view as it is.
            String image = (String) path;
            if(!TextUtils.isEmpty(image)) {
                // Resizes to 750 × 160 dp, the same ratio used for the banner's height in
                // onBannersReceived.
                Picasso.with(context).load(image).resize(DensityUtil.dpToPx(750.0F), DensityUtil.dpToPx(160.0F)).into(imageView);
            }
        }
    }
}
