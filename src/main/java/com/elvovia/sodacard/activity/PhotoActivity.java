/*
 * Shows one photo full screen, taken either from an Image object or a file path in the intent.
 * When both are present the Image is used; with neither, the activity finishes at once. The close
 * button acts as back.
 */
package com.elvovia.sodacard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elvovia.base.data.Image;
import com.elvovia.sodacard.BaseActivity;
import com.bumptech.glide.Glide;
import com.soda.mobile.android.R;

public class PhotoActivity extends BaseActivity {

    private Image image;
    private String path;

    @Override
    protected int getLayout() {
        return R.layout.activity_photo;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // These extra keys must match the ones the two start methods write.
        image = (Image) getIntent().getSerializableExtra("image");
        path = getIntent().getStringExtra("filePath");
        // The handler is named by a string, so closeClicked must keep its name and stay public.
        aq.id(R.id.iv_close).clicked(this, "closeClicked");
        ImageView ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        if (image != null) {
            aq.id(ivPhoto).glide(image);
        } else if (path != null) {
            // The path is passed straight to Glide, which loads it into the view.
            Glide.with(this)
                    .load(path)
                    .into(ivPhoto);
        } else {
            // There is nothing to display, so the screen closes immediately.
            finish();
        }
    }

    public void closeClicked(View v) {
        onBackPressed();
    }

    public static void start(Context context, Image image) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("image", image);
        context.startActivity(intent);
    }

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("filePath", path);
        context.startActivity(intent);
    }
}
