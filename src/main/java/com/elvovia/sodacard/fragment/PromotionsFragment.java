/*
 * Lets the user redeem a promotion code. submitClicked rejects empty input, and ajaxPromo then
 * sends the lower-cased code with type "code" while a progress dialog shows. promoCb refreshes the
 * profile and opens the reward detail or the brand detail for the returned ids, as results for
 * PROMO_REQUEST_CODE. When the page was opened from registration, the host then finishes. The host
 * activity must implement ToolbarChangeListener, which init uses to set the title.
 */
package com.elvovia.sodacard.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.Profile;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.NavDrawerActivity;
import com.elvovia.sodacard.activity.RewardDetailActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PromotionsFragment extends BaseFragment {
    /**
     * Argument key that newInstance writes and init reads for the fromRegister flag.
     */
    public static String FROM_REGISTER = "from.register";

    private ProgressDialog pDialog;
    private ToolbarChangeListener toolbarCalllBack;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host that does not implement the listener fails at attach time, with a message
            // naming that host.
            toolbarCalllBack = (ToolbarChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ToolbarChangeListener");
        }
    }

    /**
     * Stays false unless the arguments carry the flag. If the arguments bundle is missing, the
     * read throws, the error is logged, and the default remains.
     */
    private boolean fromRegister = false;

    public static PromotionsFragment newInstance(boolean fromRegister) {
        PromotionsFragment fragment = new PromotionsFragment();
        Bundle args = new Bundle();
        args.putBoolean(FROM_REGISTER, fromRegister);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_promotions_code;
    }

    @Override
    protected void init() {
        toolbarCalllBack.changeTitle(getResources().getString(R.string.title_promotion_code));
        aq.id(R.id.b_promotions).clicked(this, "submitClicked");

        try{
            fromRegister = getArguments().getBoolean(FROM_REGISTER, false);
        } catch (Exception e) {
            AQUtility.debug(e);
        }
    }

    public void submitClicked(View v){
        // Only an empty field is rejected, so whitespace is sent as a code.
        if (aq.id(R.id.et_promotions_code).getTextView().getText().toString().isEmpty()) {
            act.showToast(R.string.prompt_no_code_input);
        } else {
            ajaxPromo();
        }
    }

    private void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)act.
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hides the keyboard for the focused view, then keeps it hidden for the window as a whole.
        inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }



    private void ajaxPromo() {
        // SECURE is prefixed to the activity path, then addUrlLocale adjusts the full URL.
        String url = URLRecords.addUrlLocale(SECURE + URLRecords.ACTIVITY_URL);
        pDialog = act.getProgressDialog(getString(R.string.loading));

        Map<String, String> params = new HashMap<>();
        params.put("type", "code");
        // Locale.US keeps lower-casing independent of the device language, for example for the
        // letter I.
        params.put("code", aq.id(R.id.et_promotions_code).getTextView().getText().
                toString().toLowerCase(Locale.US));
        AQUtility.debug("promo params", params);

        // The keyboard is closed before the progress dialog covers the screen.
        closeKeyboard();
        pDialog.show();

        // The reply is delivered to promoCb by method name, so renaming that method breaks the
        // callback.
        aq.auth(ah).ajax(url, params, JSONObject.class, this, "promoCb");
    }


    public void promoCb(String url, final JSONObject json, AjaxStatus status){
        AQUtility.debug("promo cb url", url);
        AQUtility.debug("promo cb", json);

        if (json != null) {
            JSONObject data = json.optJSONObject("data");
            // optLong yields 0 when a key is absent, so 0 means no reward or no brand.
            final long rewardId = data.optLong("rewardId");
            final long brandId = data.optLong("brandId");

            // Refreshing first lets the membership lookup below see any membership the code just
            // added.
            ProfileManager.getDefault().refresh(new ProfileManager.ProfileListner() {
                @Override
                public void profileCallback(Profile profile) {
                    // The progress dialog closes on every refresh outcome, including a null
                    // profile.
                    pDialog.dismiss();
                    if(profile == null){
                        return;
                    }
                    // A reward id takes priority, and the brand id is used only when no reward
                    // came back.
                    if (rewardId != 0) {
                        Intent intent = new Intent(act, RewardDetailActivity.class);
                        intent.putExtra("fromPromo", true);
                        intent.putExtra("rewardId", rewardId);
                        act.startActivityForResult(intent, NavDrawerActivity.PROMO_REQUEST_CODE);
                    } else {
                        if (brandId == 0) {
                            // With neither id set, this return also skips finishing the host.
                            return;
                        }
                        Membership membership = ProfileManager.getDefault().getProfile().getMembership(brandId);
                        Brand brand = membership.getBrand();
                        Intent intent = new Intent(act, BrandDetailActivityV2.class);

                        intent.putExtra("brand", brand);
                        intent.putExtra("membership", membership);
                        act.startActivityForResult(intent, NavDrawerActivity.PROMO_REQUEST_CODE);
                    }

                    //go to reward or brand

                    if (fromRegister) {
                        // Reached only after a detail screen was started, so registration ends by
                        // leaving that screen on top.
                        act.finish();
                    }
                }
            });
        } else {
            // With no JSON body, the dialog closes and the request's error text is shown.
            pDialog.dismiss();
            act.showToast(status.getError());
        }
    }

}
