/*
 * Builds in code a centered vertical layout holding a message, a progress bar and a retry button,
 * and finds them again later by string tags. show sets the message, shows or hides the progress
 * bar and the retry button, and makes the whole view visible, while setMessageSize changes the
 * message text size. A retry click calls refresh on the listener object passed to the constructor.
 */
package com.elvovia.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;

public class StatusView extends LinearLayout {

	public StatusView(Context context, Object listener) {
		super(context);


		init(listener);
		
	}

	private void init(Object listener) {
		
		setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);
		
		
		Context context = this.getContext();
		TextView text = new TextView(context);
		// setMessageSize and show look these children up by these exact tags, so a new tag value
		// has to be changed in all three places.
		text.setTag("empty_text");
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		LinearLayout.LayoutParams ltParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ltParams.gravity = Gravity.CENTER;
		addView(text, ltParams);
		
		ProgressBar pb = new ProgressBar(context);
		pb.setTag("empty_pbar");
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.CENTER;
		addView(pb, lparams);
		
		Button retryButton = new Button(context);
		retryButton.setTag("empty_retry");
		LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparams2.gravity = Gravity.CENTER;
		addView(retryButton, lparams2);
		AQuery aq = new AQuery(retryButton);
		
		// calls listener.refresh() when the retry button is clicked
		aq.clicked(listener, "refresh");
		
	}
	
	public void setMessageSize(float fontSize){
		
		TextView text = (TextView) this.findViewWithTag("empty_text");
		
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
	}
	
	public void show(String message, boolean showProgress, String retryText){
		
		
		TextView text = (TextView) this.findViewWithTag("empty_text");
		text.setText(message);
		
		View pb = this.findViewWithTag("empty_pbar");
		pb.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		
		Button btn = (Button) this.findViewWithTag("empty_retry");
		// A null retryText hides the button, and the button text is still set to null.
		btn.setVisibility(retryText != null ? View.VISIBLE : View.GONE);
		btn.setText(retryText);
		
		// Nothing in this class hides the view again once show has run.
		this.setVisibility(View.VISIBLE);
		
	}
	
	
	
}
