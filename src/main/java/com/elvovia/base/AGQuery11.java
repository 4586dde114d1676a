/*
 * Adds chainable helpers that act on the current view: a low-profile system UI, alpha flash
 * animations, vibration on touch, a proxy taken from a Wi-Fi record, sensitive clicks and Glide
 * image loading. Each helper returns self(), so T keeps the subclass type through the chain. A
 * flash animator is kept in the view's plain or keyed tag, and clearAnimator ends it from the same
 * slot, so starting and stopping must use the same key.
 */
package com.elvovia.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.elvovia.base.data.Image;
import com.elvovia.base.data.Wifi;
import com.elvovia.ui.SensitiveTouchListener;
import com.elvovia.util.VibrateUtility;
import com.elvovia.util.WifiUtility;
import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;

public abstract class AGQuery11<T extends AGQuery11<T>> extends AGQuery8<T> {

	private Wifi wifi;

	public AGQuery11(View view) {
		super(view);
	}

	public AGQuery11(Activity act) {
		super(act);
	}

	public AGQuery11(Context context) {
		super(context);
	}

	public AGQuery11(Activity act, View root) {
		super(act, root);
	}

	/**
	 * setSystemUiVisibility needs API 11, so older devices skip it; an IllegalStateException is
	 * ignored and any other exception is reported.
	 */
	public T lowProfile(Activity act) {
		
		if(AQuery.SDK_INT < 11) return self();
		
		try {
			act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} catch (IllegalStateException e) {} catch (Exception e) {
			AQUtility.report(e);
		}
		
		return self();
	}
	
	/**
	 * Fades from 1 to alpha and back in REVERSE mode; repeat 11 gives 12 half-cycles, ending at 1.
	 * The listener sets alpha back to 1 on end or cancel.
	 */
	private Animator getAnimFlash(float alpha, int repeat, long duration) {
		
		final View target = getView();
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(target, "alpha", 1, alpha);
		fadeIn.setRepeatCount(repeat);
		fadeIn.setInterpolator(new AccelerateInterpolator());
		fadeIn.setRepeatMode(ObjectAnimator.REVERSE);
		fadeIn.setDuration(duration);
		
		fadeIn.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				target.setAlpha(1);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				target.setAlpha(1);
			}
		});
		
		return fadeIn;
	}
	
	private Animator getAnimFlash(float alpha) {
		return getAnimFlash(alpha, ObjectAnimator.INFINITE, 1000L);
	}
	
	public T flash(float alpha, int repeat, long duration) {
		Animator anim = getAnimFlash(alpha, repeat, duration);
		// Stores the animator in the plain view tag, replacing any tag already there, so
		// flash(false) can find and end it.
		tag(anim);
		anim.start();
		
		return self();
	}
	
	/**
	 * Flashes down to fully transparent for 12 half-cycles of 500 ms, which is 6 seconds, while
	 * the new text is set at once.
	 */
	public T flashIfTextChanged(String txt) {
		String cur = getText().toString();
		boolean changed = (cur == null || !cur.equals(txt));
		
		if(changed) flash(0, 11, 500L).text(txt);
		
		return self();
	}
	
	public T flash(float alpha) {
		Animator anim = getAnimFlash(alpha);
		tag(anim);
		anim.start();
		
		return self();
	}
	
	public T flash(int key, float alpha) {
		Animator anim = getAnimFlash(alpha);
		tag(key, anim);
		anim.start();
		
		return self();
	}
	
	public T flash(boolean enabled) {
		return flash(enabled, 0.5F);
	}
	
	public T flash(boolean enabled, float alpha) {
		
		// Ends any earlier animator in that slot first, so flashes never stack.
		clearAnimator(null);
		
		if(enabled){
			flash(alpha);
		}
		
		return self();
	}
	
	public T flash(int key, boolean enabled) {
		
		clearAnimator(key);
		
		if(enabled){
			flash(key, 0.5F);
		}
		
		return self();
	}
	
	/**
	 * Disabling clears every touch listener on the view, including one set by sensitiveClicked.
	 */
	public T vibrate(boolean enabled){
		if(enabled){
			VibrateUtility.setVibrate(getView());
		}else{
			getView().setOnTouchListener(null);
		}
		return self();
	}

	/**
	 * end() fires onAnimationEnd, which restores alpha to 1; a tag that is not an Animator is left
	 * alone.
	 */
	private void clearAnimator(Integer key) {
		
		Object old = getView().getTag();
		
		if(key != null){
			old = getView().getTag(key);
		}
		
		if(old instanceof Animator){
			Animator a = (Animator) old;
			if(a != null){
				a.end();
			}
		}
	}

	/**
	 * A proxy is set only for a connected record that has a proxy host and no mhost; a null or
	 * disconnected record changes nothing.
	 */
	public T proxy(Wifi wifi) {
		if(wifi != null && wifi.isConnected()){
			this.wifi = wifi;
			String phost = wifi.getPhost();
			String mhost = wifi.getMhost();
			if(phost != null && mhost == null){
				proxy(wifi.getPhost(), wifi.getPport());
			}
		}
		return self();
	}
	
	public T proxy(){
		Wifi wifi = WifiUtility.getLastWifi();
		return proxy(wifi);
	}
	
	public T sensitiveClicked(View.OnClickListener click){
		
		if(view != null){
			view.setOnTouchListener(new SensitiveTouchListener(click));
		}
		
		return self();
	}

	/**
	 * A null image clears the drawable, so a reused view does not keep an earlier picture.
	 */
	public T glide(Image image) {
		
		ImageView view = getImageView();
		
		if(view == null) return self();
		
		if(image != null){
			Glide.with(view.getContext()).load(image.getUri()).fitCenter().into(view);
		}else{
			view.setImageDrawable(null);
		}
		
		return self();
	}
	
}
