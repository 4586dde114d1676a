/*
 * Loads a survey page, passed under the "notification.url.link" extra, in a JavaScript-enabled
 * WebView under a toolbar whose up arrow acts as back. init reads the URL and views, and initWeb
 * then attaches a client that shows the progress bar until a page finishes and keeps link
 * navigation inside the WebView.
 */
package com.elvovia.sodacard.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.elvovia.sodacard.BaseActivity;
import com.elvovia.util.SodaWebClient;
import com.soda.mobile.android.R;

public class SurveyWebviewActivity extends BaseActivity {
    private String strUrl;
    private WebView webView;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;

    @Override
    protected void init(Bundle savedInstanceState) {

        try {
            // A fallback address is used when the extra is absent. If there are no extras at all,
            // the exception is swallowed and strUrl stays null.
            strUrl = getIntent().getExtras().getString("notification.url.link", "http://www.google.com");
        } catch (Exception ex) {

        }

        appBarLayout = (AppBarLayout) findViewById(R.id.ab_survey);
        toolbar = (Toolbar) findViewById(R.id.tb_survey);

        webView = (WebView) findViewById(R.id.wv_survey);


        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.back));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initWeb();
    }

    private void initWeb() {

        ProgressBar pb = (ProgressBar) findViewById(R.id.pb_survey);
        // The client is set before loadUrl, so the first page's finish event hides the progress
        // bar.
        webView.setWebViewClient(new AppWebViewClients(this, pb));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(strUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_survey;
    }

    public class AppWebViewClients extends SodaWebClient {

        private ProgressBar progressBar;

        /**
         * The progress bar becomes visible as soon as the client is built, before any page starts
         * loading.
         */
        public AppWebViewClients(Context context, ProgressBar progressBar) {
            super(context);
            this.progressBar = progressBar;
            this.progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView instead of being handed to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progressBar.setVisibility(View.GONE);
        }


    }
}
