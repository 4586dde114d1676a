/*
 * Shows inbox messages as a pull-to-refresh list, reusing the history layout. init wires the list
 * and requests the inbox endpoint if the device is online, and each pull requests it again.
 * inboxCb maps the JSON "data" array to Inbox objects for the adapter. Each row is tagged with its
 * Inbox, so itemClicked can read it back and redirect to the action's URL through LinkManager.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.data.Inbox;
import com.elvovia.manager.LinkManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.WifiUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.List;

import org.json.JSONObject;

public class InboxFragment extends BaseFragment 
{
	private ToolbarChangeListener toolbarCalllBack;
	private RecyclerView recyclerView;
	private InboxAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	
	/**
	 * Returns a plain instance with no arguments set.
	 */
	public static InboxFragment newInstance() {
		return new InboxFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			toolbarCalllBack = (ToolbarChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ToolbarChangeListener");
		}
	}

	@Override
	protected void init() {
		setPageName(getString(R.string.page_name_inbox));
		toolbarCalllBack.changeTitle(getResources().getString(R.string.title_inbox));
		// The ids rv_history and swipe come from fragment_history, the layout this fragment shares
		// with the history screen.
		recyclerView = (RecyclerView)aq.id(R.id.rv_history).getView();
		refreshLayout = (SwipeRefreshLayout)aq.id(R.id.swipe).getView();
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
		adapter = new InboxAdapter();
		recyclerView.setAdapter(adapter);
		// AQuery calls pulled by name when the user pulls the list.
		aq.id(refreshLayout).pulled(this, "pulled");
		showEmptyView(EnumObjects.DataStatusMode.NO_DATA);
		if (WifiUtility.isInternetConnected(getActivity())) {
			ajaxInbox(-1);
		}else{
			showEmptyView(EnumObjects.DataStatusMode.NO_INTERNET);
		}
	}
	
	public void pulled(){
		AQUtility.debug("pulled");
		ajaxInbox(-1);
	}
	
	/**
	 * Posts through the swipe view's message queue with no delay, so the refreshing state changes
	 * only after the work already queued there.
	 */
	private void loading(final boolean bol){
		aq.id(R.id.swipe).getView().post(new Runnable() {
			
			@Override
			public void run() {
				  aq.id(R.id.swipe).refreshing(bol);
			}
		});
	}
	
	private void ajaxInbox(int offset){
		String url = URLRecords.addUrlLocale(SECURE+URLRecords.INBOX_URL);
		AQUtility.debug("inbox url",url);
		// offset goes in as ajax's long argument; inboxCb is found by name and must keep its
		// signature.
		aq.auth(ah).ajax(url, JSONObject.class,offset, this, "inboxCb");
		loading(true);
	}

	
	/**
	 * setData is called only for a non-empty list, so an empty response leaves the adapter's
	 * earlier rows in place. A failed request shows the no-internet state along with the error
	 * toast.
	 */
	public void inboxCb(String url,JSONObject json,AjaxStatus ajax){
		AQUtility.debug("Inbox Cb",json);
		loading(false);
		if(json != null){
			List<Inbox> datas = Data.transform(Inbox.class, json.optJSONArray("data"));
			AQUtility.debug(datas);
			if(datas.size()<1){
				showEmptyView(EnumObjects.DataStatusMode.NO_DATA);
			}else{
				showEmptyView(EnumObjects.DataStatusMode.HAS_DATA);
				adapter.setData(datas);
			}
		}else{
			showEmptyView(EnumObjects.DataStatusMode.NO_INTERNET);
			act.showToast(ajax.getError());
		}
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_history;
	}
	
	private class InboxAdapter extends DataRecyclerViewAdapter<Inbox>{

		@Override
		protected void initView(View convertView) {
			// The click handler is set once per created view and reaches itemClicked by name.
			aq2.recycle(convertView).clicked(InboxFragment.this,"itemClicked");
		}

		@Override
		protected void drawView(View convertView, int position) {
			Inbox redeem = get(position);
			// The tag is reset on every bind, so a recycled row always carries its current Inbox
			// for itemClicked.
			aq2.recycle(convertView).tag(redeem);
			aq2.id(R.id.tv_inbox_desc).text(redeem.getAction().getMsg());
			String type = "";
			// Any action containing "offer" is labelled as offers, for example "new_offer"; every
			// other action is labelled as news.
			if(redeem.getAction().getAction().contains("offer")){
				type = "("+getString(R.string.offers)+")";
			}else{
				type = "("+getString(R.string.news)+")";
			}
			// The brand name is colored and followed by the type label in brackets.
			String temp = "<font color='#42ACC7'>"+redeem.getBrand().getName()+"</font> "+type;
			TextView tempTV = (TextView)convertView.findViewById(R.id.tv_inbox_brand);
			tempTV.setText(Html.fromHtml(temp), TextView.BufferType.SPANNABLE);
			aq2.id(R.id.tv_inbox_type).text(type);
			// Loads the brand's image stored under "logo" into the row's logo view.
			Image logo = redeem.getBrand().getImage("logo");
			aq2.id(R.id.iv_inbox_logo).glide(logo);
		}

		@Override
		protected int getItemLayout() {
			return R.layout.list_item_inbox;
		}
		
	}
	
	public void itemClicked(View v){
		AQUtility.debug("inbox clicked");
		// Reads back the Inbox that drawView stored on the clicked row.
		Inbox redeem = (Inbox)v.getTag();
		AQUtility.debug("inbox clicked",redeem.getAction().getUrl());
		LinkManager.getDefault().redirect2(redeem.getAction().getUrl());
	}

}
