package com.elvovia.sodacard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.elvovia.base.AbstractBaseWebViewActivity;
import com.soda.mobile.android.R;

/**
 * In-app browser for a URL; with CONTROL_KEY the toolbar offers back, forward and reload.
 */
public class WebviewActivity extends AbstractBaseWebViewActivity {

    public static final String URL_KEY = "urlkey";
    public static final String CONTROL_KEY = "control";
    public static final String TITLE = "toolbar.title";

    public static void start(Context context, String url, boolean control) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(CONTROL_KEY, control);
        context.startActivity(intent);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_webview;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setSupportActionBar((Toolbar) aq.id(R.id.toolbar).getView());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(TITLE, ""));
        super.init(savedInstanceState);
    }

    @Override
    protected String getInitUrl() {
        return getString(URL_KEY, super.getInitUrl());
    }

    @Override
    protected int getWebViewId() {
        return R.id.wv_webview;
    }

    @Override
    protected void onError(WebView newWebView, int code, String error, String uri) {
        showToast(error);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getBoolean(CONTROL_KEY, false)) {
            getMenuInflater().inflate(R.menu.menu_webview_control, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WebView webView = aq.id(getWebViewId()).getWebView();
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_webview_back:
                if (webView.canGoBack()) webView.goBack();
                return true;
            case R.id.action_webview_forward:
                if (webView.canGoForward()) webView.goForward();
                return true;
            case R.id.action_webview_reload:
                webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
