/*
 * Shows a stamp page in a WebView with JavaScript and DOM storage enabled, and sets the title
 * through the host activity's ToolbarChangeListener. The URL and a from-merchant flag come from
 * the arguments built by newInstance. CustomWebViewClient keeps ordinary links in the same view
 * and treats any URL containing "brand" as an exit. On such a URL it either finishes a
 * merchant-launched host with RESULT_OK, or switches the drawer to HOME, refreshes the profile
 * behind a progress dialog and then hands the URL to LinkManager.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elvovia.base.BaseActivity;
import com.elvovia.data.Profile;
import com.elvovia.manager.LinkManager;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.elvovia.util.SodaWebClient;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public class StampFragment extends BaseFragment {
    public static String URL_KEY = "urlkey";
    private WebView webView;
    private String url = "http://www.google.com";
    public static String FROM_MERCHANT = "from.merchant";
    private boolean busy = false;
    private ToolbarChangeListener toolbarCalllBack;
    private boolean fromMerchant = false;

    public static StampFragment newInstance(String _url, boolean _fromMerchant) {
        StampFragment f = new StampFragment();
        Bundle in = new Bundle();
        in.putString(URL_KEY, _url);
        in.putBoolean(FROM_MERCHANT, _fromMerchant);
        f.setArguments(in);
        return f;
    }

    /**
     * A host that does not implement ToolbarChangeListener fails here with a ClassCastException
     * that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            toolbarCalllBack = (ToolbarChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ToolbarChangeListener");
        }
    }


    @Override
    protected void init() {
        String title = getString(R.string.title_stamp);
        toolbarCalllBack.changeTitle(title);

        // Without arguments, the exception is only logged and url keeps its default; fromMerchant
        // likewise stays false.
        try {
            url = getArguments().getString(URL_KEY);
        } catch (Exception e) {
            AQUtility.debug(e);
        }
        try {
            fromMerchant = getArguments().getBoolean(FROM_MERCHANT, false);
        } catch (Exception e) {
        }
        webView = (WebView) aq.id(R.id.wv_detail).getView();
        webView.getSettings().setJavaScriptEnabled(true);
        // The progress view is hidden once loading reports 100 percent and stays visible for any
        // lower value.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    aq.id(R.id.progress).gone();
                }
            }
        });

        webView.getSettings().setDomStorageEnabled(true);
        CustomWebViewClient wvc = new CustomWebViewClient(act);
        webView.setWebViewClient(wvc);

        webView.loadUrl(url);
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_webview;
    }

    public class CustomWebViewClient extends SodaWebClient {
        private BaseActivity act;

        public CustomWebViewClient(BaseActivity a) {
            super(a);
            act = a;
        }

        /**
         * In the brand branch the method returns false, so the WebView also loads that URL itself.
         * Every other URL is loaded explicitly in the same view and true is returned. In the
         * non-merchant case the host is cast to NavDrawerActivity, and the redirect waits until
         * the profile refresh calls back.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AQUtility.debug("External Link", url);
            if (url.contains("brand")) {
                if(fromMerchant){
                    act.setResult(act.RESULT_OK);
                    act.finish();
                }else {
                    ((NavDrawerActivity) act).showFragment(NavDrawerActivity.MenuData.HOME);
                    final ProgressDialog progressDialog = act.getProgressDialog();
                    progressDialog.show();
                    ProfileManager.getDefault().refresh(new ProfileManager.ProfileListner() {
                        @Override
                        public void profileCallback(Profile p) {
                            progressDialog.dismiss();
                            LinkManager.getDefault().redirect(url);
                        }
                    });
                }
            } else {
                view.loadUrl(url);
                return true;
            }

            return false;
        }


        @Override
        public void onLoadResource(WebView view, String url) {
            // Resource URLs containing "brand" bypass SodaWebClient's handling, but every URL is
            // still logged.
            if (!url.contains("brand")) super.onLoadResource(view, url);
            AQUtility.debug("External Link", url);

        }
    }
}
