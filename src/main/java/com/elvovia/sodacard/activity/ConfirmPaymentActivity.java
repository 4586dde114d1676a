package com.elvovia.sodacard.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.elvovia.sodacard.BaseActivity;
import com.soda.mobile.android.R;

/**
 * Payment confirmation step after the booking details. BookingDetailActivity opens it with no
 * extras, so it shows only its title; up and back return to the booking.
 */
public class ConfirmPaymentActivity extends BaseActivity {
    @Override
    protected int getLayout() {
        return R.layout.activity_confirm_payment;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.confirm_payment);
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
