/*
 * Base dialog fragment that inflates the subclass's layout and keeps two AGQuery helpers on it.
 * Once the activity exists it creates a fresh AuthHandle and passes the fragment arguments to
 * init(Bundle).
 */
package com.elvovia.sodacard;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.base.AGQuery;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public abstract class BaseDialogFragment extends DialogFragment{

    protected AGQuery aq, aq2;

    protected AuthHandle ah;

	protected com.elvovia.base.BaseActivity act;

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup parent, Bundle bu){
        View view = li.inflate(getContainerView(), parent, false);

        try{

			//For base activity caller
			FragmentActivity activity = getActivity();
			// act stays null when the host is not the app's BaseActivity.
			if (activity instanceof com.elvovia.base.BaseActivity)
				act = (com.elvovia.base.BaseActivity) activity;

            aq = new AGQuery(getActivity(), view);
            aq2 = new AGQuery(getActivity(), view);
        }catch(Exception e){
            AQUtility.report(e);
        }

        return view;
    }

    /**
     * Maps an error code such as "ERROR_NETWORK" to the string resource of that name. If no such
     * resource exists, getIdentifier gives 0, getString throws, and the code itself is returned.
     */
    protected String getErorrMessage(String code){

        String pkg = getActivity().getPackageName();
        int id = getResources().getIdentifier(code, "string", pkg);
        String result = null;

        try{
            result = getString(id);
        }catch(Exception e){

        }

        return result != null ? result : code;
    }

	public ProgressDialog getProgressDialog() {
		return getProgressDialog(getString(R.string.loading));
	}

	/**
	 * Returned without being shown; the dialog is indeterminate and cannot be cancelled by the
	 * user.
	 */
	public ProgressDialog getProgressDialog(String message) {
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		if (message != null) {
			progressDialog.setMessage(message);
		}

		return progressDialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
        ah = new AuthHandle();

		super.onActivityCreated(savedInstanceState);

		// Exceptions from init are reported and not rethrown.
		try {
			init();
		}catch (Exception ex){
            AQUtility.report(ex);
        }
	}

	protected void init() {
		
		// Subclasses always receive a Bundle, which is empty when no arguments were set.
		Bundle bundle = getArguments();
		if (bundle == null) bundle = new Bundle();
		
		init(bundle);
	}
	
	abstract protected int getContainerView();

	protected void init(Bundle bundle) {
		
	}

}
