/*
 * Bitmap and image-URL helpers: two builders of Google Chart QR image URLs, a tiler that repeats a
 * bitmap drawable over a fixed-size bitmap, and a masker that clips a bitmap to rounded corners.
 */
package com.elvovia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class ImageUtility {

	/**
	 * Each side is capped at 500, so 800 by 300 becomes chs=500x300. Data is appended as given, so
	 * the caller must supply it already URL-encoded.
	 */
	public static String generateQRCode(String data, int width, int height) {
		String url = "https://chart.googleapis.com/chart?cht=qr&";
		String size = "chs=" + Math.min(width, 500) + "x" + Math.min(height, 500) + "&";
		String chl = "chl=" + data;
		return url + size + chl;
	}

	public static String generateQRCode(String data, int width, int height, int margin) {
		String url = "https://chart.googleapis.com/chart?cht=qr&";
		String size = "chs=" + Math.min(width, 500) + "x" + Math.min(height, 500) + "&";
		// Adds a chld parameter, a fixed L followed by the margin, between the size and the data.
		String chld = "chld=L|" + margin + "&";
		String chl = "chl=" + data;
		return url + size  + chld + chl;
	}

	/**
	 * The resource must be a BitmapDrawable. With both tile modes set to repeat, drawing it into
	 * the width by height bitmap fills that bitmap with copies of the image, using the source
	 * bitmap's config.
	 */
	public static Bitmap getRepeatBackground(Context context, int drawableRes, int width, int height) {
		BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(drawableRes);
		Rect r = new Rect(0, 0, width, height);

		drawable.setTileModeX(Shader.TileMode.REPEAT);
		drawable.setTileModeY(Shader.TileMode.REPEAT);
		drawable.setBounds(r);

		Bitmap image = Bitmap.createBitmap(r.width(), r.height(), drawable.getBitmap().getConfig());
		Canvas c1 = new Canvas(image);
		drawable.draw(c1);

		return image;
	}
	
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int w, int h, int pixels) {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(output);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The rounded rectangle acts as a mask, and its gray color matters only for being opaque.
        // SRC_IN then keeps source pixels only where the mask was drawn, which leaves the corners
        // transparent.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The same rect serves as source and destination, so the top-left w by h pixels of the
        // bitmap are used unscaled.
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
