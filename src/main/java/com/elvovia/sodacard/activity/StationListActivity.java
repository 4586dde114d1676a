package com.elvovia.sodacard.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.fragment.StationListFragment;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.soda.mobile.android.R;

/**
 * Hosts a StationListFragment: the check-in points found by the proximity scan.
 */
public class StationListActivity extends BaseActivity implements ToolbarChangeListener {

    @Override
    protected void init(Bundle savedInstanceState) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction().replace(R.id.frame, new StationListFragment()).commit();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_toolbar_frame;
    }

    @Override
    public void changeTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
