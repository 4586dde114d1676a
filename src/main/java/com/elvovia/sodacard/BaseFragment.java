package com.elvovia.sodacard;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.base.AGQuery;
import com.elvovia.sodacard.interfaces.EnumObjects;
import com.elvovia.util.PrefUtility;
import com.elvovia.util.ViewUtil;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.io.Serializable;

/**
 * Fragment twin of BaseDialogFragment: onCreateView inflates getContainerView(), onActivityCreated
 * calls init(), which calls init(Bundle) with the arguments; refreshUI() runs every
 * getUIRefreshInterval() ms while the fragment is resumed.
 */
public abstract class BaseFragment extends Fragment {

    public static String SECURE;

    protected AGQuery aq, aq2;

    protected AuthHandle ah;

    protected BaseActivity act;

    private Handler refreshHandler = new Handler();

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshUI();
            refreshHandler.postDelayed(this, getUIRefreshInterval());
        }
    };

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup parent, Bundle bu) {
        View view = li.inflate(getContainerView(), parent, false);
        SECURE = PrefUtility.getSecure();

        if (getActivity() instanceof BaseActivity)
            act = (BaseActivity) getActivity();

        aq = new AGQuery(getActivity(), view);
        aq2 = new AGQuery(getActivity(), view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ah = new AuthHandle();

        super.onActivityCreated(savedInstanceState);

        try {
            init();
        } catch (Exception ex) {
            AQUtility.report(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUIRefreshInterval() > 0) {
            refreshHandler.postDelayed(refreshTask, getUIRefreshInterval());
        }
    }

    @Override
    public void onPause() {
        refreshHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    protected void init() {
        Bundle bundle = getArguments();
        if (bundle == null) bundle = new Bundle();

        init(bundle);
    }

    abstract protected int getContainerView();

    protected void init(Bundle bundle) {
    }

    protected void refreshUI() {
    }

    /**
     * 0 means no periodic refresh.
     */
    protected int getUIRefreshInterval() {
        return 0;
    }

    public void setPageName(String pageName) {
        if (act != null) act.setPageName(pageName);
    }

    public void showEmptyView(EnumObjects.DataStatusMode dataStatus) {
        View view = aq.id(R.id.view_data).getView();
        if (view == null) return;

        switch (dataStatus) {
            case NO_DATA:
                ViewUtil.emptyViewChangeToNoData(view);
                break;
            case HAS_DATA:
                ViewUtil.emptyViewGone(view);
                break;
            case NO_INTERNET:
                ViewUtil.emtpyViewChangeToNoConnection(view);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> clazz, String key) {
        Bundle args = getArguments();
        Serializable value = args != null ? args.getSerializable(key) : null;
        return clazz.isInstance(value) ? (T) value : null;
    }
}
