/*
 * Runs a continuous barcode scanner that turns each decoded code into a merchant login, sending it
 * as the customer value along with the stored username and password. When the server returns a
 * usable session id, it is stored as a temporary token and the brand detail screen opens in staff
 * mode. The busy flag is shared by the scan callback, the login callback and onResume, so only one
 * login request is in flight at a time. The flag is cleared when a login fails or when the screen
 * resumes. Back press and logout each go through a confirmation dialog.
 */
package com.elvovia.sodacard.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.PrefUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.soda.mobile.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CaptureActivityAnyOrientation extends BaseActivity {

    private CaptureManager capture;
    private CompoundBarcodeView barcodeScannerView;
    private boolean busy = false;
    private ProgressDialog pDialog;

    @Override
    protected void init(Bundle savedInstanceState) {

        setSupportActionBar((Toolbar) findViewById(R.id.tb_zing_capture));
        getSupportActionBar().setTitle("");

        aq.id(R.id.tv_qr_logout).clicked(this, "logoutClicked");
        // Drops any temporary token left from an earlier scan before a new scan can store one.
        ah.clearTempToken();
        AQUtility.debug("is user vendor", ah.isUserVendor());

        barcodeScannerView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // Continuous decoding reports every decoded frame, so the same code can arrive many times
        // in a row; the busy check in the callback filters those repeats.
        barcodeScannerView.decodeContinuous(callback);
        // Built once and reused by every login request through aq.progress.
        pDialog = getProgressDialog(getString(R.string.loading));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bound by name through aq.clicked(this, "logoutClicked"), so it must stay public with this
     * exact signature.
     */
    public void logoutClicked(View v){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.attention));
        builder.setMessage(getResources().getString(R.string.profile_logout_msg));

        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing LaunchActivity to the front and removes the
     * activities above it, and finish ends this screen as well.
     */
    private void logout() {
        ProfileManager.getDefault().logout();
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.putExtra("LOGOUT", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Scanning restarts here after returning from the brand detail screen, which paused the
        // scanner and left busy set; resetting busy lets the next scan through.
        barcodeScannerView.resume();
        busy = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeScannerView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_zing_capture;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key event first, and the activity handles it only when the
        // scanner does not consume it.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back never returns to an earlier screen; it only offers to quit the app.
        appExitAlert();
    }

    private void appExitAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.attention));
        builder.setMessage(getString(R.string.prompt_app_exit));
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ends the whole process rather than just this activity, so nothing on the back
                // stack survives.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Results arriving while a login is pending, or without text, are dropped; busy is set
            // before the request so repeat frames of the same code are ignored.
            if(!busy && result.getText() != null){
                busy = true;
                ajaxMerchantLogin(result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    private void ajaxMerchantLogin(String reference){

        // The URL is the secure base plus the merchant login path, with the locale added by
        // addUrlLocale.
        String url = URLRecords.addUrlLocale(PrefUtility.getSecure()+URLRecords.MERCHANT_LOGIN_URL);
        Map<String, String> p = new HashMap<String, String>();
        String username = ah.getUser();
        String password = ah.getPassword();
        // Parameters are filled only when a username is stored; otherwise the request goes out
        // with an empty map.
        if(username != null && !username.isEmpty()) {
            p.put("username", username);
            p.put("password", password);
            p.put("customer", reference);
        }
        AQUtility.debug("auth with", url);
        AQUtility.debug(p);
        // The progress dialog stays up for the request, and AQuery calls merchantLoginCb by name,
        // so that method must stay public with this signature.
        aq.progress(pDialog).ajax(url, p, JSONObject.class, this, "merchantLoginCb");
    }

    public void merchantLoginCb(String url, JSONObject json, AjaxStatus status){
        AQUtility.debug("auth", json);
        // A null body means the request failed; busy is cleared so the next scan can retry, and
        // the error is shown.
        if(json == null){
            busy = false;
            showToast(status.getError());
            return;
        }
        // optString with a null fallback yields null when sessionId is missing.
        String token = json.optString("sessionId", null);
        // A token of ten characters or fewer, such as "abc123" with length 6, is treated as a
        // failed login: busy is cleared silently and no toast is shown.
        if(token == null || token.length() <= 10){
            busy = false;
            return;
        }

        // The token must be stored before the brand detail screen opens.
        ah.storeTempToken(token);
        callBrandDetailPage();
    }

    public void callBrandDetailPage(){
        AQUtility.debug("showing brand detail page");
        Intent intent = new Intent(CaptureActivityAnyOrientation.this, BrandDetailActivityV2.class);
        intent.putExtra("fromStaff", true);
        intent.putExtra("brand", ah.getMerchantBrand());
        intent.putExtra("store", ah.getMerchantStore());
        startActivity(intent);
        // busy stays true here, so no further scan is handled until onResume clears it.
        barcodeScannerView.pause();
    }

}
