/*
 * A pre-order of one store. The cart adds OrderItems one at a time, calculate() sums their totals
 * into total, getGrandTotal() formats that sum, and getOrderItemsJSONArray() turns the items into
 * a request body. An order read from JSON gets its orderItems array built into OrderItem objects.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;
import com.androidquery.util.AQUtility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pre-order of one store, built in the cart or filled from JSON through Data.
 */
public class Order extends Data {
	private static final long serialVersionUID = 1L;
	private String id, status, qrcodeUrl;
	private long storeId;
	private boolean takeout;
	private double total;
	private Date expire;
	/**
	 * Starts empty, so a new Order can take items right away.
	 */
	private List<OrderItem> orderItems = new ArrayList<OrderItem>();

	public Order(){}
	@Override
	protected Object transform(String k, JSONArray o) {
		if("orderItems".equals(k)){
			return transform(OrderItem.class,o);
		}
		return null;
	}
	public void addOrderItem(OrderItem item){
		orderItems.add(item);
	}
	/**
	 * Sums the order item totals into total.
	 */
	public void calculate(){
		// The sum is done in BigDecimal from each total's decimal string to avoid double drift:
		// 0.1 + 0.2 as doubles gives 0.30000000000000004, whereas 0.00 + 0.1 + 0.2 here gives
		// 0.30, stored as 0.3.
		BigDecimal sum = new BigDecimal("0.00");
		for(OrderItem oi:orderItems){
			sum = sum.add(new BigDecimal(String.valueOf(oi.getTotal())));
		}
		// addOrderItem does not recompute, so calculate must run after items change or total stays
		// stale.
		total = sum.doubleValue();
	}
	public String getGrandTotal(){
		// Locale.US keeps the decimal point a '.' whatever the device locale; a total of 12.5
		// gives "12.50".
		return String.format(Locale.US, "%.2f", total);
	}
	/**
	 * One object per order item with its category, item and group ids; null on a JSON error.
	 */
	public JSONArray getOrderItemsJSONArray(){
		JSONArray ja = new JSONArray();
		try{
			for(OrderItem oi:orderItems){
				JSONObject jo = new JSONObject();
				jo.put("categoryId", oi.getCategoryId());
				// The item and group id lists are wrapped as JSON arrays.
				jo.put("itemIds", new JSONArray(oi.getItemIds()));
				jo.put("groupIds", new JSONArray(oi.getGroupIds()));
				jo.put("discount", oi.getDiscount());
				jo.put("total", oi.getTotal());
				jo.put("takeout", oi.isTakeout());
				ja.put(jo);
			}
		}catch(JSONException e){
			// On a JSON error the partly built array is dropped and null is returned, so callers
			// must check for null.
			AQUtility.debug(e);
			return null;
		}
		return ja;
	}
	public List<OrderItem> getOrderItems() {
		return orderItems;
	}
	public String getId() {
		return id;
	}
	public String getStatus() {
		return status;
	}
	public String getQrcodeUrl() {
		return qrcodeUrl;
	}
	public long getStoreId() {
		return storeId;
	}
	public void setStoreId(long storeId) {
		this.storeId = storeId;
	}
	public void setTakeout(boolean takeout) {
		this.takeout = takeout;
	}
	public double getTotal() {
		return total;
	}
	public Date getExpire() {
		return expire;
	}
}
