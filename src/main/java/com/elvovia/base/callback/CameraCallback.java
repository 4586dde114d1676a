package com.elvovia.base.callback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.elvovia.base.AGQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.File;

/**
 * Convenience callback to take a picture. 
 * Returns path to temp file in the event that it is too big to pass back
 * through the intent result. *Note: This file should be deleted when you are done using it.*
 * Not thread safe.  
 *
 */
public class CameraCallback implements ActivityCallback {
	
	private Activity act;
	private String callback;
	
	public CameraCallback(){}
	
	public CameraCallback(Activity act, String callback){
		this.act = act; this.callback = callback;
	}
	
	public void async(){
		File file = makePhotoFile();
		// Deleting a leftover temp file lets the empty-file check in onActivityResult tell whether
		// the camera wrote a new picture.
		if(file == null) return;
		else file.delete();
		Uri outputFileUri = Uri.fromFile(file);
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		intent.putExtra("aq.acb", this.getClass().getName());
		// onActivityResult reads this path back from the source intent.
		intent.putExtra("tempFile", file.getAbsolutePath());
		AGQuery aq = new AGQuery(act);
		aq.startActivityForResult(act, intent, callback);	
		
	}
	
	private File makePhotoFile(){
		File file = null;
		try{
			// getExternalCacheDir returns null when storage is unavailable; the exception is
			// reported, null is returned and async() does nothing.
			File dir = act.getExternalCacheDir();
			dir.mkdirs();
			// Always the same name, so each capture overwrites the previous one.
			file = new File(dir, "temp.jpg");		
		}catch(Exception e){
			AQUtility.report(e);
		}
		return file;
	}
	
	@Override
	public void onActivityResult(Intent source, int requestCode, final Object handler, final String callback, Intent intent){
		
		String path = source.getStringExtra("tempFile");
		AQUtility.debug("ccb on act result", path);
		
		File file = new File(path);
		
		//An empty temp file means no picture was written.
		if(file.length() == 0) file = null;
		
		// The handler receives a null file when nothing was written.
		new WeakCallback(handler, callback, File.class).callback("", file, new AjaxStatus());
		
	}
	

}
