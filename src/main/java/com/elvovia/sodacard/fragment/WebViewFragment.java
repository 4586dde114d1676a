/*
 * Shows a web page in a WebView, with the URL and toolbar title passed as arguments by
 * newInstance. onAttach keeps the host as a ToolbarChangeListener, and init sets the title,
 * enables JavaScript, hides the progress view when loading reaches 100 and loads the URL.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elvovia.base.AGQuery;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.elvovia.util.SodaWebClient;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public class WebViewFragment extends BaseFragment {


    private WebView webView;
    /**
     * Replaced in init by the URL_KEY argument; Bundle.getString returns null for an absent key,
     * so this default stays only if reading the argument throws.
     */
    private String url = "http://www.google.com";
    public static String URL_KEY = "urlkey";
    public static String TITLE = "toolbar.title";
    private ToolbarChangeListener toolbarCalllBack;


    public static WebViewFragment newInstance(String urlValue, String title){
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(URL_KEY,urlValue);
        args.putString(TITLE,title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // The host must implement ToolbarChangeListener; any other activity fails here with a
            // ClassCastException that names it.
            toolbarCalllBack = (ToolbarChangeListener)activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString()+ " must implement ToolbarChangeListener");
        }

    }



    @Override
    protected void init() {
        String title = getArguments().getString(TITLE);
        toolbarCalllBack.changeTitle(title);
        try {
            url = getArguments().getString(URL_KEY);
        } catch(Exception e){
            AQUtility.debug(e);
        }
        webView = (WebView) aq.id(R.id.wv_detail).getView();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100, so the indicator is hidden only once the page has
                // fully loaded.
                if(newProgress == 100){
                    aq.id(R.id.progress).gone();
                }
            }
        });
        webView.setWebViewClient(new SodaWebClient(act));
        webView.loadUrl(url);
    }


    @Override
    protected int getContainerView() {
        return R.layout.fragment_webview;
    }
}
