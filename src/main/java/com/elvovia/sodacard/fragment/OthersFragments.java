/*
 * Shows the fragment_help layout and adds nothing else to BaseFragment.
 */
package com.elvovia.sodacard.fragment;

import com.elvovia.sodacard.BaseFragment;
import com.soda.mobile.android.R;

public class OthersFragments extends BaseFragment {

    public static OthersFragments newInstance() {
        OthersFragments fragment = new OthersFragments();
        return fragment;
    }


    @Override
    protected int getContainerView() {
        return R.layout.fragment_help;
    }
}
