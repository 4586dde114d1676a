/*
 * Scans a QR code with the camera and opens its text in WebviewActivity. On API 23 and later, the
 * camera permission is requested first if missing, and scanning starts only once it is granted; a
 * refusal closes the screen. The barcode view decodes continuously, so the busy flag lets only the
 * first result through. The scanner view is paused and resumed along with the activity.
 */
package com.elvovia.sodacard.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.elvovia.location.LocationManager;
import com.elvovia.sodacard.BaseActivity;
import com.elvovia.util.PermissionHelper;
import com.androidquery.util.AQUtility;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.soda.mobile.android.R;

import java.util.Arrays;
import java.util.List;

public class QRCodeActivity extends BaseActivity {
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1001;
    private CompoundBarcodeView barcodeScannerView;
    private PermissionHelper locationPermissionHelper;
    private boolean busy = false;
    /**
     * Called for each decoded result. busy stays true after the first non-null text, so repeated
     * detections of a code do not start several web views.
     */
    private BarcodeCallback callback = new BarcodeCallback() {

        @Override
        public void barcodeResult(BarcodeResult result) {
            if (!busy && result.getText() != null) {
                busy = true;
                AQUtility.debug("qr result", result.getText());
                web(result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    @Override
    protected int getLayout() {
        return R.layout.activity_qr_code;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initAppbar();
        // Wraps the camera permission under this request code, which onRequestPermissionsResult
        // matches below.
        locationPermissionHelper = new PermissionHelper(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_CODE);
        barcodeScannerView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // Below API 23, permissions are granted at install time, so scanning starts straight away.
        if (Build.VERSION.SDK_INT >= 23 && !PermissionHelper.havePermission(this, Manifest.permission.CAMERA)) {
            requestPermistion();
        } else {
            initView();
        }
    }

    private void requestPermistion() {
        locationPermissionHelper.checkPermission(this);
        LocationManager.getInstance().startRequest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AQUtility.debug("request is", Arrays.toString(grantResults));

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Any outcome other than 0 closes the screen, since scanning cannot run without the
            // camera.
            int i = locationPermissionHelper.handleRequestResult(this, grantResults);
            // 0: granted, 1 and -1: not granted
            if (i == 0) {
                initView();
            } else if (i == 1) {
                finish();
            } else if (i == -1) {
                finish();
            }

        }
    }

    private void initView() {
        // Sends each decoded result to callback until the view is paused.
        barcodeScannerView.decodeContinuous(callback);
        barcodeScannerView.setStatusText("");
    }

    private void initAppbar() {
        setSupportActionBar((Toolbar) aq.id(R.id.toolbar).getView());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.qr_camera));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The scanned text is passed unchanged as the URL with CONTROL_KEY set. This activity then
     * finishes, so going back from the web view skips the scanner.
     */
    private void web(String url) {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra(WebviewActivity.URL_KEY, url);
        intent.putExtra(WebviewActivity.CONTROL_KEY, true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeScannerView.resume();
        // Clears busy so the scanner accepts a new result each time the screen returns to the
        // foreground.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; the activity handles the key only when the view
        // does not.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }


}
