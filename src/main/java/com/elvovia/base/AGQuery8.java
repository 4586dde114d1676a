/*
 * Adds fluent helpers on top of AbstractAQuery for ratio-sized images, JSON, PUT and cached
 * GET/POST requests, dialogs, swipe-to-refresh and text-view tweaks, each acting on the currently
 * selected view and returning self() for chaining. Activity results go through a stored hand-off:
 * startActivityForResult saves the intent's String extras and a method name through PrefUtility
 * under a key built from the caller's class name. onActivityResult with REQ_ACT_CB reads that
 * entry back and dispatches it. Every request passes through the overridden invoke, which sets the
 * network URL before the base class runs the callback.
 */
package com.elvovia.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.base.callback.ActivityCallback;
import com.elvovia.util.FontUtility;
import com.elvovia.util.PrefUtility;
import com.androidquery.AbstractAQuery;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.androidquery.util.AQUtility;
import com.androidquery.util.Common;
import com.androidquery.util.Constants;
import com.androidquery.util.RatioDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * T is the concrete subclass, so chained calls inherited from here keep returning the subclass
 * type.
 */
public abstract class AGQuery8<T extends AGQuery8<T>> extends AbstractAQuery<T>{
	
	/**
	 * Mutable counter handed out by makeRequestCode; it is advanced once during class
	 * initialisation by REQ_ACT_CB.
	 */
	public static int REQUEST_CODE = 61157;
	/**
	 * Static initialisers run in order, so this takes the counter's starting value (61157) and
	 * leaves REQUEST_CODE at 61158.
	 */
	public static final int REQ_ACT_CB = makeRequestCode();
	/**
	 * Intent extra key; if its String value is present, it names an ActivityCallback class that is
	 * instantiated when the result arrives.
	 */
	public static final String REQ_ACT_CALLBACK = "aq.acb";
	
	public AGQuery8(Activity act, View root){
		super(act, root);
	}
	
	public AGQuery8(Activity act){
		super(act);
	}
	
	public AGQuery8(View root){
		super(root);
	}
	
	@SuppressWarnings("deprecation")
	public AGQuery8(Context context){
		super(context);
	}
	
	@SuppressWarnings("unchecked")
	protected T self(){
		// The cast holds only while subclasses declare themselves as T, as in Foo extends
		// AGQuery8<Foo>.
		return (T) this;
	}
	
	public T textColorId(int id){
		// Resolves the color resource to its int value before delegating, so callers can pass a
		// resource id instead of an ARGB value.
		return textColor(getContext().getResources().getColor(id));
	}
	
	public T backgroundColorId(int id){
		return backgroundColor(getContext().getResources().getColor(id));
	}
	
	/**
	 * Posts the object as a JSON body.
	 */
	public <K> T post(String url, JSONObject jo, Class<K> type, AjaxCallback<K> callback){
		// The single POST_ENTITY entry makes the request body the JSON text itself.
		Map<String, Object> params = new HashMap<String, Object>();
		try{
			params.put(Constants.POST_ENTITY, new StringEntity(jo.toString(), "UTF-8"));
		}catch(UnsupportedEncodingException e){
			// On failure the error is only reported, and the request still goes out with an empty
			// params map.
			AQUtility.report(e);
		}
		// The caller's callback object is configured in place and then submitted.
		return ajax(callback.url(url).type(type).method(Constants.METHOD_POST).header("Content-Type", "application/json").params(params));
	}
	
	public <K> T put(String url, Map<String, ?> params, Class<K> type, Object handler, String callback){
		// The response is delivered by calling the method named callback on handler.
		return ajax(new AjaxCallback<K>().weakHandler(handler, callback).url(url).type(type).method(Constants.METHOD_PUT).params(params));
	}
	
	public T accelerated(boolean accelerated){
		// Only false has an effect; passing true leaves the current layer type as it is.
		if(!accelerated)
			setLayerType11(View.LAYER_TYPE_SOFTWARE,null);
		
		return self();
	}
	
	public static int makeRequestCode(){
		// Post-increment: returns the current value, then advances it, so successive calls give
		// distinct codes.
		return REQUEST_CODE++;
	}
	
	public void startActivityForResult(Activity act, Intent intent, String method){
        // The key depends only on the class name, so a second call from the same class before the
        // result arrives overwrites the stored entry.
        storeInput(intent, method, "aq.activity.callback" + act.getClass().getName());
		act.startActivityForResult(intent, REQ_ACT_CB);
	}

    /**
     * Copies only String-valued extras into the JSON, so the REQ_ACT_CALLBACK value is stored both
     * under "aq.type" and under its own key. "aq.method" is written last and replaces any extra
     * with that name.
     */
    private void storeInput(Intent intent, String method, String token){
        JSONObject jo = new JSONObject();
        try{

            Bundle b = intent.getExtras();
            if(b != null){
                String handler = b.getString(REQ_ACT_CALLBACK);
                if(handler != null){
                    jo.put("aq.type", handler);
                }

                Set<String> keys = b.keySet();
                for(String key : keys){
                    Object value = b.get(key);
                    if(value instanceof String){
                        jo.putOpt(key, value);
                    }

                }
            }

            jo.put("aq.method", method);
            AQUtility.debug("storeing input jo", jo);


        }catch(Exception e){
            AQUtility.report(e);
        }

        // Runs outside the try, so something is stored even when building the JSON failed part
        // way.
        PrefUtility.put(token, jo.toString());
    }

	public void onActivityResult(Activity act, int requestCode, int resultCode, Intent intent){
		// Other request codes return at once, leaving the activity's own result handling
		// untouched.
		if(requestCode != REQ_ACT_CB) return;

        String token = "aq.activity.callback" + act.getClass().getName();


        readInputInvoke(token, act, resultCode, intent);
	}

    private void readInputInvoke(String token, Object owner, int resultCode, Intent intent){
        String jsonString = PrefUtility.get(token, null);
        if(jsonString == null) return;

        try{
            // A stored value that is not a JSON object throws ClassCastException here, which is
            // caught and reported below.
            JSONObject jo = (JSONObject) new JSONTokener(jsonString).nextValue();
            AQUtility.debug("getting input jo", jo);
            String method = jo.optString("aq.method", null);
            String name = jo.optString("aq.type", null);

            Intent orig = new Intent();

            for(Iterator<String> it = jo.keys(); it.hasNext(); ){
                String key = it.next();
                orig.putExtra(key, jo.optString(key, null));
            }

            // Without a callback class, reflection calls method(Intent, int, Intent) on the owner
            // with the rebuilt intent, the result code and the returned intent.
            if(name == null){
                AQUtility.debug("invoke on result callback", owner);
                AQUtility.invokeHandler(owner, method, false, true, new Class[]{Intent.class, int.class, Intent.class}, orig, resultCode, intent);
            }else{
                // The named class needs an accessible no-argument constructor; any failure here is
                // caught and reported.
                ActivityCallback ac = (ActivityCallback) Class.forName(name).newInstance();
                ac.onActivityResult(orig, resultCode, owner, method, intent);
            }

        }catch(Exception e){
            AQUtility.report(e);
        }
    }
	
	public void startActivityForResult(Fragment fragment, Intent intent, String method){
        // Same as the Activity variant but keyed by the fragment's class, so the fragment's own
        // onActivityResult must forward to the Fragment overload.
        storeInput(intent, method, "aq.activity.callback" + fragment.getClass().getName());
		fragment.startActivityForResult(intent, REQ_ACT_CB);
	}
	
	public void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent intent){
		// Uses the same request code as the Activity path; the key is what keeps activity and
		// fragment entries apart.
		if(requestCode != REQ_ACT_CB) return;

        String token = "aq.activity.callback" + fragment.getClass().getName();
        readInputInvoke(token, fragment, resultCode, intent);

	}
	
	
	public void onDestroy(Activity act){
		
		// Cache cleanup runs only when the task's root activity is destroyed, with limits of
		// 30,000,000 and 10,000,000.
		if(act.isTaskRoot()){
			AQUtility.cleanCacheAsync(act, 30 * 1000 * 1000, 10* 1000 * 1000);
		}
		
		// Closes any dialog shown through show(), so it does not outlive the activity.
		dismiss();
	}
	
	
	
	public T screenRatio(Activity act, float ratio){
		Display display =  act.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Example: a 1080-pixel-wide screen with ratio 0.5 gives 540.
		int width = (int) (metrics.widthPixels * ratio);
		
		// The screen-derived width becomes the view's height; false means the value is in pixels,
		// not dip.
		return height(width, false);
		
	}
	
	public T image(float ratio){
		if(view instanceof ImageView){
			ImageView iv = (ImageView) view;
			// Shows an empty placeholder bitmap wrapped in a RatioDrawable with the given ratio
			// and anchor 0, before any real image is set.
			iv.setImageDrawable(new RatioDrawable(getContext().getResources(), BitmapAjaxCallback.getEmptyBitmap(), iv, ratio, 0.0F));
		}
		return self();
	}
	
	public T image(final String url, final float ratio){
		return image(url, true, true, 0, 0, null, FADE_IN_NETWORK, ratio);
	}
	
	public T image(String url, int targetWidth, float ratio){
		return image(url, true, true, targetWidth, 0, null, FADE_IN_NETWORK, ratio);
	}
	
	public T image(String url, float ratio, float anchor){
		
		if(view instanceof ImageView){
			Bitmap empty = BitmapAjaxCallback.getEmptyBitmap();
			
			// Casts the context to Activity, so the query must have been built from an Activity.
			BitmapAjaxCallback.async((Activity)getContext(), getContext(), ((ImageView) view), url, true, true, 0, 0, empty, FADE_IN_FILE, ratio, anchor, progress, ah, CACHE_DEFAULT, 0,null, null);
			
			// Clears per-request settings such as progress so they do not carry over to the next
			// call.
			reset();
		}
		return self();
	}
	
	public T hero(String url, Bitmap loading, float ratio, float anchor, String key, int memoryCache){
		if(view instanceof ImageView){

            BitmapAjaxCallback bi = new BitmapAjaxCallback();
            // The loading bitmap is shown as the preset until the download finishes.
            bi.url(url).preset(loading).ratio(ratio).anchor(anchor).fallback(-3);
            image(bi);
			// Clears the progress view so it is not applied to the next request.
			progress = null;

		}
		
		
		return self();
	}
	
	@Override
	protected <K> T invoke(AbstractAjaxCallback<?, K> cb){
		// Every request, image or ajax, passes through here, so this is the single place where the
		// network URL is set.
		String nurl = getNetworkUrl(cb.getUrl());

		cb.networkUrl(nurl);
		
		return super.invoke(cb);
	}

    private String getNetworkUrl(String url){
    	// Returns the URL unchanged, so the network URL always equals the request URL.
    	return url;
    }

	@Override
	public T image(String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId, Bitmap preset, int fileId, float ratio){
		// Forwards with anchor 0 and the network URL added to the base signature.
		return super.image(url, memCache, fileCache, targetWidth, fallbackId, preset, fileId, ratio, 0, getNetworkUrl(url));
	}
	
	@Override
	public T image(String url, ImageOptions options){
		
		return image(url, options, getNetworkUrl(url));
	}
	
	
	public T image(int resId, float ratio, float anchor){
		
		View view = getView();
		
		if(view instanceof ImageView){
			
			// Decodes the resource synchronously on the calling thread.
			Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(), resId);
			return image(new RatioDrawable(getContext().getResources(), bmp, ((ImageView) view), ratio, anchor));
			
		}
		
		return self();
	}
	
	
	public T dialogOkCancel(String title, String msg, final Object handler, final String method){
		
		
		// One listener serves both buttons, so the handler tells OK from Cancel by the which
		// argument.
		DialogInterface.OnClickListener o = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Class<?>[] cls = new Class<?>[]{DialogInterface.class, int.class};
				// The handler method must take (DialogInterface, int).
				AQUtility.invokeHandler(handler, method, false, false, cls, dialog, which);
			}
			
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// A null or empty title leaves the dialog without a title.
		if(!TextUtils.isEmpty(title)){
			builder.setTitle(title);
		}
		
		builder.setMessage(msg)
		.setPositiveButton(android.R.string.ok, o)
		.setNegativeButton(android.R.string.cancel, o);
	
		AlertDialog dialog = builder.create();
		
		
		// show() displays the dialog and keeps track of it, so that onDestroy can dismiss it.
		return show(dialog);
		
		
	}
	
	public T dialogOkCancel(String msg, final Object handler, final String method){
		return dialogOkCancel(null, msg, handler, method);
	}
	
	public T dialogOk(String msg, final Object handler, final String method){
		
		// Same dispatch as dialogOkCancel, but with only an OK button, so which is always the
		// positive button.
		DialogInterface.OnClickListener o = new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Class<?>[] cls = new Class<?>[]{DialogInterface.class, int.class};
				AQUtility.invokeHandler(handler, method, false, false, cls, dialog, which);
			}
			
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(msg)
		.setPositiveButton(android.R.string.ok, o);
	
		AlertDialog dialog = builder.create();
		
		return show(dialog);
		
	}
	
	
	
	
	
	
	public T async(final Object handler, final String method){
		
		// Captures progress now, so onPreExecute and onPostExecute use this view even if the field
		// changes before they run.
		final Object currentProgress = progress;
		
		
		new AsyncTask<String, String, String>() {
			 
            //Before starting background thread Show Progress Bar Dialog
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background work.
                Common.showProgress(currentProgress, "", true);
            }
 
            //Invoke the handler method in background
            @Override
            protected String doInBackground(String... f_url) {
                Class<?>[] cls = new Class<?>[]{};
				// The handler method takes no arguments and runs off the main thread, so it must
				// not touch views directly.
				AQUtility.invokeHandler(handler, method, false, true, cls);

                
                return null;
            }
            
            //After completing background task Dismiss the progress dialog
            @Override
            protected void onPostExecute(String file_url) {
                // Hides the same progress view on the UI thread once the method returns.
                Common.showProgress(currentProgress, "", false);
            }
            
        }.execute();
		
		return self();
		
	}
	
	
	
	
	
	public T roboto(){
		// Applies the typeface from FontUtility to the selected view.
		return typeface(FontUtility.getRobotoFont(getContext()));
	}
	
	public T impact(){
		return typeface(FontUtility.getImpactFont(getContext()));
	}
	
	/**
	 * METHOD_POST sends params in the body, and METHOD_GET appends them to the URL. For any other value the callback
	 * keeps its own URL and params are ignored.
	 */
	public <K> T ajax(String url, Map<String, ?> params, Class<K> type, int method, AjaxCallback<K> callback){
		
		if(method == METHOD_POST){
			// The given callback is configured in place; its URL and method are overwritten here.
			callback.type(type).url(url).params(params).method(method);
		}else if(method == METHOD_GET){
			// Example: url "/search" with params {q="a b"} becomes "/search?q=a+b".
			String adds = collapseParams(url, params);
			callback.type(type).url(url + adds).method(method);
		}
		
		return ajax(callback);
	}
	
	public <K> T ajax(String url, Map<String, ?> params, Class<K> type, int method, long expire, AjaxCallback<K> callback){
		
		if(method == METHOD_POST){
			// fileCache and expire let the response be reused from file within the expiry window.
			callback.type(type).url(url).params(params).method(method).fileCache(true).expire(expire);
		}else if(method == METHOD_GET){
			String adds = collapseParams(url, params);
			callback.type(type).url(url + adds).method(method).fileCache(true).expire(expire);
		}
		
		
		return ajax(callback);
	}
	
	public <K> T ajax(String url, Map<String, ?> params, Class<K> type, int method, Object handler, String selector){
		AjaxCallback<K> cb = new AjaxCallback<K>().type(type).weakHandler(handler, selector);
		// The five-argument ajax configures only GET and POST, so other methods get their URL,
		// params and method set here.
		if(method != METHOD_GET && method != METHOD_POST){
			cb.url(url).params(params).method(method);
		}
		return ajax(url, params, type, method, cb);
	}
	
	public <K> T get(String url, Map<String, ?> params, Class<K> type, Object handler, String selector){
		// Passes the callback through the GET branch, so params are appended to the URL.
		return ajax(url, params, type, METHOD_GET, new AjaxCallback<K>().type(type).weakHandler(handler, selector));
	}
	
	public <K> T ajax(String url, Map<String, ?> params, Class<K> type, int method, long expire, Object handler, String selector){
		AjaxCallback<K> cb = new AjaxCallback<K>().type(type).weakHandler(handler, selector);
		// The expire-aware ajax adds file caching only for GET and POST, so other methods are sent
		// without it.
		if(method != METHOD_GET && method != METHOD_POST){
			cb.url(url).params(params).method(method);
		}
		return ajax(url, params, type, method, expire, cb);
	}
	
	public <K> T get(String url, Map<String, ?> params, Class<K> type, long expire, Object handler, String selector){
		// Builds the callback so the response reaches the named method on handler.
		return get(url, params, type, expire, new AjaxCallback<K>().type(type).weakHandler(handler, selector));
	}
	
	public <K> T get(String url, Map<String, ?> params, Class<K> type, long expire, AjaxCallback<K> callback){
		return ajax(url, params, type, METHOD_GET, expire, callback);
	}
	
	/**
	 * Returns "" for a null map. The first pair gets "?" unless the URL already has one, and later
	 * pairs get "&". Example: {a=1, b=x y} on "/p?z=0" gives "&a=1&b=x+y", in the map's iteration
	 * order.
	 */
	private String collapseParams(String url, Map<String, ?> params){
		String ret = "";
		if(params == null) return ret;
		boolean connect = true;
		for (String key : params.keySet()) {
			Object obj = params.get(key);
			// The URL never changes inside the loop, so the result of this check is the same on
			// every pass.
			if(url.contains("?")){
				connect = false;
			}
			if(connect){
				connect = false;
				try {
					// Only the value is URL-encoded; the key is added as it is.
					ret += "?" + key + "=" + URLEncoder.encode(obj.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			}else{
				try {
					ret += "&" + key + "=" + URLEncoder.encode(obj.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	public T dialogText(String title, final Object handler, final String callback){
		// Starts with an empty field, unlike the overload that takes a prior value.
		return dialogInputText(title, "", InputType.TYPE_CLASS_TEXT, handler, callback);
	}
	
	public T dialogText(String title, String old, final Object handler, final String callback){
		return dialogInputText(title, old, InputType.TYPE_CLASS_TEXT, handler, callback);
	}
	
	public T dialogPassword(String title, final Object handler, final String callback){
		// The password variation masks the typed characters.
		return dialogInputText(title, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, handler, callback);
	}
	
	/**
	 * Only OK calls the handler, passing (DialogInterface, String) with the field's text; Cancel
	 * closes the dialog without calling it.
	 */
	private T dialogInputText(String title, String value, int type, final Object handler, final String callback){
		
		Context context = getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		
		final EditText input = new EditText(context);
		input.setInputType(type);
		// Pre-fills the field, so an edit dialog can show the current value.
		input.setText(value);
		builder.setView(input);

		builder.setPositiveButton(context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        String value = input.getText().toString();
		        Class<?>[] cls = new Class<?>[]{DialogInterface.class, String.class};
				AQUtility.invokeHandler(handler, callback, false, true, cls, dialog, value);
		    }
		});
		
		builder.setNegativeButton(context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		});

		return show(builder.create());
	}
	
	public T cache(String url, long expire, final Object handler, final String callback){
		// Fetches the URL as raw bytes, reusing a cached copy within expire, and delivers the
		// result to the named handler method.
		return ajax(url, byte[].class, expire, handler, callback);
	}
	
	public T pulled(final Object handler, final String callback){
		
		View view = getView();
		// A view that is not a SwipeRefreshLayout leaves this a no-op.
		if(view instanceof SwipeRefreshLayout){
			SwipeRefreshLayout swipe = (SwipeRefreshLayout) view; 
			
			swipe.setColorScheme(android.R.color.holo_blue_bright, 
		                android.R.color.holo_green_light, 
		                android.R.color.holo_orange_light, 
		                android.R.color.holo_red_light);
			
	        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        	
	            @Override
	            public void onRefresh() {
	                Class<?>[] cls = new Class<?>[]{};
					// Called with no arguments on each pull; the spinner keeps showing until
					// refreshing(false) is called.
					AQUtility.invokeHandler(handler, callback, false, false, cls);
	            }
	        });
	        
		}
		
		return self();
	}
	
	public T refreshing(boolean refresh){
		
		View view = getView();
		if(view instanceof SwipeRefreshLayout){
			
			SwipeRefreshLayout swipe = (SwipeRefreshLayout) view;
			// Lets callers start or stop the spinner by hand, for example when their load
			// finishes.
			swipe.setRefreshing(refresh);
		}
		
		return self();
	}
	
	public T drawableLeft(int resId){
		View view = getView();
		if(view instanceof TextView){
			((TextView) view).setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
		}
		return self();
	}
	
	public T drawableRight(int resId){
		View view = getView();
		if(view instanceof TextView){
			((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
		}
		
		return self();
	}
	
	public T textColorStateList(int resId){
		View view = getView();
		if(view instanceof TextView){
			((TextView) view).setTextColor(getContext().getResources().getColorStateList(resId));
		}
		
		return self();
	}
	
	public T error(int resId){
		Context context = getContext();
		// Without a context the id cannot be resolved, so nothing is changed.
		if(context != null){
			return error(context.getString(resId));
		}else{
			return self();
		}
	}
	
	public T error(String value){
		View view = getView();
		if(view instanceof EditText){
			((EditText) view).setError(value);
		}
		
		return self();
	}


	
}
