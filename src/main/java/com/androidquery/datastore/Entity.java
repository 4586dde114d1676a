/*
 * Contract for objects that Datastore serializes to and from rows.
 */
package com.androidquery.datastore;

public interface Entity {
	
	public Object getIdValue();
	public String getIdName();
	
	public void from(EntityValues values);
	
	public void to(EntityValues values);

}
