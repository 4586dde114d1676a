/*
 * Describes a query over one entity table and runs it through the callback framework it extends.
 * Builder methods set the clauses and the row range, which defaults to rows 0 to 20. datastoreGet
 * fetches by key list when fetches() was called and runs a full query otherwise; without a
 * datastore set it returns an empty list. execute submits this object to Datastore's shared
 * single-thread executor, and callback passes the resulting list to the handler method named in
 * queryHandler.
 */
package com.androidquery.datastore;

import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class Query extends AjaxCallback<List>{
	
	private Class<?> cls;
	private String[] columns;
	private String groupBy;
	private String having;
	private String orderBy;
	private String selection;
	private String[] selectionArgs;
	private boolean distinct;
	private int from = 0;
	private int to = 20;
	private String index;
	private String indexName;
	
	private Datastore datastore;
	
	private String qcb;
	/**
	 * Held weakly so a pending query does not keep its handler alive; once the handler is
	 * collected, no method is invoked on it.
	 */
	private Reference<Object> qhandler;
	
	public Query(Class<? extends Entity> cls){
		this.cls = cls;
		type(List.class);
	}
	
	public Query queryHandler(Object handler, String qcb){
		qhandler = new WeakReference<Object>(handler);		
		this.qcb = qcb;
		return this;
	}
	
	public int getFrom(){
		return from;
	}
	
	public int getTo(){
		return to;
	}
	
	public Query distinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}
	
	public Query selection(String selection, String[] selectionArgs){
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		return this;
	}
	
	/**
	 * The column names are joined with commas and used as both index name and indexed columns, so
	 * ("a", "b") gives index "Table.a,b" on (a,b).
	 */
	public Query index(String... index){
		this.index = TextUtils.join(",", index);
		this.indexName = this.index;
		return this;
	}
	
	public Query group(String groupBy) {
		this.groupBy = groupBy;
		return this;
	}
	
	public Query columns(String[] columns) {
		this.columns = columns;
		return this;
	}
	
	public Query having(String having) {
		this.having = having;
		return this;
	}
	
	public Query order(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}
	
	public Query range(int from, int to){
		this.from = from;
		this.to = to;
		return this;
	}
	
	public void setDatastore(Datastore datastore){
		this.datastore = datastore;
	}
	
	protected void execute() {	
		Datastore.getDBExecutor().execute(this);
	}
	
	@Override
	public void callback(String url, final List list, AjaxStatus status) {
		Class<?>[] classes = new Class<?>[]{Query.class, List.class};		
		// Invokes the method named qcb on the handler with this query and the result list.
		AQUtility.invokeHandler(getQHandler(), qcb, false, false, classes, this, list);
	}
	
	private Object getQHandler(){
		if(qhandler != null){
			return qhandler.get();
		}else{
			return null;
		}
	}
	
	@Override
	public List<?> datastoreGet(String url){
		
		List<?> result = Collections.EMPTY_LIST;
		
		if(datastore != null){
			
			// A key list takes precedence over every other clause set on this query.
			if(keys != null){
				result = datastore.fetch(cls, keyName, keys, columns);
			}else{
				result = datastore.query(cls, distinct, columns, selection, selectionArgs, groupBy, having, orderBy, from, to, indexName, index);
			}

		}
		
		return result;
	}
	private List<String> keys;
	private String keyName;
	
	public Query fetches(String keyName, List<String> keys){
		this.keys = keys;
		this.keyName = keyName;
		return this;
	}


	

}
