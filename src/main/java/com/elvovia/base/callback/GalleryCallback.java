/*
 * Opens an image picker and hands the chosen image to the handler method as a Uri, converting
 * content Uris to file or http Uris where it can. getImagePath tries three lookups in order. The
 * first matches the document id against the media store on KitKat and later. The second queries
 * the DATA column directly. The third copies gallery3d content to local storage. With no result
 * intent the handler gets null. Content that cannot be resolved gives Uri.EMPTY.
 */
package com.elvovia.base.callback;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.elvovia.base.AGQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Get content from gallery. 
 * Not thread safe.  
 *
 */
@SuppressWarnings("deprecation")
public class GalleryCallback implements ActivityCallback {
	
	private Activity act;
	private String callback;
	
	public GalleryCallback(){}
	
	public GalleryCallback(Activity act, String callback){
		this.act = act; this.callback = callback;
	}
	
	public void async(){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra("aq.acb", this.getClass().getName());
		AGQuery aq = new AGQuery(act);
		aq.startActivityForResult(act, intent, callback);
	}
	
	@Override
	public void onActivityResult(Intent source, int requestCode, final Object handler, final String callback, Intent intent){
		
		Uri imageUri = null;
		
		if(intent != null){
		
			imageUri = intent.getData();
			if(imageUri != null && !imageUri.toString().startsWith("file://")){
				
				// The cast requires the handler to be an Activity; any other handler throws
				// ClassCastException here.
				Activity activity = (Activity)handler;
				String path = getImagePath(activity, imageUri);
				if(path != null){
					// A resolved path beginning with http is used as a Uri as is, rather than
					// wrapped as a local file.
					if(path.startsWith("http")) imageUri = Uri.parse(path);
					else imageUri = Uri.fromFile(new File(path));
				}else{
					// Uri.EMPTY, unlike null, tells the handler an image was picked but could not
					// be mapped to a path.
					imageUri = Uri.EMPTY;
				}				
			}
			
		}
		
		new WeakCallback(handler, callback, Uri.class).callback("", imageUri, new AjaxStatus());
		
	}
	
	private String getKitKatImagePath(Activity activity, Uri uri) {
		if(!isKitKat()) {
			return null;
		}
		
		String path = null;
		
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
		if(cursor == null) return null;
		if(!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		String document_id = cursor.getString(0);
		// Keeps the text after the last colon, e.g. "image:42" gives "42"; with no colon,
		// lastIndexOf gives -1 and the whole string is kept.
		document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
		cursor.close();

		// Finds the external image row whose _ID equals the extracted id and reads its DATA column
		// as the path.
		cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[] { document_id }, null);
		if(cursor.moveToFirst()) {
			path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		}
		cursor.close();
		
		return path;
	}
	
	private String getNonKitKatImagePath(Activity activity, Uri uri) {
		String path = null;
		
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);
		if(cursor == null) return null;
		
		// getColumnIndexOrThrow throws IllegalArgumentException if the provider does not expose
		// the DATA column.
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		if(cursor.moveToFirst()) {
			path = cursor.getString(column_index);	
		}		
		cursor.close();
		
		return path;		
	}

	private boolean isKitKat() {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	private String getImagePath(Activity activity, Uri uri) {		
		String path = getKitKatImagePath(activity, uri);
		
		if(path == null) {
			// pre kitkat
			path = getNonKitKatImagePath(activity, uri);
		}
		
		// Only gallery3d content Uris fall through to copying; other unresolved Uris return null.
		if(path == null && uri.toString().startsWith("content://com.google.android.gallery3d")) {
			path = downloadImage(activity, uri);
		}
		
		return path;		
	}

    
    private String downloadImage(Activity activity, Uri uri) {
	    File imageStorageDir = null;
	    // Uses a ".MCONSOLE" folder on external storage when it is mounted, otherwise the app's
	    // private cache directory.
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        imageStorageDir = new File(Environment.getExternalStorageDirectory(), ".MCONSOLE");
	    } else {
	        imageStorageDir = activity.getApplicationContext().getCacheDir();
	    }
	    
	    if(!imageStorageDir.exists()){
	    	imageStorageDir.mkdirs();
	    }
	    
	    // The copy is named after the Uri's last path segment, so a later pick with the same
	    // segment overwrites it.
	    String imageFileName = uri.getLastPathSegment();
	    imageStorageDir = new File(imageStorageDir, imageFileName);
    	
	    InputStream is = null;
	    OutputStream os = null;
	    try
	    {
	    	
	    	if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
       			is = activity.getApplicationContext().getContentResolver().openInputStream(uri);
			} else {
				URL url = new URL(uri.toString());
				is = url.openStream();
			}
	        
	        os = new FileOutputStream(imageStorageDir);
	        // Copies in 256-byte chunks until read returns -1 at end of stream.
	        byte[] bytes = new byte[256];
	        int count = -1;
	        while((count = is.read(bytes)) != -1)
	            os.write(bytes, 0, count);
	        os.close();
	        is.close();
	        
	        return imageStorageDir.getAbsolutePath();
	    } catch(Exception exception)
	    {
	        AQUtility.debug(getClass().getName(), "Exception: "+exception.getMessage());
	        exception.printStackTrace();
	        return null;
	    } finally {
	        // Closing again here covers the exception path; a second close after a normal return
	        // is harmless.
	        try { if(os != null) os.close(); } catch(Exception e) {}
	        try { if(is != null) is.close(); } catch(Exception e) {}
	    }
	}
	

}
