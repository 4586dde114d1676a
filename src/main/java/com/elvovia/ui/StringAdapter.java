/*
 * A page adapter that shows each String item in the text_item view of a dialog_list_item row.
 */
package com.elvovia.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.PageAdapter;
import com.soda.mobile.android.R;

public class StringAdapter extends PageAdapter<String> {

	private AGQuery aq;
	
	public StringAdapter(Context context) {
		aq = new AGQuery(context);
	}

	@Override
	protected View render(int position, View view, ViewGroup parent) {

		// A row is inflated only when no reused view is passed in.
		if(view == null){
			view = aq.inflate(view, R.layout.dialog_list_item, parent);
		}
		
		String contact = getItem(position);
		// One query object serves every row, so it is pointed at this row before text_item is
		// looked up.
		aq.recycle(view);
		
		aq.id(R.id.text_item).text(contact);
				
		return view;
	
	}
	
}
