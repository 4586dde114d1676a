/*
 * Lets the user pick cuisine tags for the nearby search. initView copies the codes of
 * NearbySearchManager's current cuisine list into checkTagList, hands that same list to the
 * adapter, and fills the adapter with every tag from StartupManager. Tapping a row toggles its
 * code through select. Done maps the checked codes back to Tag objects and stores them in
 * NearbySearchManager before closing. Leaving by the back arrow stores nothing, so the earlier
 * choice stays.
 */
package com.elvovia.sodacard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elvovia.data.Tag;
import com.elvovia.manager.NearbySearchManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFilterCuisineActivity extends BaseActivity {
	public static String CUISINE_LIST_KEY="cuisine.list.key";
	
	private RecyclerView recyclerView;
	/**
	 * Holds the tag codes of checked cuisines; this same list object is the adapter's checkedTags,
	 * so changes made by select show here too.
	 */
	private List<String> checkTagList;
	
	private CuisineAdapter adapter;
	
	@Override
	protected int getLayout() {
		return R.layout.activity_search_filter_cuisine;
	}
	
	public static void start(Context context) {
		Intent intent = new Intent(context, SearchFilterCuisineActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		initToolbar();
		initView();
	}

	private void initView() {
		
		aq2.id(R.id.tv_done).clicked(this, "doneClicked");	
		
		
		checkTagList = new ArrayList<String>();		
		// Pre-checks the cuisines chosen on an earlier visit.
		List<Tag> list = NearbySearchManager.getInstance().getCuisineList();
		for (Tag tag : list) {
			AQUtility.debug("Cuisine size","checked "+tag.getName());
			checkTagList.add(tag.getTag());
		}
		adapter = new CuisineAdapter(checkTagList);
		
		recyclerView = (RecyclerView) aq.id(R.id.recycler).getView();
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		recyclerView.setAdapter(adapter);
		
		
		
		Map<String, Tag> tagMap = StartupManager.getDefault().getTags();
		List<Tag> tagList = new ArrayList<Tag>();
		tagList.addAll(tagMap.values());
		// setData is only called when the startup tag map has entries.
		if (tagList.size() > 0) {
			adapter.setData(tagList);
		}
		
	}
	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.cuisine1));
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	private class CuisineAdapter extends DataRecyclerViewAdapter<Tag> {
		private List<String> checkedTags;
		
		public CuisineAdapter(List<String> checkedTags){
			this.checkedTags=checkedTags;
		}

		@Override
		protected void initView(View itemView) {
			// AQuery finds itemClicked by name through reflection, so that public method must keep
			// its name and its single View parameter.
			aq2.recycle(itemView).clicked(SearchFilterCuisineActivity.this, "itemClicked");
		}
		
		@Override
		protected int getItemLayout() {
			return R.layout.list_item_search_cuisine;
		}
		
		@Override
		protected void drawView(View itemView, int position) {
			Tag item = get(position);
			
			// The row view's tag holds its Tag so itemClicked can tell which cuisine was tapped.
			aq2.recycle(itemView)
				.tag(item);
			
			aq2.id(R.id.tv_item)
				.text(item.getName());
			
			// The checkbox is set on every bind in both branches, because a recycled row would
			// otherwise keep the previous row's state.
			boolean checked = checkedTags.contains(item.getTag());
			if(checked) {
				aq2.id(R.id.checkbox)
					.checked(true);
			} else {
				aq2.id(R.id.checkbox)
				.checked(false);
			}
		}
		/**
		 * A code already in the list is removed, otherwise it is added, and the whole list redraws
		 * so the checkbox follows.
		 */
		public void select(String checkTag){
			if(checkedTags.contains(checkTag)) {
				checkedTags.remove(checkTag);
			} else {
				checkedTags.add(checkTag);
			}
			notifyDataSetChanged();
		}
		/**
		 * Keeps the order of checkedTags: for each code it scans StartupManager's tag list and
		 * takes the first Tag with that code. A code with no match is dropped; for example,
		 * checked ["a","x"] against a list holding only "a" gives one Tag.
		 */
		public List<Tag> getCheckTags(){
			List<Tag> checkedTagList=new ArrayList<Tag>();
			HashMap<String,Tag> map=new HashMap<String,Tag>();
			for(String str:checkedTags){
				List<Tag> tagList=StartupManager.getDefault().getTagList();
				for(Tag tag:tagList){
					if(tag.getTag().equals(str)) {
						checkedTagList.add(tag);
						break;
					}
				}
			}
			return checkedTagList;
		}
		
	
	}
	
	public void itemClicked(View view) {
		AQUtility.debug("item clicked");
		Tag rule = (Tag) view.getTag();
		// The view has no tag until drawView has bound it, so such a click is ignored.
		if(rule == null) {
			return;
		}
		adapter.select(rule.getTag());
	}
	public void doneClicked(View v){
		AQUtility.debug("done clicked");
		// Replaces the stored cuisine list as a whole rather than merging with it.
		NearbySearchManager.getInstance().setCuisineList(adapter.getCheckTags());
		finish();
	}
}
