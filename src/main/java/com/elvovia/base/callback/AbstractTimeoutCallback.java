/*
 * Runs the subclass's work and delivers either the stored result or a failure, at most once,
 * through a weakly held handler method. A delayed post of the same object acts as the timeout.
 * success(T) and failure(String) record state and route into run() on the UI thread. sync() blocks
 * its caller until wake() is called or the wait ends.
 */
package com.elvovia.base.callback;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

/**
 * Callback that reports a failure if no result arrives within the timeout.
 */
public abstract class AbstractTimeoutCallback<T> implements Runnable {
	
	private WeakCallback callback;
	private AjaxStatus status;
	private int timeout;	
	private T result;

	protected AbstractTimeoutCallback(Class<T> type, Object handler, String callback, int timeout){
		this.callback = new WeakCallback(handler, callback, type);
		this.status = new AjaxStatus();
		this.timeout = timeout;
	}

	public void async(){
		work();
		// This is posted after work() starts, so if work delivers early, the later run() sees
		// isCalled() and does nothing.
		AQUtility.postDelayed(this, timeout);
	}
	
	public void sync(){
		async();
		try {
			synchronized(this) {
				// Waits the timeout plus 5000 ms, so the timeout post at the plain timeout
				// normally fires and wakes this first.
				if(!callback.isCalled()) wait(timeout+5000);
			}
		} catch(Exception e) {	
			AQUtility.report(e);
		}				
	}
	
	private void wake(){
		synchronized(this) {
			notifyAll();
		}
	}
	
	@Override
	public void run(){
		if(callback.isCalled()) return;
		// result stays null after failure(String), so that path ends here, with its message
		// already set on status.
		if(result == null) {
			failure();
		} else {
			success();
		}		
		AQUtility.removePost(this);
	}
	
	protected void success(T result){
		this.result = result;
		
		if(AQUtility.isUIThread()){
			run();
		}else{
			AQUtility.post(this);
		}
	}
	
	private void success(){
		status.done();
		callback.callback(getUrl(), result, status);
		wake();
	}
	
	
	
	protected void failure(String message){
		AQUtility.debug("fail", message);
		
		status.message(message);
		if(AQUtility.isUIThread()){
			run();
		}else{
			AQUtility.post(this);
		}
	}
	
	private void failure(){
		status.code(-1).done();
		callback.callback(getUrl(), null, status);
		wake();
	}
	
	protected String getUrl(){
		return "";
	}
	
	protected abstract void work();
	
}
