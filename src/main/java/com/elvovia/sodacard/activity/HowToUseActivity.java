package com.elvovia.sodacard.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.fragment.HowToUseFragment;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.soda.mobile.android.R;

/**
 * Hosts the how-to page (HowToUseFragment), which sets the toolbar title through changeTitle.
 */
public class HowToUseActivity extends BaseActivity implements ToolbarChangeListener {

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.about_menu_how_to);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, new HowToUseFragment()).commit();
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
