/*
 * List adapter for paged data that keeps items in arrival order, counts the pages added and
 * remembers the url of the next page. When loadable, one extra row after the items is reported as
 * a second view type and shows a single shared loading view whose visibility follows setLoading.
 * Subclasses draw rows in render(), and getView() replaces an exception or a null result with an
 * empty View.
 */
package com.elvovia.base.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class PageAdapter<T> extends BaseAdapter{
	
	private boolean loading;
	private boolean loadable;
	private int page;
	private String nextUrl;
	private View loadingView;
	private List<T> items = new ArrayList<T>();
	
	public List<T> getAll(){
		return items;
	}
	
	/**
	 * Older items come first, followed by current items not already present; the LinkedHashSet
	 * also removes duplicates within olderItems, using equals and hashCode. Example: items [c, d]
	 * with older [a, c] give [a, c, d]. page and nextUrl are not changed on this path.
	 */
	public void prepend(List<T> olderItems, String nextUrl){
		
		// With nothing loaded yet, the older items are treated as a first page, so page and
		// nextUrl are updated.
		if(olderItems == null || items.size() == 0){
			add(olderItems, nextUrl);
			return;
		}
		
		Set<T> set = new LinkedHashSet<T>(olderItems);
		
		
		for(T each: items){
			if(!set.contains(each)){
				set.add(each);
			}
		}
		
		items = new ArrayList<T>(set);
		
		notifyDataSetChanged();
		
	}
	
	/**
	 * After a non-null list, page is 1 and nextUrl is null.
	 */
	public void set(List<T> list){
		clear();
		add(list, null);
	}
	
	/**
	 * Adding a page of items
	 * 
	 * @param list
	 * @param nextUrl
	 */
	public void add(List<T> list, String nextUrl){
		
		if(list == null){
			return;
		}
		
		items.addAll(list);
		// Counts every call with a non-null list, including an empty one.
		page++;
		this.nextUrl = nextUrl;
		notifyDataSetChanged();
		
	}
	
	/**
	 * Out-of-range positions are ignored, and no change notification is sent.
	 */
	public void set(int position, T i){
		if(position < 0 || position >= items.size()){
			return;
		}
		items.set(position, i);
	}
	
	
	public void add(int position, T i){
		AQUtility.debug("before", items.size());
		items.add(position, i);
		AQUtility.debug("after", items.size());
		notifyDataSetChanged();
	}
	
	public void add(T i){		
		items.add(i);
		notifyDataSetChanged();
	}
	
	public boolean remove(int position){
		if(position >= items.size()) return false;
		T obj = items.remove(position);
		notifyDataSetChanged();
		// Also returns false when the removed element was null.
		return obj != null;
	}
	
	public boolean remove(T obj){
		boolean res = items.remove(obj);
		notifyDataSetChanged();
		return res;
	}
	
	public String getNext(){
		return nextUrl;
	}
	
	
	public int getPage(){
		return page;
	}
	
	public void clear(){
		items.clear();
		page = 0;
		nextUrl = null;
		notifyDataSetInvalidated();
	}
	
	@Override
	public int getCount() {
		int size = items.size();
		// Example: 10 items while loadable gives 11 rows; an empty adapter shows no loading row.
		return size > 0 && loadable? size + 1 : size;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public T getItem(int position) {
		
		// Positions at or beyond the item count, such as the loading row, return null.
		if(position >= items.size()){
			return null;
		}else{
			return items.get(position);
		}
		
	}
	
	public boolean isEmpty(){
		return items.size() == 0;
	}

	public void setLoading(boolean loading) {
		
		// Refreshes only when the value actually changes.
		if(this.loading != loading){
			this.loading = loading;
			refreshLoading();
		}
		
		
	}

	public boolean isLoading() {
		return loading;
	}
	
	public boolean isLoading(int position) {		
		return loadable && position == items.size();
	}

	public void setLoadable(boolean loadable) {
		this.loadable = loadable;
	}

	public boolean isLoadable() {
		return loadable;
	}
	
	/**
	 * A second view type is used for the loading row when the adapter is loadable.
	 */
	@Override	
	public int getViewTypeCount() {		
		return loadable? 2 : 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		return isLoading(position)? 1 : 0;
	}
	
	private void refreshLoading(){
		
		// Does nothing until getLoadingView has inflated the view.
		if(loadingView == null) return;
		
		if(loading){
			loadingView.setVisibility(View.VISIBLE);
		}else{
			loadingView.setVisibility(View.GONE);
		}
		
		notifyDataSetChanged();
		
	}
	
	/**
	 * Return the loading view to be used by {@link ListView} to load more data.
	 * 
	 * @param inflater
	 * @param resId
	 */
	protected View getLoadingView(LayoutInflater inflater, int resId){
		
		if(loadingView == null){
			// Inflated once and then reused for every loading row.
			loadingView = inflater.inflate(resId, null);			
		}
		
		refreshLoading();
		
		return loadingView;
		
	}
	
	/**
	 * Return an empty view.
	 * 
	 * @param parent
	 */
	public static View getEmptyView(View parent){
		
		return new View(parent.getContext());
		
	}
	
	/**
	 * Render the view
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 */
	protected abstract View render(int position, View convertView, ViewGroup parent);
	
	/**
	 * Render the view. This will call {@link PageAdapter#render(int, View, ViewGroup)}
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		
		View result = null;
		
		try{
			result = render(position, convertView, parent);
		}catch(Exception e){  
			AQUtility.report(e);
		}
		
		return result != null? result : getEmptyView(parent);
		
	}

}
