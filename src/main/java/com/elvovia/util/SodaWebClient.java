/*
 * Keeps every link navigation inside the same WebView and shows an optional progress view when a
 * new URL starts loading. After an SSL error it asks the user, through a dialog that cannot be
 * dismissed, whether loading should continue.
 */
package com.elvovia.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soda.mobile.android.R;

public class SodaWebClient extends WebViewClient {
	
	private Context context;
	private View progressBar;
	
	public SodaWebClient(Context context) {
		this.context = context;
	}
	
	public SodaWebClient(Context context, View progressBar){
		this.context = context;
		this.progressBar = progressBar;
	}

    /**
     * Loads the URL in this same WebView and returns true to mark the navigation as handled. It
     * then shows the progress view if one was set.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	
        view.loadUrl(url);       
        progress(true);
        return true;
    }
    
    @Override
    public void onLoadResource(WebView view, String url) {
    	
    	super.onLoadResource(view, url);    	
    }
    
    public void setProgressBar(View progressBar){
    	this.progressBar = progressBar;
    }
    
    /**
     * The user's choice drives the handler: the positive button calls proceed and the negative
     * button calls cancel.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.ERROR_LINK);

        builder.setPositiveButton(context.getString(R.string.proceed), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });

        builder.setNegativeButton(context.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        // Not cancelable, so back or an outside tap cannot close it without a choice and leave the
        // handler unanswered.
        dialog.setCancelable(false);

        dialog.show();
    }
    
    /**
     * Does nothing without a progress view; true shows it, and false sets it to GONE so it takes
     * no layout space.
     */
    private void progress(boolean progress){
    	if(progressBar!=null){
    		if(progress){
        		progressBar.setVisibility(View.VISIBLE);
        	}else{
        		progressBar.setVisibility(View.GONE);
        	}
    	}
    }


}
