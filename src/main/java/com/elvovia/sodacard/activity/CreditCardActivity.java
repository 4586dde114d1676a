package com.elvovia.sodacard.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.elvovia.data.Brand;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.fragment.CreditCardDetailListFragment;
import com.elvovia.sodacard.fragment.CreditCardFragment;
import com.soda.mobile.android.R;

/**
 * Credit-card offers. Without extras it shows the restaurant list with its bank and district
 * filters (CreditCardFragment); with a "restaurant" Brand, that brand's card rewards.
 */
public class CreditCardActivity extends BaseActivity {

    @Override
    protected void init(Bundle savedInstanceState) {
        Brand brand = get(Brand.class, "restaurant");
        initAppBar(R.id.toolbar, brand != null ? brand.getName() : getString(R.string.credit_card));
        Fragment fragment = brand != null ? CreditCardDetailListFragment.newInstance(brand) : new CreditCardFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_toolbar_frame;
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
