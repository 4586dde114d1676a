package com.elvovia.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soda.mobile.android.R;

/**
 * Hosts the WebView given by getWebViewId. start() passes the first URL as an extra that init
 * reads back.
 */
public abstract class AbstractBaseWebViewActivity extends BaseActivity {
	
	private static final String INTENT_INIT_URL = "intent.init.url";

    private ProgressDialog progressDialog;
    private boolean canPullRefresh = true;
	private int swipeLayoutId;


	@Override
	protected void init(Bundle savedInstanceState) {
		WebView webView = aq.id(getWebViewId()).getWebView();
		initWebView(webView);
		String url = getInitUrl();
		// A missing or empty URL leaves the page blank until openUrl is called.
		if (!TextUtils.isEmpty(url))
			openUrl(url);
	}

	/**
	 * get initialized url
	 */
	protected String getInitUrl() {
		return getString(INTENT_INIT_URL, null);
	}

    /**
     * open url
     *
     * @param url
     */
    public void openUrl(String url) {
        WebView webView = aq.id(getWebViewId()).getWebView();
        webView.loadUrl(url);
    }
	
	private void initWebView(WebView webView) {

		// Must be set before the client below is installed, because refresh() reads it from the
		// page callbacks.
		swipeLayoutId = getSwipeLayoutId();

        // canPullRefresh is read only here, so setCanPullRefresh must be called before init runs.
        // The name "pulled" must match the public pulled() method.
        if (swipeLayoutId != 0) {
            aq.id(swipeLayoutId).pulled(this, "pulled");

            if (!canPullRefresh) {
                aq.id(swipeLayoutId).enabled(false);
            }
        }

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){ 
				return overrideLoadUrl(url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				refresh(true);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				refresh(false);

                String title = view.getTitle();
                if (!TextUtils.isEmpty(title))
                    setTitle(title);
			}

			/**
			 * cancel loading of pages with SSL certificate errors
			 */
			@Override
            public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load; there is no path that proceeds.
				handler.cancel();
			}

			/**
			 * 
			 * 
			 * @param view
			 * 
			 *            errorCode :
			 * 
			 *            http status code or other value.
			 *            ERROR_AUTHENTICATION ERROR_BAD_URL ERROR_CONNECT
			 *            ERROR_FAILED_SSL_HANDSHAKE ERROR_FILE ERROR_FILE_NOT_FOUND
			 *            ERROR_HOST_LOOKUP ERROR_IO ERROR_PROXY_AUTHENTICATION
			 *            ERROR_REDIRECT_LOOP ERROR_TIMEOUT ERROR_TOO_MANY_REQUESTS
			 *            ERROR_UNKNOWN ERROR_UNSUPPORTED_AUTH_SCHEME
			 *            ERROR_UNSUPPORTED_SCHEME
			 * 
			 * @param description
			 * @param failingUrl
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				AbstractBaseWebViewActivity.this.onError(view, errorCode,
						description, failingUrl);
			}

		});
		
		webView.setWebChromeClient(new WebChromeClient());

		webView.getSettings().setJavaScriptEnabled(isJavaScriptEnabled());
		if(isZoomEnabled()){
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
		}

	}
	
    /**
     * With no swipe layout, a dialog still showing is dismissed first, so repeated page starts do
     * not stack dialogs.
     */
    protected void refresh(boolean refresh){
    	if(refresh) {
            if (swipeLayoutId == 0) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = ProgressDialog.show(AbstractBaseWebViewActivity.this, null, getString(R.string.loading));
            } else {
                aq.id(swipeLayoutId).refreshing(true);
            }
        } else {
            if (swipeLayoutId == 0) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } else {
                aq.id(swipeLayoutId).refreshing(false);
            }
        }
    }

   /**
    * Called by name from the pull listener, so it must stay public and take no arguments.
    */
   public void pulled() {
        WebView webView = aq.id(getWebViewId()).getWebView();
        webView.reload();
    }

	/**
	 * set if the webpage can pulled down to refresh
	 *
	 * @param canPullRefresh
	 */
	public void setCanPullRefresh(boolean canPullRefresh) {
		this.canPullRefresh = canPullRefresh;
	}

	/**
	 * start AbstractWebViewActivity
	 *
	 * @param context
	 * @param clazz
	 * @param url
	 */
	public static void start(Context context, Class<? extends AbstractBaseWebViewActivity> clazz, String url) {
		Intent intent = new Intent(context, clazz);
		intent.putExtra(INTENT_INIT_URL, url);
		context.startActivity(intent);
	}

	public static void start(Context context, Class<? extends AbstractBaseWebViewActivity> clazz, String url, int flags){
		Intent intent = new Intent(context, clazz);
		intent.putExtra(INTENT_INIT_URL, url);
        intent.addFlags(flags);
		context.startActivity(intent);
	}

	/**
	 * onError method
	 * @param newWebView
	 *            see WebViewClient.onReceivedError in WebViewClient class
	 * @param code
	 *            see WebViewClient.onReceivedError in WebViewClient class
	 * @param error
	 *            see WebViewClient.onReceivedError in WebViewClient class
	 * @param uri
	 *            see WebViewClient.onReceivedError in WebViewClient class
	 */
	protected abstract void onError(WebView newWebView, int code, String error, String uri);

	protected abstract int getWebViewId();

	/**
	 *
	 * @return true: javascript enabled, default true
	 */
	protected boolean isJavaScriptEnabled(){
		return true;
	}

	/**
	 *
	 * @return true: build in zoom controls, default false
	 */
	protected boolean isZoomEnabled(){
		return false;
	}

    /**
     * 0 means there is no swipe layout, and a progress dialog is used instead.
     */
    protected int getSwipeLayoutId() {
        return 0;
    }

	/**
	 * true: overriding URL loading
	 * false: not overriding the URL loading.
	 * @param uri
	 */
	protected boolean overrideLoadUrl(String uri) {
		return false;
	}
}
