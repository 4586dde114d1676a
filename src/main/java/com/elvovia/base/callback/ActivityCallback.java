package com.elvovia.base.callback;

import android.content.Intent;

/**
 * Convenience callback to interface with Activity via the Activity result.
 * Not thread safe.
 */
public interface ActivityCallback {
	
	/**
	 * handler and callback name the object and method that receive the result.
	 */
	public void onActivityResult(Intent source, int requestCode, final Object handler, final String callback, Intent intent);
	
}
