/*
 * Shows the host OrderMenuActivity's categories as tabs over a ViewPager, and each tab's page is a
 * MainItemsFragment for that category. If a category is passed in, init finds its index by id and
 * opens that tab; otherwise the first tab is shown. The category list is read from the host once
 * per init and shared by the adapter's count, page and title methods.
 */
package com.elvovia.sodacard.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.elvovia.data.Category;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.OrderMenuActivity;
import com.soda.mobile.android.R;

import java.util.List;

public class CategoriesFragment extends BaseFragment {
  private static final String KEY_CATEGORY = "key.category";
  private CategoryAdapter adapter;
  private List<Category> categories;

  /**
   * Opens directly on the tab of the given category, matched by id.
   */
  public static CategoriesFragment newInstance(Category category) {
    CategoriesFragment self = new CategoriesFragment();
    Bundle args = new Bundle();
    args.putSerializable(KEY_CATEGORY, category);
    self.setArguments(args);
    return self;
  }

  /**
   * No category argument, so the first tab is shown.
   */
  public static CategoriesFragment newInstance() {
    CategoriesFragment self = new CategoriesFragment();
    Bundle args = new Bundle();
    self.setArguments(args);
    return self;
  }

  @Override
  protected void init(Bundle savedInstanceState) {
    super.init(savedInstanceState);
    Category category = null;
    // Any failure reading the category is ignored, so the first tab is shown.
    try {
      category = get(Category.class, KEY_CATEGORY);
    } catch(Exception e) {}
    categories = getCategories();
    adapter = new CategoryAdapter(getChildFragmentManager());

    if(category!=null) {
      // A category that is not found gives -1, which initView ignores, so tab 0 shows.
      int position = findPosition(categories, category);
      initView(position );
    } else {
      initView(0);
    }
  }

  /**
   * Matches by id, not by object identity. With ids [a, b, c] and a target with id b, it returns
   * 1; a null or empty list returns -1. Every listed category must have a non-null id.
   */
  private static int findPosition(List<Category> categories, Category target) {
    if(categories==null || categories.size()==0)
      return -1;
    for(int i=0; i<categories.size(); i++) {
      if(categories.get(i).getId().equals(target.getId())) {
        return i;
      }
    }
    return -1;
  }

  private void initView(int position) {
    TabLayout tabLayout =  (TabLayout)aq.id(R.id.tab_categories).getView();
    ViewPager viewPager = (ViewPager)aq.id(R.id.viewpager).getView();
    // The adapter is set before setupWithViewPager so the tabs are built from its page titles.
    viewPager.setAdapter(adapter);
    tabLayout.setupWithViewPager(viewPager);

    // Position 0 is already current after the adapter is set, so only later tabs need moving to.
    if(position >0) {
      viewPager.setCurrentItem(position);
    }
  }

  private List<Category> getCategories() {
    return ((OrderMenuActivity) act).getCategories();
  }

  @Override
  protected int getContainerView() {
    return R.layout.fragment_categories;
  }

  private class CategoryAdapter extends FragmentPagerAdapter {
    public CategoryAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      if(categories==null)
        return 0;
      return categories.size();
    }

    @Override
    public Fragment getItem(int position) {
      return MainItemsFragment.newInstance(categories.get(position));
    }

    @Override public CharSequence getPageTitle(int position) {
      // Falls back to the default title when the position is past the end of the list.
      if(categories!=null && categories.size()-1>=position) {
        return categories.get(position).getName();
      }
      return super.getPageTitle(position);
    }
  }
}
