/*
 * Shows the host OrderMenuActivity's categories as a two-column grid of image and name cells.
 * Pulling to refresh asks the activity to reload the menu, with ajaxMenuCb as the callback.
 * Tapping a cell passes its Category to the activity's selectCategory. The grid's data is read
 * from the activity once, when the view is built.
 */
package com.elvovia.sodacard.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.base.data.Image;
import com.elvovia.data.Category;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.OrderMenuActivity;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.soda.mobile.android.R;

import java.util.List;

  public class CategoryGridFragment extends BaseFragment {
    private CategoryAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * SpacesItemDecoration assumes two columns when it gives only positions 0 and 1 a top margin.
     */
    private static int NUM_COLUMNS = 2;

    public static CategoryGridFragment newInstance() {
      CategoryGridFragment self = new CategoryGridFragment();
      return self;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
      super.init(savedInstanceState);
      initView();
      // AQuery calls the pulled method by name when the swipe layout is pulled.
      aq.id(R.id.swipe).pulled(this, "pulled");
    }

    private void initView() {
      GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getActivity(), NUM_COLUMNS);
      adapter = new CategoryAdapter();
      List<Category> categories = getCategories();
      adapter.setData(categories);
      recyclerView = (RecyclerView) aq.id(R.id.recycler).getView();
      recyclerView.setLayoutManager(gridLayoutManager);
      recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.explore_item_offset_half)));
      recyclerView.setAdapter(adapter);
    }

    public void pulled() {
      AQUtility.debug("pulled");
      ((OrderMenuActivity) act).ajaxMenu((OrderMenuActivity)act, "ajaxMenuCb", false);
    }

    private List<Category> getCategories() {
      return ((OrderMenuActivity) act).getCategories();
    }

    /**
     * The tag is the Category stored in drawView.
     */
    public void itemClicked(View view) {
      AQUtility.debug("category clicked");
      Category category =  (Category)view.getTag();
      ((OrderMenuActivity) act).selectCategory(category);
    }


    /**
     * Example: with a space of 20px, each cell gets 10px left and right, which makes a 20px gap
     * between neighbours, plus 20px below; cells in the first row also get 20px on top.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
      private int space;

      public SpacesItemDecoration(int space) {
        this.space = space;
      }

      @Override
      public void getItemOffsets(Rect outRect, View view,
          RecyclerView parent, RecyclerView.State state) {

        outRect.left = space / 2;
        outRect.right = space / 2;
        outRect.bottom = space;

        // Add top margin only for the first row to avoid double space between items
        if(parent.getChildPosition(view) == 0 || parent.getChildPosition(view) == 1) {
          outRect.top = space;
        }
      }
    }

    private class CategoryAdapter extends DataRecyclerViewAdapter<Category> {

      @Override
      protected int getItemLayout() {
        return R.layout.grid_item_category;
      }

      @Override
      protected void initView(View view) {
        aq2.recycle(view).clicked(CategoryGridFragment.this, "itemClicked");
      }

      @Override
      protected void drawView(View view, int position) {
        Category category = get(position);
        // The tag carries the Category to itemClicked.
        aq2.recycle(view).tag(category);

        Image image = category.getImage();

        aq2.id(R.id.tv_category).text(category.getName());

        if(image != null) {
          // Disk caching is turned off, so the image is fetched again each time. Without an image,
          // the ImageView is cleared so a recycled cell doesn't show the previous category's
          // image.
          Glide.with(view.getContext()).load(image.getUri()).diskCacheStrategy(DiskCacheStrategy.NONE).into(aq2.id(R.id.iv_category).getImageView());
        } else {
          aq2.id(R.id.iv_category).getImageView().setImageDrawable(null);
        }

        if(image != null) {
          AQUtility.debug("Images are", image.getUrl());
        }
      }
    }


    @Override
    protected int getContainerView() {
      return R.layout.fragment_category_grid;
    }

  }
