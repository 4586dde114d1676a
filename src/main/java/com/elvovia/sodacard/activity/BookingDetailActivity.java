/*
 * Screen that shows booking details under a toolbar with an up arrow, and opens
 * ConfirmPaymentActivity when the finish view is tapped.
 */
package com.elvovia.sodacard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elvovia.sodacard.BaseActivity;
import com.soda.mobile.android.R;

public class BookingDetailActivity extends BaseActivity{
    @Override
    protected void init(Bundle savedInstanceState) {
        initToolbar();
        // The handler is bound by method name, so finishClicked must stay public and take a single
        // View.
        aq.id(R.id.tv_finish).clicked(this,"finishClicked");
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_booking_detail;
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) aq.id(R.id.toolbar).getView();
        toolbar.setTitle(getString(R.string.booking_details));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void finishClicked(View v){
        // Payment confirmation is pushed on top of this screen without finishing it, so backing
        // out of payment returns here.
        startActivity(new Intent(this,ConfirmPaymentActivity.class));
    }
}
