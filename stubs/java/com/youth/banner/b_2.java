// Stand-in for the banner library (obfuscated in this app, served by no registry): the page
// transformers the banner can animate with.
package com.youth.banner;

import android.support.v4.view.ViewPager;
import android.view.View;

public class b_2 {

    /**
     * The plain slide: pages move without any extra effect.
     */
    public static final Class<? extends ViewPager.PageTransformer> a = Default.class;

    public static class Default implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
        }
    }
}
