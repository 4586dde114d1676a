package com.elvovia.sodacard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.elvovia.sodacard.BaseActivity;
import com.soda.mobile.android.R;

/**
 * Payment confirmation step after the booking details. BookingDetailActivity opens it with no
 * extras; its card row adds a card with AddCreditCardActivity and shows the card that came back,
 * or that none did. Up and back return to the booking.
 */
public class ConfirmPaymentActivity extends BaseActivity {
    private static final int CARD_REQUEST = 1;

    @Override
    protected int getLayout() {
        return R.layout.activity_confirm_payment;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppBar(R.id.toolbar, R.string.confirm_payment);
        aq.id(R.id.tv_confirm_payment_card).clicked(this, "cardClicked");
    }

    public void cardClicked(View v) {
        startActivityForResult(new Intent(this, AddCreditCardActivity.class), CARD_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CARD_REQUEST) {
            aq.id(R.id.tv_confirm_payment_card).text(resultCode == RESULT_OK
                    ? getString(R.string.confirm_payment_card, data.getStringExtra("tokenId")) : getString(R.string.confirm_payment_no_card));
        }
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
