/*
 * Shows the how-to-use screen: it requires the host activity to implement ToolbarChangeListener,
 * then on init sets the page name and toolbar title and hides the toolbar and app bar views.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.soda.mobile.android.R;

import java.util.List;

public class HowToUseFragment extends BaseFragment {
	private ToolbarChangeListener toolbarCalllBack;
	private RecyclerView recyclerView;
	private List<String> aboutList;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails on attach if the host cannot change the title, before init tries to use it.
			toolbarCalllBack = (ToolbarChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ToolbarChangeListener");
		}
	}

	@Override
	protected void init() {
		setPageName(getString(R.string.page_name_how_to_use));
		toolbarCalllBack.changeTitle(getResources().getString(
				R.string.about_menu_how_to));
		aq.id(R.id.toolbar).gone();
		aq.id(R.id.appbar).gone();
	}

	@Override
	protected int getContainerView() {
		return R.layout.activity_how_to_use;
	}

}
