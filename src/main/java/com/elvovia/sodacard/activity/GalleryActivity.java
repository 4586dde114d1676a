/*
 * Shows the brand's Instagram images in a four-column grid and opens PhotoActivity for the image
 * that is tapped. init reads the brand from the intent, then sets up the toolbar and the
 * RecyclerView. The adapter gets data only when the brand's Instagram list is not null; otherwise
 * the grid stays empty. Each cell keeps its Image as the view tag, so imageClicked can pass it on
 * as the "image" extra.
 */
package com.elvovia.sodacard.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public class GalleryActivity extends BaseActivity {

    private Brand brand;
    private GalleryAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    protected int getLayout() {
        return R.layout.activity_gallery;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // The "brand" extra must be present, because initView uses it without a null check.
        brand = (Brand) getIntent().getSerializableExtra("brand");

        initToolbar();
        initView();
    }

    private void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Four images per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(
                new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.offset)));
        // Tells the RecyclerView that item changes do not change its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        adapter = new GalleryAdapter();
        recyclerView.setAdapter(adapter);
        if(brand.getInstagrams()!=null){
            adapter.setData(brand.getInstagrams());
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.instagram_photo));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void imageClicked(View view) {
        AQUtility.debug("image  Clicked");
        // The tag is set in drawView, so a bound cell always carries its Image.
        Image image = (Image) view.getTag();

        Intent intent = new Intent(this, PhotoActivity.class);
        intent.putExtra("image", image);
        startActivity(intent);
    }

    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        /**
         * Each cell gets the offset on its left, right and bottom but none on top. Two
         * neighbouring cells are therefore twice the offset apart, while rows are one offset
         * apart.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;
        }
    }

    private class GalleryAdapter extends DataRecyclerViewAdapter<Image> {

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_gallery;
        }

        @Override
        protected void initView(View view) {
            AQUtility.debug("init store");
            // Every cell sends clicks to imageClicked on the activity.
            aq2.recycle(view).clicked(GalleryActivity.this, "imageClicked");
        }

        @Override
        protected void drawView(View view, int position) {
            Image image = get(position);
            // The tag is reset on each bind because cells are recycled. imageClicked relies on it.
            aq2.recycle(view).tag(image);
            aq2.id(R.id.iv_gallery).glide(image);
        }

    }
}
