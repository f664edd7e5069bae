// Stand-in for the banner view of the banner library (obfuscated in this app, served by no
// registry), written from the app's calls: one page per picture, drawn by the given loader, with
// its caption; it advances every delay while auto-play is on, and a tap tells the listener which
// page it was. a(List) takes the pictures (the app's BannerItem titles hold the banner image
// paths), b(List) one caption per page.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {

    private final ViewPager pager;
    private final TextView caption;
    private List<?> pictures = new ArrayList<>();
    private List<?> captions = new ArrayList<>();
    private com.youth.banner.b.a loader;
    private com.youth.banner.a.b listener;
    private int style;
    private int delayMs = 2000;
    private boolean autoPlay;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            pager.setCurrentItem((pager.getCurrentItem() + 1) % pictures.size());
            postDelayed(this, delayMs);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        caption = new TextView(context);
        caption.setTextColor(Color.WHITE);
        caption.setBackgroundColor(0x66000000);
        addView(caption, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCaption(position);
            }
        });
    }

    /**
     * 0 hides the caption; any other style shows the page's caption and its number.
     */
    public Banner c(int style) {
        this.style = style;
        return this;
    }

    public Banner a(com.youth.banner.b.a loader) {
        this.loader = loader;
        return this;
    }

    public Banner a(List<?> pictures) {
        this.pictures = pictures;
        return this;
    }

    public Banner b(List<?> captions) {
        this.captions = captions;
        return this;
    }

    public Banner a(Class<? extends ViewPager.PageTransformer> transformer) {
        try {
            pager.setPageTransformer(false, transformer.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public Banner a(int delayMs) {
        this.delayMs = delayMs;
        return this;
    }

    public Banner a(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    /**
     * Where the caption's text sits, as a Gravity value.
     */
    public Banner b(int gravity) {
        caption.setGravity(gravity);
        return this;
    }

    public Banner a(com.youth.banner.a.b listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Builds the pages from what was set and starts auto-play.
     */
    public Banner a() {
        removeCallbacks(advance);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pictures.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView page = new ImageView(getContext());
                page.setScaleType(ImageView.ScaleType.CENTER_CROP);
                loader.a(getContext(), pictures.get(position), page);
                page.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.a(position);
                        }
                    }
                });
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        showCaption(0);
        if (autoPlay && pictures.size() > 1) {
            postDelayed(advance, delayMs);
        }
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(advance);
    }

    private void showCaption(int position) {
        boolean shown = style != 0 && position < pictures.size();
        caption.setVisibility(shown ? VISIBLE : GONE);
        if (shown) {
            Object text = position < captions.size() ? captions.get(position) : "";
            caption.setText(String.valueOf(text).trim() + "  " + (position + 1) + "/" + pictures.size());
        }
    }
}
