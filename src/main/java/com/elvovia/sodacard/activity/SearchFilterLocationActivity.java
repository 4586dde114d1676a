/*
 * Lets the user pick regions for the nearby search from a two-level list. init copies the admin1
 * codes of NearbySearchManager's current regions into selectedRegionCodes and builds the adapter
 * from StartupManager's geo list. initView then expands every group holding a selected code. Each
 * group with sub-regions gets an extra first child, a copy of the group region with the "all" text
 * in front of its name, so the whole region can be picked. Child taps toggle codes in
 * selectedRegionCodes, which the adapter reads to draw checkboxes. Done maps the codes back to
 * Region objects and stores them.
 */
package com.elvovia.sodacard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.elvovia.data.Region;
import com.elvovia.manager.NearbySearchManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseActivity;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFilterLocationActivity extends BaseActivity {
	/**
	 * admin1 codes of the chosen regions; shared by the click listener, the adapter's checkboxes
	 * and getRegionSelected.
	 */
	private List<String> selectedRegionCodes;

	private ExpandableLocationAdapter adapter;

	/**
	 * Pairs a top-level region with its child rows; items stays null for a region without
	 * sub-regions.
	 */
	private class Group {
		private Region group;
		private List<Region> items;

		public void setGroup(Region group) {
			this.group = group;
		}

		public Region getGroup() {
			return group;
		}

		public void setItems(List<Region> items) {
			this.items = items;
		}

		public List<Region> getItems() {
			return items;
		}

	}

	private class ExpandableLocationAdapter extends BaseExpandableListAdapter {
		private List<Group> groups;

		public ExpandableLocationAdapter(List<Region> regions) {
			groups = new ArrayList<Group>();
			for (Region region : regions) {
				Group group = new Group();
				group.setGroup(region);
				List<Region> subs = region.getSubs();
				// A region with no sub-regions gets no child rows; items stays null and
				// getChildrenCount reports 0 for it.
				if (subs != null && subs.size() > 0) {
					List<Region> items = group.getItems();
					if (items == null) {
						items = new ArrayList<Region>();
						group.setItems(items);
					}
					// The first child is a copy of the group region, renamed with the R.string.all
					// text plus a space in front of the region's name.
					Region tempRegion = new Region(region);
					tempRegion.setName(getString(R.string.all) + " " + tempRegion.getName());
					items.add(tempRegion);
					items.addAll(subs);
				}
				groups.add(group);
			}
		}

		@Override
		public int getGroupCount() {
			return groups == null ? 0 : groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<Region> items = groups.get(groupPosition).items;
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = aq.inflate(convertView, R.layout.item_list_spinner_group, parent);
			}

			aq2.recycle(convertView);
			// The top divider is hidden on the first group. The bottom divider shows when the
			// group is open or is the last group, so the list ends with a line.
			if (groupPosition == 0) {
				aq2.id(R.id.view_divider1).gone();
			} else {
				aq2.id(R.id.view_divider1).visible();
			}

			if (isExpanded) {
				aq2.id(R.id.view_divider2).visible();
			} else {
				if (groupPosition == getGroupCount() - 1) {
					aq2.id(R.id.view_divider2).visible();
				} else {
					aq2.id(R.id.view_divider2).gone();
				}
			}
			Group group = groups.get(groupPosition);
			Region item = group.getGroup();
			aq2.id(R.id.tv_item).text(item.getName());

			// Group rows never show a checkbox; only child rows can be checked.
			aq2.id(R.id.checkbox).gone();

			int icon = isExpanded ? R.drawable.location_collapse
					: R.drawable.location_expand;

			// This icon stands in for the default group indicator removed in initView and flips
			// with the expanded state.
			aq2.id(R.id.iv_group_indicator).visible().image(icon);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = aq.inflate(convertView, R.layout.item_list_location_region, parent);
			}

			aq2.recycle(convertView);
			Group group = groups.get(groupPosition);
			Region region = group.items.get(childPosition);

			// The checkbox is set on every bind from the selected codes, so a recycled view never
			// keeps another row's state.
			boolean checked = selectedRegionCodes.contains(region.getAdmin1());
			aq2.id(R.id.checkbox).checked(checked);

			String name = region.getName();
			aq2.id(R.id.tv_item).text(name);
			// The last child of a group hides its divider.
			if (isLastChild) {
				aq2.id(R.id.view_divider1).gone();
			} else {
				aq2.id(R.id.view_divider1).visible();
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	@Override
	protected int getLayout() {
		return R.layout.activity_search_filter_location;
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, SearchFilterLocationActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		initToolbar();

		selectedRegionCodes = new ArrayList<String>();
		
		// Pre-selects the regions chosen on an earlier visit.
		for (Region region : NearbySearchManager.getInstance().getRegionList()) {
			selectedRegionCodes.add(region.getAdmin1());
		}
		
		List<Region> regionList = new ArrayList<Region>();
		List<Region> list = StartupManager.getDefault().getGeoList();
		// A null or empty geo list gives an adapter with no groups.
		if (list != null && list.size()>0) {
			regionList.addAll(list);
		}				
		
		adapter = new ExpandableLocationAdapter(regionList);
		initView(regionList);
	}

	private void initView(List<Region> regionList) {
		ExpandableListView locationList = aq.id(R.id.list).adapter(adapter).getExpandableListView();
		// Removes the built-in indicators; getGroupView draws its own expand and collapse icon.
		locationList.setGroupIndicator(null);
		locationList.setChildIndicator(null);

		locationList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning false leaves the tap to the list, which expands or collapses the
				// group.
				return false;
			}
		});

		locationList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Region region = (Region) adapter.getChild(groupPosition, childPosition);
				String key = region.getAdmin1();
				// A selected code is toggled off. When a region is newly selected and it has
				// sub-regions, any selected sub-region codes are cleared; otherwise the code of
				// its group is cleared. For example, with group A selected, tapping its sub-region
				// B adds B and removes A.
				if (selectedRegionCodes.contains(key)) {
					selectedRegionCodes.remove(key);
				} else {
					selectedRegionCodes.add(key);
					// selecting a region clears its sub-regions, selecting a sub-region clears its group
					List<Region> subRegions = region.getSubs();
					if (subRegions != null) {
						for (Region subRegion : subRegions) {
							key = subRegion.getAdmin1();
							if (selectedRegionCodes.contains(key)) {
								selectedRegionCodes.remove(key);
							}
						}
						
					} else {
						key = ((Group) adapter.getGroup(groupPosition)).group.getAdmin1();
						if (selectedRegionCodes.contains(key)) {
							selectedRegionCodes.remove(key);
						}
					}					
										
				}
				// Redraws every visible row so the checkboxes follow the changed codes.
				adapter.notifyDataSetChanged();
				return false;
			}
		});

		ExpandableListView expandableListView = aq.id(R.id.list).getExpandableListView();
		
		// Opens each group whose own code, or the code of any of its sub-regions, is already
		// selected, so earlier choices are visible on entry.
		for (int i=0; i< regionList.size(); i++) {
			Region region = regionList.get(i);
			List<Region> subRegions = region.getSubs();
			String key = region.getAdmin1();
			if (selectedRegionCodes.contains(key)) {
				expandableListView.expandGroup(i);
			} else {
				if (subRegions != null) {
					for (int j=0; j<subRegions.size(); j++) {
						Region subRegion = subRegions.get(j);
						key = subRegion.getAdmin1();
						if (selectedRegionCodes.contains(key)) {
							expandableListView.expandGroup(i);
						}
					}
				}
			}				
		}
		// doneClicked is found by name through reflection and must stay public with a View
		// parameter.
		aq.id(R.id.tv_done).clicked(this, "doneClicked");		
	}
	
	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.profile_location));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void doneClicked(View v) {
		done();
	}
	private void done() {
		AQUtility.debug("done clicked");
		
		NearbySearchManager.getInstance().setRegionList(getRegionSelected());
		
		finish();
	}

	/**
	 * Builds a map from admin1 code to Region from StartupManager's full region list, where a
	 * repeated code keeps the later region. It then looks up each selected code in selection
	 * order.
	 */
	private List<Region> getRegionSelected() {
		List<Region> listSelected = new ArrayList<Region>();
		Map<String, Region> map = new HashMap<String, Region>();
		
		List<Region> regionList = StartupManager.getDefault().getAllRegion();
		for (Region region : regionList) {
			map.put(region.getAdmin1(), region);
		}
		
		for (String str : selectedRegionCodes) {
			listSelected.add(map.get(str));
			AQUtility.debug("Location add",selectedRegionCodes);
		}
		return listSelected;
	}
}
