/*
 * Lets the user request a password reset by email. init wires the button to resetClicked and sets
 * up a toolbar with a black title and back arrow. resetClicked closes the keyboard and calls
 * ajaxReset only when the email field is not blank. ajaxReset posts the email with action
 * "request" to the reset URL. resetCb then shows a notice or an error toast.
 */
package com.elvovia.sodacard.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.StringUtil;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        aq.id(R.id.b_forgot).clicked(this, "resetClicked");
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_forgot);
        setSupportActionBar(toolbar);
        /*Set toolbar*/
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.signin_forget_password));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.black));
        Drawable drawable;
        try {
            // Tints the support library's back arrow black to match the title. If any step throws,
            // the exception is swallowed and the toolbar keeps whatever indicator it already had.
            drawable = ContextCompat.getDrawable(this, android.support.design.R.drawable.abc_ic_ab_back_material);
            if (drawable != null) {
                drawable.setColorFilter(
                        ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP);
            }
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void resetClicked(View view) {
        closeKeyboard();
        if (fieldChecker()) ajaxReset();
    }

    private void ajaxReset() {
        // SECURE, inherited from BaseActivity, is put before the reset path before the locale is
        // added.
        String url = URLRecords.addUrlLocale(SECURE + URLRecords.RESET_PASSWORD_URL);
        String email = aq.id(R.id.et_forgot).getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("action", "request");
        // The request runs with a loading progress view, and its reply goes to resetCb by method
        // name.
        aq.progress(getProgress(getString(R.string.loading))).ajax(url, params,
                JSONObject.class, this, "resetCb");
    }

    public void resetCb(String url, JSONObject jo, AjaxStatus status) {
        AQUtility.debug("reset cb", jo);
        // Any parsed JSON reply counts as success, whatever it contains. A null reply means the
        // request or the parsing failed, and the status error text is shown instead.
        if (jo != null) {
            AlertUtil.showAlert(this, getString(R.string.warning), getString(R.string.signin_reset_notice));
        } else {
            showToast(status.getError());
        }
    }

    private boolean fieldChecker() {
        // Only blank input is rejected. The address format is not checked here.
        if (StringUtil.isBlank(aq.id(R.id.et_forgot).getText().toString())) {
            AlertUtil.showAlert(this, getString(R.string.warning), getResources().getString(R.string.prompt_no_email_input));
            return false;
        } else {
            return true;
        }
    }
}
