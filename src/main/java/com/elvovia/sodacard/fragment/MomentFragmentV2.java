/*
 * Shows a brand's feed page in a JavaScript-enabled WebView placed in a NestedScrollView under a
 * SwipeRefreshLayout. init builds the page URL from the brand's feed URL with the locale added,
 * wires the views, then loads the page. A pull reloads the page, and the WebView client clears the
 * refresh spinner once a resource loads. Touches on the scroll view hide the host activity's
 * controls while the user drags and show them again otherwise. The client keeps only the first
 * navigation inside the WebView and hands later links to other apps.
 */
package com.elvovia.sodacard.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.SodaWebClient;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public class MomentFragmentV2 extends BaseFragment {

    public static String BRAND_KEY = "brand.key";
    public static String MEMBERSHIP_KEY = "membership.key";
    private Brand brand;
    private Membership membership;
    private NestedScrollView nestedScrollView;
    private SwipeRefreshLayout refreshLayout;
    private WebView webView;
    /**
     * Used as is when reading the brand's feed URL or adding the locale throws, for example with a
     * null brand.
     */
    private String url = "http://www.google.com";

    public static MomentFragmentV2 newInstance(Brand brand, Membership membership) {
        MomentFragmentV2 f = new MomentFragmentV2();
        Bundle b = new Bundle();
        b.putSerializable(BRAND_KEY, brand);
        b.putSerializable(MEMBERSHIP_KEY, membership);
        f.setArguments(b);
        return f;
    }
    @Override
    protected int getContainerView() {
        return R.layout.fragment_moment2;
    }

    @Override
    protected void init() {
        setPageName(getString(R.string.page_name_merchant_moment));
        this.brand = (Brand) getArguments().getSerializable(BRAND_KEY);
        this.membership = (Membership) getArguments().getSerializable(MEMBERSHIP_KEY);
        try {
            url = this.brand.getFeedUrl();

            url = URLRecords.addUrlLocale(url);
        } catch (Exception e) {
            AQUtility.debug(e);
        }
        AQUtility.debug("URL is", url);
        nestedScrollView = (NestedScrollView) aq.id(R.id.nsv_brand).getView();
        refreshLayout = (SwipeRefreshLayout) aq.id(R.id.srl_brand).getView();
        webView = (WebView) aq.id(R.id.wv_brand).getView();
        webView.getSettings().setJavaScriptEnabled(true);
        // The progress view stays visible until the page reports 100 percent.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    aq.id(R.id.progress).gone();
                }
            }
        });
        nestedScrollView.setOnTouchListener(new View.OnTouchListener() {
            // Makes hideControl(true) run once per drag rather than on every move event.
            private boolean busy = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = MotionEventCompat.getActionMasked(event);
                AQUtility.debug("touch motion", action);
                // The host activity must be a BrandDetailActivityV2, or this cast throws on the
                // first touch.
                BrandDetailActivityV2 bd = (BrandDetailActivityV2) act;
                if (action == MotionEvent.ACTION_MOVE) {
                    if (!busy) {
                        bd.hideControl(true);
                        busy = true;
                    }
                } else {
                    // Down, up, cancel and any other non-move action end the drag state and bring
                    // the controls back.
                    busy = false;
                    bd.hideControl(false);
                }
                // Returning false leaves the event to the scroll view, so scrolling still works.
                return false;
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner started by the pull is stopped in
                // CustomWebViewClient.onLoadResource.
                webView.reload();
            }
        });
        webView.setWebViewClient(new CustomWebViewClient(act, refreshLayout));
        webView.loadUrl(url);

    }


    /**
     * Keeps the first navigation in the WebView and sends later ones out as ACTION_VIEW intents
     * through the given context.
     */
    public static class CustomWebViewClient extends  SodaWebClient{
        private Context context;
        private SwipeRefreshLayout refreshLayout;
        /**
         * Turns true after the first handled navigation or the first loaded resource, and never
         * goes back to false.
         */
        private boolean isUrlLoaded;
        public CustomWebViewClient(Context context, SwipeRefreshLayout rLayout){
            super(context);
            this.context = context;
            refreshLayout = rLayout;
            isUrlLoaded = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {


            if(!isUrlLoaded){
                view.loadUrl(url);
                isUrlLoaded = true;
            }else {
                // A URL that no app can open is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AQUtility.debug(e);
                }
            }
            // For the first navigation, the explicit loadUrl above is what loads the page.
            return true; //Indicates WebView to NOT load the url;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Every loaded resource, including those of the first page, marks the page as loaded,
            // so from then on each link opens outside the WebView.
            isUrlLoaded = true;
            refreshLayout.setRefreshing(false);
        }

    }

}
