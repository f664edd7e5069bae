/*
 * Signs in with a new phone number and opens the tab at index 2, then checks the gift screen
 * against the server's data: six products in a fixed lender order, four category labels with one
 * description, and two banner pages. It then taps the second banner page and expects a product
 * detail screen for id 11, with a URL ending in that id. The text helper reads the text of the
 * TextView found by id under a parent view.
 */
package com.tordera.loan.home;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.ui2.MainActivity;
import com.tordera.loan.ui2.ProductDetailActivity;
import com.tordera.loan.widget.BannerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GiftFragmentTest extends AppTestCase {

    @Test
    public void showsBannersCategoriesAndProductsAndTheSecondBannerOpensItsProduct() {
        MainActivity main = signIn(newPhone());
        View gift = openTab(main, 2);
        ListView list = gift.findViewById(R.id.listView);
        // The BannerView's first child is cast to its ViewPager, so this line throws if that child
        // is ever not a ViewPager.
        ViewPager banners = (ViewPager) ((BannerView) gift.findViewById(R.id.banner)).getChildAt(0);
        // One condition covers the list, the banner pages and the fourth label, so the assertions
        // below all run on a screen where each of these has been filled in.
        waitUntil("the gift data", () -> list.getCount() == 6 && banners.getChildCount() == 2
                && text(gift, R.id.tv_item4).equals("验证专区"));

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((LoanProduct) list.getItemAtPosition(i)).getLender());
        }
        assertEquals(Arrays.asList("及时雨", "快易借", "秒到账", "小鹿贷", "速借宝", "云朵借"), names);
        assertEquals(Arrays.asList("网黑专区", "今日推荐", "低息专区", "验证专区"), Arrays.asList(text(gift, R.id.tv_item1),
                text(gift, R.id.tv_item2), text(gift, R.id.tv_item3), text(gift, R.id.tv_item4)));
        assertEquals("网黑也能借", text(gift, R.id.tv_desc1));
        assertEquals(2, banners.getAdapter().getCount());

        // Child 1 of the pager is clicked, and the detail screen it starts must carry id "11" and
        // a URL ending in /web/loan/detail/11.
        banners.getChildAt(1).performClick();
        ProductDetailActivity product = follow(main, ProductDetailActivity.class);
        assertEquals("11", product.getIntent().getStringExtra("id"));
        assertTrue(product.getIntent().getStringExtra("url").endsWith("/web/loan/detail/11"));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
