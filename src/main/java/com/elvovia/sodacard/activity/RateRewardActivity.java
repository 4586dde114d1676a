/*
 * Collects a star rating and a free-text comment for a redeemed reward and files them as a support
 * request through the Zendesk request provider. The reward and location arrive as intent extras
 * written by start, and init shows the reward name and wires the submit button. On submit the
 * fields are joined into one plain-text description while a progress dialog covers the network
 * call. Success closes the screen; failure shows the server's reason and leaves the form open for
 * another try.
 */
package com.elvovia.sodacard.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import com.elvovia.data.Brand;
import com.elvovia.data.Reward;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.soda.mobile.android.R;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RateRewardActivity extends BaseActivity {

    private Brand brand;
    private Reward reward;
    private RatingBar ratingBar;
    private String strLocation;

    private RequestProvider provider;

    private ProgressDialog pDialog;

    @Override
    protected void init(Bundle savedInstanceState) {
        provider = ZendeskConfig.INSTANCE.provider().requestProvider();

        // The extra keys must match those written in start, and reward must be non-null because
        // its name is read straight away.
        brand = (Brand) getIntent().getSerializableExtra("brand");
        reward = (Reward) getIntent().getSerializableExtra("reward");
        strLocation = getIntent().getStringExtra("strLocation");

        aq.id(R.id.tv_rate_reward_name).text(reward.getName());

        // clicked binds by method name, so submitClicked must stay public, take a View and keep
        // exactly this name.
        aq.id(R.id.b_rate_reward).clicked(this, "submitClicked");

        ratingBar = (RatingBar) aq.id(R.id.rb_rate_reward).getView();
    }

    public static void start(Context context, Brand brand, Reward reward, String location) {
        Intent intent = new Intent(context, RateRewardActivity.class);

        intent.putExtra("brand", brand);
        intent.putExtra("reward", reward);
        intent.putExtra("strLocation", location);

        context.startActivity(intent);
    }

    public void submitClicked(View view) {
        Map<String,String> tags = new HashMap<String, String>();
        tags.put("email", ProfileManager.getDefault().getProfile().getEmail());

        pDialog = getProgressDialog();

        float rate = ratingBar.getRating();

        // The float rating becomes text by concatenation, so four stars is sent as "4.0".
        String strRate = "" + rate;
        String strName = reward.getName();
        String strLocation = this.strLocation;
        // Uses the device's default locale and time zone, taken at submit time rather than at
        // redemption time.
        String strTime = new SimpleDateFormat("MMM dd,yyyy HH:mm").format(new Date(System.currentTimeMillis()));
        String strComment = aq.id(R.id.et_rate_reward).getEditText().getText().toString();


        String strMessage = "Reward Name: " + strName + "\n" + "Location: " + strLocation + "\n" + "Time: " + strTime + "\n" + "Rating: " + strRate + "\n" + "Comment: " + strComment + "\n";
        CreateRequest request = new CreateRequest();

        List<String> tgs = new ArrayList<>();
        tgs.add("do_not_email");
        request.setSubject("Rate Reward");
        request.setTags(tgs);
        request.setDescription(strMessage);

        pDialog.show();
        provider.createRequest(request, new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(CreateRequest requests) {
                pDialog.dismiss();
                showToast(getString(R.string.thanks_for_rating));
                // After a successful submit, going back closes this screen.
                onBackPressed();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                pDialog.dismiss();
                // The dialog is dismissed on both paths; on error the screen stays open so the
                // user can send again.
                showToast(errorResponse.getReason());
            }
        });

    }

    @Override
    protected int getLayout() {
        return R.layout.activity_rate_reward;
    }
}
