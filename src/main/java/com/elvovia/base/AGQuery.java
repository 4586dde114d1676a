/*
 * Binds AGQuery11's self type to this class, so chained calls return AGQuery; each constructor
 * passes its arguments straight to the parent.
 */
package com.elvovia.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class AGQuery extends AGQuery11<AGQuery> {

	public AGQuery(View view) {
		super(view);
	}

	public AGQuery(Activity act) {
		super(act);
	}

	public AGQuery(Context context) {
		super(context);
	}

	public AGQuery(Activity act, View root) {
		super(act, root);
	}

}
