/*
 * Inflates fragment_placeholder and writes the current date and time into its section label each
 * time the view is created. The section number given to newInstance is stored in the arguments.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.Date;

public class PlaceholderFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    public PlaceholderFragment() {
    }

    public static PlaceholderFragment newInstance(int sectionNumber) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.section_label);

        Date today = new Date();
        // Concatenating with "" uses Date.toString, so the text looks like "Mon Jan 01 12:00:00
        // UTC 2024" in the default time zone.
        textView.setText(today + "");

        AQUtility.debug("placeholder on create");

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

}
