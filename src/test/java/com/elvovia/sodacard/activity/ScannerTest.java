/*
 * Drives three scanning screens by feeding a decoded QR text straight into each screen's private
 * callback field. The staff scanner opens from LaunchActivity once staff is signed in. It turns a
 * member code into that member's brand page in staff mode, where the test waits for the points and
 * redeems a reward. An unknown code shows a toast, starts nothing and leaves the scanner open to
 * further scans. The customer scanner requests the camera first and, once it is granted, opens a
 * scanned link in WebviewActivity and finishes.
 */
package com.elvovia.sodacard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elvovia.TestSupport;
import com.elvovia.data.Brand;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.Member;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.soda.mobile.android.R;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    @Test
    public void staffScanningAMemberCodeOpensTheMemberPointsAndRedeemsTheirReward() throws Exception {
        // The member code is the pId read from the member's own record while they are signed in.
        Member.signIn().points(101, "st-301", 2);
        String code = String.valueOf(((JSONObject) Member.get("/api/v1/reward/member/me.json").opt("data")).getLong("pId"));
        // The member is logged out so that only the staff account is signed in when the code is
        // scanned.
        ProfileManager.getDefault().logout();
        Member.staff();

        // Starting LaunchActivity as staff is expected to open the any-orientation capture screen
        // directly.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        CaptureActivityAnyOrientation scanner = TestSupport.opened(launch, CaptureActivityAnyOrientation.class);
        scan(scanner, code);

        Intent page = TestSupport.started(scanner, BrandDetailActivityV2.class);
        // The fromStaff flag and brand 101 show that the scan resolved to the member's brand and
        // opened it in staff mode.
        assertTrue(page.getBooleanExtra("fromStaff", false));
        assertEquals(101, ((Brand) page.getSerializableExtra("brand")).getId());
        BrandDetailActivityV2 brandPage = Robolectric.buildActivity(BrandDetailActivityV2.class, page).setup().get();
        // 20 is the points figure the page must reach for this member; the test waits because the
        // value arrives after setup.
        TestSupport.waitFor(() -> "20".equals(Member.text(brandPage, R.id.tv_merchant_points_num)));

        // Both the reward list and its Free Milk Tea row may appear only after loading, hence the
        // null checks before clicking.
        TestSupport.waitFor(() -> brandPage.findViewById(R.id.rv_detail_rewards) != null
                && Member.row(brandPage.findViewById(R.id.rv_detail_rewards), "Free Milk Tea") != null);
        Member.row(brandPage.findViewById(R.id.rv_detail_rewards), "Free Milk Tea").performClick();
        // RewardDetailActivityTest's helpers build the detail screen from the brand page's next
        // started intent and press redeem, which must lead to RedeemActivity.
        RewardDetailActivity reward = RewardDetailActivityTest.open(shadowOf(brandPage).getNextStartedActivity());
        RewardDetailActivityTest.redeem(reward);
        TestSupport.started(reward, RedeemActivity.class);
    }

    @Test
    public void aCodeOfNoMemberIsRefusedAndScanningGoesOn() throws Exception {
        Member.staff();
        CaptureActivityAnyOrientation scanner = Robolectric.buildActivity(CaptureActivityAnyOrientation.class).setup().get();
        scan(scanner, "no-such-member");
        // The refusal is a toast containing "unknown customer", and no activity may be started.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("unknown customer"));
        assertNull(shadowOf(scanner).getNextStartedActivity());

        // A second scan must bring a second toast, which shows the callback still accepts results
        // after a refusal.
        scan(scanner, "still-nobody");
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void theCustomerScannerAsksForTheCameraThenOpensTheScannedPage() throws Exception {
        QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // The camera permission must already have been requested during setup, before any scan.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(scanner.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered to the screen by hand with request code 1001, after the shadow
        // application has been given the permission.
        scanner.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});

        scan(scanner, "https://menu.example/table/7");
        Intent web = TestSupport.started(scanner, WebviewActivity.class);
        assertEquals("https://menu.example/table/7", web.getStringExtra(WebviewActivity.URL_KEY));
        // CONTROL_KEY set to true and the scanner finishing show that the link is handed off and
        // the scanner closes itself.
        assertTrue(web.getBooleanExtra(WebviewActivity.CONTROL_KEY, false));
        assertTrue(scanner.isFinishing());
    }

    /** The camera is a device: its decoded frame goes to the screen's own BarcodeCallback. */
    static void scan(Activity scanner, String text) throws Exception {
        // getDeclaredField looks only at the scanner's own class, not its superclasses, so the
        // field named callback must be declared there. Renaming it breaks every test that scans.
        Field f = scanner.getClass().getDeclaredField("callback");
        f.setAccessible(true);
        ((BarcodeCallback) f.get(scanner)).barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }
}
