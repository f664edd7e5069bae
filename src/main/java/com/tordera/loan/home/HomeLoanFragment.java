/*
 * Shows a pull-to-refresh, load-more list of loan products with three drop-down menus above it,
 * which sort, limit by amount or filter by tag. onCreateView builds the views, then creates a
 * LoanListPresenter and starts it. The presenter reports back through the RecordsView callbacks:
 * onListLoaded, onListUpdated, onTagsLoaded, and enable/disableLoadMore. The menus share one piece
 * of state, selectedMenu, which tells which drop-down is open. Every switch between menus goes
 * through resetSortMenu and closeSortMenu. Picking a menu row passes its index to the presenter,
 * closes the menu and sends a fixed action code through ActionSender.
 */
package com.tordera.loan.home;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.tordera.loan.widget.RefreshListView;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.download2.ProductTypeAdapter;
import com.tordera.loan.download2.StringListAdapter;
import com.tordera.loan.home.callback.RecordsView;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.presenter.LoanListPresenter;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own refresh listener for loanListView and as the presenter's view. The presenter
 * field it uses is inherited from BaseFragment.
 */
public class HomeLoanFragment extends BaseFragment<LoanListPresenter> implements RefreshListView.OnRefreshListener, RecordsView {

    private RefreshListView loanListView;
    private LinearLayout sortContainer;
    private ListView integratedSortList, quotaSortList, typeSortList;
    private ProductTypeAdapter loanAdapter;
    StringListAdapter typeAdapter;
    /**
     * 0 means no drop-down is open. 1, 2 and 3 mean the integrated, quota and type menu is open,
     * matching the cases in resetSortMenu.
     */
    private int selectedMenu = 0;
    /**
     * Index of the last row picked in each menu, where 0 is the default first row. onResume checks
     * all three for 0.
     */
    private int integratedSortPos = 0, quotaSortPos = 0, typeSortPos = 0;

    /**
     * Backing list that loanAdapter wraps. The callbacks refill it in place rather than replacing
     * it, so the adapter keeps seeing the same list object.
     */
    private List<LoanProduct> loanItems = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_loan, container, false);
        // Below KITKAT, the status-bar background view is removed, and tv_top and rl_sort get a
        // fixed 74dp top margin instead. The casts need tv_top to sit in a RelativeLayout and
        // rl_sort in a LinearLayout.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            rootView.findViewById(R.id.v_status_bk).setVisibility(View.GONE);
            TextView topTextView = rootView.findViewById(R.id.tv_top);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topTextView.getLayoutParams();
            layoutParams.setMargins(0, DensityUtil.dpToPx(74.0F), 0, 0);
            topTextView.setLayoutParams(layoutParams);
            RelativeLayout sortRL = rootView.findViewById(R.id.rl_sort);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) sortRL.getLayoutParams();
            layoutParams2.setMargins(0, DensityUtil.dpToPx(74.0F), 0, 0);
            sortRL.setLayoutParams(layoutParams2);
        }
        initViews();
        // presenter is set only here, after initViews, so the listeners registered there read it
        // at click time. onRefresh makes the same start call.
        presenter = new LoanListPresenter( this );
        presenter.start();
        return rootView;
    }

    @Override
    protected void initViews() {

        // Consumes clicks so they do not reach the views underneath
        rootView.findViewById(R.id.v_content).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextView tv_title = rootView.findViewById(R.id.tv_title);
        tv_title.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        loanListView = rootView.findViewById(R.id.listView);
        loanListView.setOnRefreshListener(this);
        // Rows are separated by a 6dp band in the grayBk color, converted to pixels through
        // DensityUtil.
        loanListView.setDivider(new ColorDrawable(getResources().getColor(R.color.grayBk)));
        loanListView.setDividerHeight( DensityUtil.dpToPx(6.0F ));

        // The adapter holds loanItems by reference, which is why onListLoaded and onListUpdated
        // clear and refill that list.
        loanAdapter = new ProductTypeAdapter( getActivity(), loanItems );
        loanListView.setAdapter(loanAdapter);
        loanListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the list header
                if (position > 0)
                {
                    // The header shifts rows by one, so a click on position 1 opens loanItems[0].
                    // The fixed code "3019" goes to openDetail together with the hosting activity.
                    Logger.logInfo( "setOnItemClickListener = " + loanItems.get(position - 1).getLender() );
                    presenter.openDetail( "3019", getActivity(), loanItems.get( position -1));
                }
            }
        });

        // The menu area starts hidden and is shown only while one of the three headers is open.
        sortContainer = rootView.findViewById(R.id.ll_list);
        sortContainer.setVisibility(View.GONE);
        initSortLists();

        rootView.findViewById(R.id.v_mask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSortMenu();
            }
        });

        LinearLayout integrateSortLayout = rootView.findViewById(R.id.ll_integrated_sort);
        integrateSortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header toggles its menu. A second click while it is open closes it.
                // Otherwise resetSortMenu first hides whatever menu was open and turns that menu's
                // arrow back down, then this menu's arrow is turned up and its list is shown.
                if (selectedMenu != 1) {
                    resetSortMenu();
                    Picasso.with( getActivity() ).load(R.mipmap.arr_up).into( (ImageView) rootView.findViewById(R.id.im_arr1) );
                    integratedSortList.setVisibility(View.VISIBLE);
                    sortContainer.setVisibility(View.VISIBLE);
                    selectedMenu = 1;
                } else {
                    closeSortMenu();
                }
            }
        });

        LinearLayout quotaSortLayout = rootView.findViewById(R.id.ll_quota_sort);
        quotaSortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the integrated header, keyed on selectedMenu value 2.
                if (selectedMenu != 2) {
                    resetSortMenu();
                    Picasso.with( getActivity() ).load(R.mipmap.arr_up).into( (ImageView) rootView.findViewById(R.id.im_arr2) );
                    quotaSortList.setVisibility(View.VISIBLE);
                    sortContainer.setVisibility(View.VISIBLE);
                    selectedMenu = 2;
                } else {
                    closeSortMenu();
                }
            }
        });

        LinearLayout typeSortLayout = rootView.findViewById(R.id.ll_type_sort);
        typeSortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle again, keyed on selectedMenu value 3.
                if (selectedMenu != 3) {
                    resetSortMenu();
                    Picasso.with( getActivity() ).load(R.mipmap.arr_up).into( (ImageView) rootView.findViewById(R.id.im_arr3) );
                    // typeNames may have been refilled by onTagsLoaded since the list was last
                    // shown.
                    typeAdapter.notifyDataSetChanged();
                    typeSortList.setVisibility(View.VISIBLE);
                    sortContainer.setVisibility(View.VISIBLE);
                    selectedMenu = 3;
                } else {
                    closeSortMenu();
                }
            }
        });
    }

    private void initSortLists()
    {
        integratedSortList = rootView.findViewById(R.id.lv_sort1);
        List<String> list1 = new ArrayList<>();
        // Rows are built from integratedSortOptions in order, so a row position is also an index
        // into that array.
        for (int i=0;i<integratedSortOptions.length;i++)
        {
            list1.add(integratedSortOptions[i]);
        }
        integratedSortList.setAdapter(new StringListAdapter( getActivity(), list1 ));
        integratedSortList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The previously picked row is turned back to the normal color before the new
                // position is stored. Row 0 is never highlighted; picking it puts the default
                // label back on the header.
                RelativeLayout r = (RelativeLayout) integratedSortList.getChildAt(integratedSortPos);
                TextView t = (TextView) r.getChildAt(0);
                t.setTextColor(getResources().getColor(R.color.blackWord));
                integratedSortPos = position;

                TextView tv = rootView.findViewById(R.id.tv_sort1);
                if(position == 0) {
                    tv.setText(getString(R.string.integrated_sort));
                } else {
                    // For example, picking position 2 puts integratedSortOptions[2] on the header
                    // and colors row 2 orange.
                    tv.setText(integratedSortOptions[position]);
                    r = (RelativeLayout) integratedSortList.getChildAt(integratedSortPos);
                    t = (TextView) r.getChildAt(0);
                    t.setTextColor(getResources().getColor(R.color.orangeWord));
                }
                // The sort index goes to the presenter as is. The menu closes, and the product
                // list jumps back to its first row.
                presenter.setSortType( position );
                closeSortMenu();
                loanListView.setSelection( 0 );
                String actionCode = "";
                // Each position maps to one fixed action code. For example, position 3 sends
                // "3003" and position 0 sends "3005".
                switch (position)
                {
                    case 0:
                        actionCode = "3005";
                        break;
                    case 1:
                        actionCode = "3001";
                        break;
                    case 2:
                        actionCode = "3002";
                        break;
                    case 3:
                        actionCode = "3003";
                        break;
                    case 4:
                        actionCode = "3004";
                        break;
                }
                ActionSender.sendAction( actionCode );
            }
        } );



        quotaSortList = rootView.findViewById(R.id.lv_sort2);
        List<String> list2 = new ArrayList<>();
        for (int i=0;i<quotaSortOptions.length;i++)
        {
            list2.add(quotaSortOptions[i]);
        }
        quotaSortList.setAdapter(new StringListAdapter( getActivity(), list2 ));
        quotaSortList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same highlight handling as the integrated menu, using quotaSortPos and
                // quotaSortOptions.
                RelativeLayout r = (RelativeLayout) quotaSortList.getChildAt(quotaSortPos);
                TextView t = (TextView) r.getChildAt(0);
                t.setTextColor(getResources().getColor(R.color.blackWord));
                quotaSortPos = position;

                TextView tv = rootView.findViewById(R.id.tv_sort2);
                if(position == 0) {
                    tv.setText(getString(R.string.quota));
                } else {
                    tv.setText(quotaSortOptions[position]);
                    r = (RelativeLayout) quotaSortList.getChildAt(quotaSortPos);
                    t = (TextView) r.getChildAt(0);
                    t.setTextColor(getResources().getColor(R.color.orangeWord));
                }
                // The amount-range index goes to the presenter. Unlike the integrated menu, the
                // product list is not scrolled back to the top.
                presenter.setPriceRange( position);
                closeSortMenu();
                String actionCode = "";
                // Position 0 sends "3011", and positions 1 to 5 send "3006" to "3010" in order.
                switch (position)
                {
                    case 0:
                        actionCode = "3011";
                        break;
                    case 1:
                        actionCode = "3006";
                        break;
                    case 2:
                        actionCode = "3007";
                        break;
                    case 3:
                        actionCode = "3008";
                        break;
                    case 4:
                        actionCode = "3009";
                        break;
                    case 5:
                        actionCode = "3010";
                        break;
                }
                ActionSender.sendAction( actionCode );
            }
        } );

        typeSortList = rootView.findViewById(R.id.lv_sort3);

        // The adapter wraps typeNames itself, which is why onTagsLoaded refills that list in
        // place. Until tags arrive, only an empty list is shown.
        typeAdapter = new StringListAdapter( getActivity(), typeNames );
        typeSortList.setAdapter( typeAdapter );
        typeSortList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getChildAt counts from the first visible row, and a row scrolled out of sight
                // has no view to reset.
                RelativeLayout r = (RelativeLayout) typeSortList.getChildAt(typeSortPos - typeSortList.getFirstVisiblePosition());
                TextView t;
                if (r != null) {
                    t = (TextView) r.getChildAt(0);
                    t.setTextColor(getResources().getColor(R.color.blackWord));
                }
                typeSortPos = position;

                TextView tv = rootView.findViewById(R.id.tv_sort3);
                if(position == 0) {
                    tv.setText(getString(R.string.type));
                } else {
                    // The clicked row's own view is highlighted, so a scrolled list needs no
                    // offset here.
                    tv.setText(typeNames.get(position));
                    r = (RelativeLayout) view;
                    t = (TextView) r.getChildAt(0);
                    t.setTextColor(getResources().getColor(R.color.orangeWord));
                }
                // typeItems is index-aligned with typeNames. The label shown comes from getLabel,
                // while the filter key comes from getId. Position 0 therefore filters by "0".
                presenter.setFilterKey( typeItems.get(position).getId() );
                closeSortMenu();

                String actionCode = "";
                // The code is chosen by comparing the picked label text, not its position, because
                // the tag order comes from onTagsLoaded. The entry that onTagsLoaded puts first
                // matches the last comparison.
                if ("下款率高".equals( typeNames.get(position)))
                    actionCode = "3012";
                else if ("不查征信".equals( typeNames.get(position)))
                    actionCode = "3013";
                else if ("利率低".equals( typeNames.get(position)))
                    actionCode = "3014";
                else if ("放款快".equals( typeNames.get(position)))
                    actionCode = "3015";
                else if ("网黑福音".equals( typeNames.get(position)))
                    actionCode = "3016";
                else if ("额度大".equals( typeNames.get(position)))
                    actionCode = "3017";
                else if ("全部需求".equals( typeNames.get(position)))
                    actionCode = "3018";
                ActionSender.sendAction( actionCode );
            }
        } );

    }


    /**
     * Reads selectedMenu to find the open menu, turns its arrow back down and hides its list. With
     * no menu open it hides all three lists. It never changes selectedMenu; its callers set it
     * afterwards.
     */
    private void resetSortMenu() {
        ListView listView;
        switch (selectedMenu) {
            case 0:
                // No menu open: hide all sort lists
                integratedSortList.setVisibility(View.GONE);
                quotaSortList.setVisibility(View.GONE);
                listView = typeSortList;
                break;
            case 1:
                listView = integratedSortList;
                Picasso.with( getActivity() ).load(R.mipmap.arr_down).into( (ImageView) rootView.findViewById(R.id.im_arr1) );
                break;
            case 2:
                listView = quotaSortList;
                Picasso.with( getActivity() ).load(R.mipmap.arr_down).into( (ImageView) rootView.findViewById(R.id.im_arr2) );
                break;
            case 3:
                listView = typeSortList;
                Picasso.with( getActivity() ).load(R.mipmap.arr_down).into( (ImageView) rootView.findViewById(R.id.im_arr3) );
                break;
            default:
                return;
        }
        listView.setVisibility(View.GONE);
    }


    private void closeSortMenu() {
        // resetSortMenu must run before selectedMenu is cleared, since it needs the old value to
        // know which arrow and list to restore.
        sortContainer.setVisibility(View.GONE);
        resetSortMenu();
        selectedMenu = 0;
    }


    /**
     * Pull-to-refresh runs the same presenter.start as onCreateView. The answer arrives in
     * onListLoaded, which ends the refresh indicator.
     */
    @Override
    public void onRefresh() {
        presenter.start();
    }

    @Override
    public void onListLoaded(List<LoanProduct> list) {
        Logger.logInfo("refreshList size = " + list.size());
        loanItems.clear();
        loanItems.addAll(list);
        loanAdapter.notifyDataSetChanged();
        loanListView.onRefreshComplete();
    }

    @Override
    public void onLoadMore(  ) {
        presenter.loadMore();
    }

    @Override
    public void onListUpdated(List<LoanProduct> list) {
        Logger.logInfo("updateList size = " + list.size());
        loanItems.clear();
        loanItems.addAll(list);
        loanAdapter.notifyDataSetChanged();
        loanListView.finishLoadMore();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy can run without onCreateView having run, in which case presenter is still
        // null.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * Load-more stays off after an empty page, so no further page is asked for until
     * enableLoadMore.
     */
    @Override
    public void disableLoadMore() {
        loanListView.disableLoadMore();
    }

    /**
     * Turns load-more back on after disableLoadMore.
     */
    @Override
    public void enableLoadMore() {
        loanListView.enableLoadMore();
    }




    /**
     * typeNames feeds typeAdapter, and typeItems holds the matching id for each row. Both lists
     * have one entry per row of the type menu and are rebuilt together.
     */
    List<String> typeNames = new ArrayList<>();
    List<TypeItem> typeItems = new ArrayList<>();
    @Override
    public void onTagsLoaded(List<TypeItem> list) {
        typeNames.clear();
        typeNames.add("全部需求");
        for (int i=0;i<list.size();i++)
        {
            typeNames.add(list.get(i).getLabel());
        }
        typeItems.clear();
        TypeItem item = new TypeItem();
        item.setLabel("全部需求");
        item.setId("0");
        typeItems.add( item );
        typeItems.addAll(list);

        typeAdapter.notifyDataSetChanged();

    }







    /**
     * Each time the fragment comes back to the front, resetBusy is called on the presenter. If no
     * menu has a non-default pick, sort type 0 is set again; any earlier pick is left alone.
     */
    @Override
    public void onResume() {
        super.onResume();
        presenter.resetBusy();
        if (integratedSortPos == 0 && quotaSortPos == 0 && typeSortPos == 0) presenter.setSortType( 0 );
    }

    /**
     * The index of each entry is the row position in the integrated menu. Entry 0 is the default,
     * and its header label comes from a string resource instead.
     */
    private String[] integratedSortOptions =  new String[] {
        "不限", "下款率最高", "速度最快", "额度最大", "利率最低"
    };

    /**
     * Row positions 0 to 5 of the amount menu. Entry 0 is the default, which shows the quota
     * string resource on the header.
     */
    private String[] quotaSortOptions = new String[] {
            "不限", "0-1000元", "1000-5000元", "5000-10000元", "10000-50000元", "50000元以上"
    };

    /**
     * label is shown in the type menu; id is the key passed to setFilterKey.
     */
    public static class TypeItem
    {
        private String id, label;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
