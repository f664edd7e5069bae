/*
 * Shows a server page in a WebView next to a ConfigPresenter. onCreateView inflates the layout,
 * sets url and then calls initViews, which configures the WebView and loads that url. The
 * presenter is created after that. Links the page follows never load in place: they go to
 * presenter.openWebPage. Page scripts can call changeReg through the AndroidWebView bridge. The
 * loading view stays visible until the first page finishes.
 */
package com.tordera.loan.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.home.callback.BaseMarker;
import com.tordera.loan.presenter.ConfigPresenter;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.ServerUrls;

public class CreditFragment extends BaseFragment<ConfigPresenter> implements BaseMarker {

    /**
     * Set in onCreateView before initViews reads it. Inside the WebViewClient callbacks, the url
     * parameter shadows this field.
     */
    private String url;

    private WebView webView;
    private View loadingView;

    @Override
    protected void initViews() {
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        webView = rootView.findViewById(R.id.web_view);
        loadingView = rootView.findViewById(R.id.loading_web);
        webView.getSettings().setJavaScriptEnabled(true);//启用js功能

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(true);//支持缩放
        webView.getSettings().setBuiltInZoomControls(true);//内置缩放
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCacheEnabled(true);//应用缓存
        webView.getSettings().setDomStorageEnabled(true);
        Logger.logInfo("-------loadUrl = "+url);
        // The bridge and both clients are attached after this call, so the load is already queued
        // when they are set.
        webView.loadUrl(url);

        // Page JavaScript sees this object as window.AndroidWebView. Only methods marked
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new JsBridge(getActivity()), "AndroidWebView");

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.logInfo("...........onPageFinished...........");
                // Hidden on every finished load, so later navigations never show the loading view
                // again.
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.logInfo("...........onPageStarted...........");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logInfo("...........shouldOverrideUrlLoading..........."+url);
                // Returning true stops the WebView from navigating. Each URL the page tries to
                // open goes to the presenter with action id 9999 and an empty last argument.
                presenter.openWebPage("9999", getActivity(), url, "");
                return true;
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_credit, container, false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            rootView.findViewById(R.id.v_status_bk).setVisibility(View.GONE);
        }
        // Must come before initViews, which loads url straight away.
        url = ServerUrls.ddmBaseUrl+"Credit/index";
        initViews();

        // The WebViewClient only reads presenter inside shouldOverrideUrlLoading, which runs after
        // this assignment.
        presenter = new ConfigPresenter(this);
        presenter.start();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.resetBusy();
    }

    /**
     * Bridge object exposed to page scripts. Its one callable method logs and sends action id
     * 7005.
     */
    private class JsBridge {
        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        /**
         * js调用java方法
         */
        @JavascriptInterface
        public void changeReg() {
            Logger.logInfo(".........changeReg");
            ActionSender.sendAction("7005");
        }
    }
}
