package com.elvovia.base.callback;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.lang.ref.WeakReference;

/**
 * The Class WeakCallback.
 * 
 * Holds the handler weakly and invokes the named method on it
 * with the url, result and status.
 */
public class WeakCallback {
	
	private WeakReference<Object> handler;
	private String method;
	private Class<?> type;
	
	private boolean called;
	
	public WeakCallback(Object handler, String method, Class<?> type){		
		this.handler = new WeakReference<Object>(handler);
		this.method = method;
		this.type = type;
	}
	
	public void callback(String url, Object result, AjaxStatus status){		

		// Set before the target check, so the call counts even if the handler was collected, and
		// timeout runs stay silent.
		called = true;
		
		Object target = handler.get();			
		if(target == null) return;
        
		// The handler method must take (String, type, AjaxStatus).
		Class<?>[] types = new Class<?>[]{String.class, type, AjaxStatus.class};
		AQUtility.invokeHandler(target, method, false, true, types, url, result, status);
        
	}
	
	public boolean isCalled(){
		return called;
	}

}
