/*
 * Shows the user's activity history as a pull-to-refresh list. init wires the RecyclerView, its
 * adapter and the swipe layout, shows the no-data state, then either requests the activity
 * endpoint or, when offline, shows the no-internet state. The first load and every pull both go
 * through ajaxHistory, which turns on the refresh spinner and sends an authenticated AQuery
 * request whose result reaches historyCb by method name. historyCb turns the JSON "data" array
 * into Activity objects, hands them to the adapter and switches the empty view. The adapter then
 * draws each row according to the activity's type.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvovia.base.data.Data;
import com.elvovia.data.Brand;
import com.elvovia.data.Location;
import com.elvovia.data.Reward;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.StringUtil;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.List;

import org.json.JSONObject;

public class HistoryFragment extends BaseFragment 
{
	/**
	 * Set in onAttach from the host activity; init uses it to change the toolbar title.
	 */
	private ToolbarChangeListener toolbarCalllBack;
	private HistoryRecyclerViewAdapter historyAdapter;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * The no-argument Handler is bound to the looper of the thread that constructs the fragment;
	 * loading posts its spinner changes through it.
	 */
	private Handler handler = new Handler();;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			toolbarCalllBack = (ToolbarChangeListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the host activity, so a host that lacks the interface
			// fails as soon as it attaches.
			throw new ClassCastException(activity.toString()
					+ " must implement ToolbarChangeListener");
		}
	}

	@Override
	protected void init() {
		setPageName(getString(R.string.page_name_activity));
		toolbarCalllBack.changeTitle(getResources().getString(R.string.title_history));
		this.recyclerView = (RecyclerView)aq.id(R.id.rv_history).getView();
		refreshLayout = (SwipeRefreshLayout)aq.id(R.id.swipe).getView();
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		historyAdapter = new HistoryRecyclerViewAdapter();
		recyclerView.setAdapter(historyAdapter);
		// AQuery finds the callback by the name "pulled", so renaming that method stops
		// pull-to-refresh without a compile error.
		aq.id(R.id.swipe).pulled(this, "pulled");
		// Gives the page an empty state before any response arrives; historyCb or the offline
		// branch replaces it.
		showEmptyView(EnumObjects.DataStatusMode.NO_DATA);
		if (WifiUtility.isInternetConnected(getActivity())) {
			ajaxHistory(-1);
		}else{
			showEmptyView(EnumObjects.DataStatusMode.NO_INTERNET);
		}
		
	}
	
	public void pulled(){
		AQUtility.debug("pulled");
		ajaxHistory(-1);
	}
	
	private class HistoryRecyclerViewAdapter1 extends RecyclerView.Adapter<HistoryRecyclerViewAdapter1.ViewHolder> {

	    public class ViewHolder extends RecyclerView.ViewHolder {
	    	public TextView mTextView;
	        public ViewHolder(TextView v) {
	            super(v);
	            mTextView = v;
	        }
	    }

	    @Override
	    public HistoryRecyclerViewAdapter1.ViewHolder onCreateViewHolder(ViewGroup parent,
	                                                   int viewType) {
	        return null;

	    }

	    @Override
	    public void onBindViewHolder(ViewHolder holder, int position) {
	        
	    }

		@Override
		public int getItemCount() {
			return 0;
		}
	}
	
	/**
	 * Both true and false wait the same 200 ms on one handler, so they run in the order they were
	 * posted: if historyCb fires 50 ms after ajaxHistory, loading(true) still runs first and
	 * loading(false) runs after it, leaving the spinner off.
	 */
	private void loading(final boolean loading){
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshLayout.setRefreshing(loading);
			}
		}, 200);
	}
	
	private void ajaxHistory(final long lastActivityId){
		// Joins the SECURE prefix and the activity path, then adds the locale to the URL.
		final String url = URLRecords.addUrlLocale(SECURE+URLRecords.ACTIVITY_URL);
		loading(true);
		// lastActivityId goes in as ajax's long argument, not into the URL; historyCb must keep
		// the (String, JSONObject, AjaxStatus) signature to be found by name.
		aq.auth(ah).ajax(url, JSONObject.class,lastActivityId , this, "historyCb");
	}
	
	public void historyCb(String url,JSONObject json,AjaxStatus status){
		AQUtility.debug("History Cb",json);
		// Runs on success and on failure alike, so the spinner always stops.
		loading(false);
		if(json != null){
			List<com.elvovia.data.Activity> datas = Data.transform(com.elvovia.data.Activity.class, json.optJSONArray("data"));
			AQUtility.debug(datas);
			// Set before the empty-view choice, so an empty list also clears any rows shown
			// before.
			historyAdapter.setData(datas);
			if(datas.size() < 1){
				showEmptyView(EnumObjects.DataStatusMode.NO_DATA);
			}else{
				showEmptyView(EnumObjects.DataStatusMode.HAS_DATA);
			}
		}else{
			showEmptyView(EnumObjects.DataStatusMode.NO_DATA);
			act.showToast(status.getError());
		}
	}
	
	/**
	 * Binds one com.elvovia.data.Activity per row. The type line is built as HTML and rendered
	 * through Html.fromHtml.
	 */
	private class HistoryRecyclerViewAdapter extends DataRecyclerViewAdapter<com.elvovia.data.Activity>{

		@Override
		protected void initView(View view) {
			// Binds the shared aq2 to each newly created row view.
			aq2.recycle(view);
		}

		@Override
		protected void drawView(View convertView, int position) {
			com.elvovia.data.Activity activity = get(position);
			Brand brand = activity.getBrand();
			Reward reward = activity.getReward();
			// Points the shared aq2 at this row, so it must come before any aq2.id lookup here;
			// otherwise the lookups would hit the row that was bound before.
			aq2.recycle(convertView);
			// With no brand the title is removed from the layout entirely rather than left blank.
			if(brand != null){
				TextView temp = (TextView)convertView.findViewById(R.id.tv_history_item_title);
				aq2.id(R.id.tv_history_item_title).text(brand.getName()).visible();
			}else{
				aq2.id(R.id.tv_history_item_title).gone();
			}
			TextView temp = (TextView)convertView.findViewById(R.id.tv_history_item_time);
			aq2.id(R.id.tv_history_item_time).text(StringUtil.dateToYearMonthDaySlash(activity.getCreate()));
			
			// The type is matched against string resources. Each branch sets both the visibility
			// of the redeem-code line and the HTML type text.
			String type = activity.getType();
			String text = "";
			if(type.equals(getString(R.string.type_redeem))){
				// A redeem with no Reward shows only the type label.
				String subType = getString(R.string.history_redeem_type);
				Location rewardLocation = activity.getLocation();
				// Shown and cleared first because a recycled row may still hold the text of
				// another type.
				aq2.id(R.id.tv_history_item_redeem_code).visibility(View.VISIBLE).text("");
				if(activity.getCode() != null){
					// Gives, for example, the redeem label, a space, the "no" label and the code;
					// the same value is kept in text for the location line below.
					String codes = subType + " " +getString(R.string.history_no)+activity.getCode();
					aq2.id(R.id.tv_history_item_redeem_code).text(codes);
					text = codes;
				}
				if(rewardLocation != null){
					String showLocation = "";
					// The location's line is preferred, and the city is used only when there is no
					// line.
					if(rewardLocation.getLine() != null){
						showLocation = rewardLocation.getLine();
					}else{
						showLocation = rewardLocation.getCity();
					}
					// When there is no code, text is still "" here, so the result starts with a
					// newline followed by the location.
					String locationCode =text+"\n"+ showLocation;
					aq2.id(R.id.tv_history_item_redeem_code).text(locationCode);
				}
				// text is overwritten below. The code and location go only to the redeem-code
				// view, and the type line gets the label, the cost and the reward name.
				String rewardName = reward != null ? reward.getName() : "";
				String pointUnit;
				if(reward == null){
					text = "<font color='#42ACC7'>" + subType + "</font>";
				}else if(reward.getCost()==0){
					pointUnit = getString(R.string.reward_cost_free);
					text = "<font color='#42ACC7'>" + subType + "("+pointUnit+")"+" - " + "</font>" + rewardName;
				}else{
					pointUnit = StringUtil.changeTextToPlural(reward.getCost(), getString(R.string.point_unit));
					text = "<font color='#42ACC7'>" + subType + "("+reward.getCost()+pointUnit+")"+" - " + "</font>" + rewardName;
				}
			}else if(type.equals(getString(R.string.type_checkin))){
				String subType = getString(R.string.history_checkin_type);
				
				Location location = activity.getLocation();
				if(location != null){
					aq2.id(R.id.tv_history_item_redeem_code).visible();
					String showLocation = "";
					if(location.getLine() != null){
						showLocation = location.getLine();
					}else{
						showLocation = location.getCity();
					}
					aq2.id(R.id.tv_history_item_redeem_code).text(""+showLocation);
				}else{
					aq2.id(R.id.tv_history_item_redeem_code).gone();
				}
				// history_checkin_description is formatted with the points and then the unit, so
				// its placeholders must follow that order.
				String pointUnit = StringUtil.changeTextToPlural(activity.getPoints(), getString(R.string.point_unit));
				text = "<font color='#42ACC7'>" + subType +"</font>"+ String.format(getString(R.string.history_checkin_description)
						, activity.getPoints(),pointUnit );
			}else if(type.equals(getString(R.string.type_code))){
				String subType = getString(R.string.unlock);
				aq2.id(R.id.tv_history_item_redeem_code).visibility(View.GONE);
				text = "<font color='#42ACC7'>" + subType +"</font>"+ (reward != null ? "" + reward.getName() : "");
			}else if(type.equals(getString(R.string.type_join))){
				String subType = getString(R.string.history_join_type);
				aq2.id(R.id.tv_history_item_redeem_code).visibility(View.GONE);
				text = "<font color='#42ACC7'>" +subType +"</font>" + brand.getName();
			}else if(type.equals(getString(R.string.type_register))){
				String subType = getString(R.string.history_join_registed);
				aq2.id(R.id.tv_history_item_redeem_code).visibility(View.GONE);
				text = "<font color='#42ACC7'>" +subType +"</font>";
			} else if (type.equals(getString(R.string.type_stamp))) {
				String subType = getString(R.string.history_stamp_type);
				Location location = activity.getLocation();
				if(location != null){
					aq2.id(R.id.tv_history_item_redeem_code).visible();
					String showLocation = "";
					if(location.getLine() != null){
						showLocation = location.getLine();
					}else{
						showLocation = location.getCity();
					}
					aq2.id(R.id.tv_history_item_redeem_code).text(""+showLocation);
				}else{
					aq2.id(R.id.tv_history_item_redeem_code).gone();
				}
				String pointUnit = StringUtil.changeTextToPlural(activity.getPoints(), getString(R.string.point_unit));
				// history_stamp takes three arguments in this order: the activity code, the points
				// and the unit.
				text = "<font color='#42ACC7'>" + subType +"</font>"+ String.format(getString(R.string.history_stamp)
						, activity.getCode(),activity.getPoints(),pointUnit );
			} else{
				aq2.id(R.id.tv_history_item_redeem_code).visibility(View.GONE);
				text = "<font color='#42ACC7'>" + type +"</font>";
			}
			temp = (TextView)convertView.findViewById(R.id.tv_history_item_type);
			// Html.fromHtml turns the font tag into color spans, and SPANNABLE keeps them on the
			// TextView.
			temp.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		}

		@Override
		protected int getItemLayout() {
			return R.layout.list_item_history;
		}
		
	}

	/**
	 * This layout holds rv_history and swipe, which init looks up.
	 */
	@Override
	protected int getContainerView() {
		return R.layout.fragment_history;
	}

}
