/*
 * Shows a placed order: its QR code, its items, its expiry time and its grand total. It also
 * offers edit, which reopens the menu with the order, and delete. On every UI refresh it asks the
 * server for the existing order until the order turns out expired or cancelled. At that point a
 * dialog lets the user leave or order again, and the `expire` flag stops further polling.
 */
package com.elvovia.sodacard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.PageAdapter;
import com.elvovia.data.Item;
import com.elvovia.data.ItemGroup;
import com.elvovia.data.Order;
import com.elvovia.data.OrderItem;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.DateUtil;
import com.elvovia.util.StringUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.soda.mobile.android.R;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity
{
	private static final String INTENT_ORDER = "intent.order";
	
	private Order order;
	private OrderItemAdapter adapter;
    /**
     * Set once the expired dialog has been shown, so `refreshUI` stops polling and the dialog is
     * not shown again.
     */
    private boolean expire = false;

	@Override
	protected int getLayout()
	{
		return R.layout.activity_order_detail;
	}

    @Override
    protected int getUIRefreshInterval()
    {
        return 10000;
    }

    @Override
	protected void init(Bundle savedInstanceState)
	{
        // The order is required to draw anything, so a missing extra closes the screen.
        order = get(Order.class, INTENT_ORDER);
        if(order == null) {
            showToast("Internal Error");
            finish();
            return;
        }

        adapter = new OrderItemAdapter();
        adapter.set(order.getOrderItems());

		initAppbar();
		initView();
	}

	private void initAppbar()
	{
		Toolbar toolbar = (Toolbar) aq.id(R.id.toolbar).getView();
		toolbar.setTitle(getString(R.string.order));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void initView()
	{
		int size = Math.min(AQUtility.dip2pixel(this, 176f), 500);
		
		// Loads the order's QR code image from its URL into the image view. The override only
		// passes the result on to the parent class.
		Glide.with(this)
                .load(order.getQrcodeUrl())
                .into(new GlideDrawableImageViewTarget(aq.id(R.id.image_qr_code).getImageView()){
                    @Override
                    public void onResourceReady(GlideDrawable drawable, GlideAnimation anim) {
                        super.onResourceReady(drawable, anim);
                    }
                });
		
		aq.id(R.id.btn_edit).clicked(this, "editClicked");
		aq.id(R.id.btn_delete).clicked(this, "deleteClicked");
		
		aq.id(R.id.list_order_items).adapter( adapter );
		
		Date expire = order.getExpire();
		// An expired order shows the expired label instead of a time.
		if(DateUtil.isDateExpired(expire))
		{
			aq.id(R.id.text_order_expire).text( getString(R.string.order_valid_til) + getString(R.string.expire) );
		}
		else
		{
			aq.id(R.id.text_order_expire).text( getString(R.string.order_valid_til) + StringUtil.dateToTime(expire) );
		}

		aq.id(R.id.text_total).text("$" + order.getGrandTotal() );
	}
	
	public void editClicked(View view)
	{
		OrderMenuActivity.start(this, order.getStoreId(), order);
	}
	
	public void deleteClicked(View view)
	{
		ajaxDelete();
	}
	
	private void ajaxDelete()
	{
		// The order id goes into the path. AQuery calls `ajaxDeleteCb` by name, so that method
		// must stay public with this signature.
		String url = SECURE + "/api/v1/menu/order/" + order.getId() + ".json?locale=zh";
		aq.progress(getProgressDialog()).auth(ah).delete( url, JSONObject.class, this, "ajaxDeleteCb");
	}
	
	public void ajaxDeleteCb(String url, JSONObject json, AjaxStatus status)
	{
		// Any JSON reply counts as success. A 404 means the order is already gone, so the screen
		// closes in that case too. Other failures keep the screen open.
		if(json != null)
		{
			finish();
		}
		else if(status.getCode() == 404)
		{
			showToast("Order not found");
			finish();
		}
		else
		{
			showToast("Network failure");
		}
	}
	
	public static void start(Context context, Order order)
	{
		Intent intent = new Intent(context, OrderDetailActivity.class);
		intent.putExtra(INTENT_ORDER, order);
		context.startActivity(intent);
	}

    @Override
    protected void refreshUI()
    {
        if(!expire){
            ajaxExistOrder();
        }
    }

    private void ajaxExistOrder()
    {
        // The locale parameter is appended by `URLRecords`. The result is handled by name in
        // `ajaxExistOrderCb`.
        String url = SECURE + "/api/v1/menu/order.json?groupId=1000";
        url = URLRecords.addUrlLocale(url);
        aq.auth(ah).progress(R.id.pb_loader).get(url, null, JSONObject.class, this, "ajaxExistOrderCb");
    }

    public void ajaxExistOrderCb(String url, JSONObject json, AjaxStatus status)
    {
        AQUtility.debug("existing order cb", json);
        if(json != null)
        {
            JSONArray data = json.optJSONArray("data");
            if(data != null && data.length() > 0)
            {
                // Only the first order in the reply is checked. `initView` redraws from the order
                // passed in the intent, not from this fetched one.
                Order data1 = Data.transform(Order.class, data).get(0);
                initView();

                Date expire = data1.getExpire();
                String orderStatus = data1.getStatus();
				// An order counts as expired when its expiry time has passed or its status
				// contains "cancel". An empty data array is also treated as expired.
				if(DateUtil.isDateExpired(expire) || orderStatus.contains("cancel"))
				{
					showExpire();
				}
            }
		    else{
				showExpire();
			}
        }
        else{
            showToast(status.getError());
        }
    }

	/**
	 * Cancel just closes the screen, while "order again" opens the menu for the same store and
	 * then closes. Setting `expire` here keeps `refreshUI` from showing the dialog again.
	 */
	private void showExpire(){
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(getResources().getString(R.string.attention));
		ab.setMessage( getResources().getString(R.string.your_order_items_are_expired) );
		ab.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		ab.setPositiveButton( getResources().getString(R.string.order_again), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				OrderMenuActivity.start(OrderDetailActivity.this, order.getStoreId());
				finish();
			}
		});
		ab.show();
		expire = true;
	}
    // --- Adapter ----------------------------------------------------------------------
	
	private class OrderItemAdapter extends PageAdapter<OrderItem>
	{
		@Override
		protected View render(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
				convertView = aq.inflate(convertView, R.layout.item_order_item, parent);
			
			aq2.recycle(convertView);
			
			OrderItem o = getItem(position);
			String itemList = getAllItems(o);
			
			aq2.id(R.id.text_name).text(itemList);
			aq2.id(R.id.text_price).text("$" + o.getTotal());
			
			return convertView;
		}
		
		// Joins item names line by line; consecutive modifiers go in parentheses after their item
		private String getAllItems(OrderItem orderItem)
		{
			String ret = "";
			List<ItemGroup> groups = orderItem.getItemGroups();
			List<Item> items = orderItem.getItems();
			
			// Groups and items are parallel lists. Example: groups [drink, mod, mod, side] with
			// items [Cola, Ice, Lemon, Fries] gives "Cola(Ice,Lemon)" then "Fries" on the next
			// line.
			for(int i=0 ; i<groups.size() ; i++)
			{
				ItemGroup group = groups.get(i);
				Item item = items.get(i);
				
				if(group.isModifier())
				{
					ret += "(";
					int index = i;
					// The group advances only while the index is in range, so the loop ends either
					// at a non-modifier or at the end of the list.
					while(group.isModifier() && index < groups.size())
					{
						item = items.get(index);
						if(index > i) ret += ",";
						ret += item.getName();
						
						index++;
						if(index < groups.size()) group = groups.get(index);
					}
					ret += ")";
					// Sets i so that the loop's own increment lands on the first entry after the
					// modifier run.
					i = index - 1;
				}
				else
				{
					if(i > 0) ret += "\n";
					ret += item.getName();
				}
			}
			
			return ret;
		}
	}
}
