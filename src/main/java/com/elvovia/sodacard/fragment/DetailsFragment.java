/*
 * Builds a merchant detail page from a brand, a membership and a store passed as serialized
 * fragment arguments. It fills the cuisine, description, price, phone and address rows, and hides
 * each row that has nothing to show. Touching the scroll view hides the host activity's controls
 * while the user drags, so the host must be a BrandDetailActivityV2. With several stores the
 * address row opens a store list; with one store it opens a map prompt and the phone row opens the
 * dialer. The handlers read the store back from the row tags.
 */
package com.elvovia.sodacard.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.NestedScrollView;
import android.view.MotionEvent;
import android.view.View;

import com.elvovia.data.Brand;
import com.elvovia.data.Location;
import com.elvovia.data.Membership;
import com.elvovia.data.Store;
import com.elvovia.data.Tag;
import com.elvovia.manager.ProfileManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.BrandDetailActivityV2;
import com.elvovia.sodacard.activity.StoreListActivity;
import com.elvovia.util.TrackerUtil;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class DetailsFragment extends BaseFragment {

    public static String BRAND_KEY="brand.key";
    public static String MEMBERSHIP_KEY="membership.key";
    public static String STORE_KEY="store.key";

    private Brand brand;
    private Membership membership;
    private Store store;
    private NestedScrollView nestedScrollView;

    /**
     * Keeping the values in the argument bundle lets them survive fragment recreation, and init
     * reads them back under the same keys.
     */
    public static DetailsFragment newInstance(Brand brand, Membership membership,Store store){
        DetailsFragment fragment = new DetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BRAND_KEY,brand);
        args.putSerializable(MEMBERSHIP_KEY,membership);
        args.putSerializable(STORE_KEY,store);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected int getContainerView() {
        return R.layout.fragment_merchant_details;
    }

    @Override
    protected void init() {
        setPageName(getString(R.string.page_name_merchant_detail));
        brand=(Brand)getArguments().getSerializable(BRAND_KEY);
        membership=(Membership)getArguments().getSerializable(MEMBERSHIP_KEY);
        store=(Store)getArguments().getSerializable(STORE_KEY);

        // When no membership was passed, it falls back to the signed-in profile's membership for
        // this brand id.
        if(membership==null) membership=ProfileManager.getDefault().getProfile().getMembership(brand.getId());

        nestedScrollView = (NestedScrollView) aq.id(R.id.nsv_brand).getView();



        // Hide the activity controls while scrolling, show them again otherwise
        nestedScrollView
                .setOnTouchListener(new View.OnTouchListener() {
                    // Makes a drag call hideControl(true) only once, on the first move event.
                    private boolean busy=false;

                    public boolean onTouch(View view, MotionEvent ev) {
                        int action = MotionEventCompat.getActionMasked(ev);
                        AQUtility.debug("touch motion",action);
                        BrandDetailActivityV2 activity = (BrandDetailActivityV2)act;

                        switch (action) {
                            case MotionEvent.ACTION_MOVE:
                                if(!busy) {
                                    activity.hideControl(true);
                                    busy=true;
                                }
                                break;
                            default:
                                // Any other action, such as a down, up or cancel, resets the flag
                                // and shows the controls again.
                                busy=false;
                                activity.hideControl(false);
                        }
                        // Returning false leaves the event unconsumed, so the scroll view still
                        // scrolls.
                        return false;
                    }
                });


        List<Tag> tags = StartupManager.getDefault().getTagList();

        List<String> styles = new ArrayList<String>();
        String s = "";
        if (brand.getStyles() != null && brand.getStyles().size() > 0) {
            for (String style : brand.getStyles()) {
                for (Tag t : tags) {
                    // A style is replaced by the display name of the first tag whose tag text it
                    // contains, and unmatched styles are kept as they are.
                    if (style.contains(t.getTag())) {
                        style=t.getName();
                        break;
                    }
                }
                styles.add(style);
            }
        }

        for (String style : styles) {
            // Each style gets a trailing ", ". For example, styles "a" and "b" build "a, b, ",
            // which the trim below cuts to "a, b".
            s += style + ", ";
        }
        // An empty string means there are no styles, so the cuisine row and its divider are
        // hidden.
        if (s.length() > 0) {
            s = s.substring(0, s.length() - 2);
            aq.id(R.id.tr_cuisine).visible();
            aq.id(R.id.inc_cuisine).visible();
        }
        else {
            aq.id(R.id.tr_cuisine).gone();
            aq.id(R.id.inc_cuisine).gone();
        }
        aq.id(R.id.tv_cuisine).text(s);

        if (!brand.getDesc().isEmpty()) {
            aq.id(R.id.tv_desc).text(brand.getDesc());
        }
        else {
            aq.id(R.id.tr_desc).gone();
            aq.id(R.id.inc_desc).gone();
        }
        // The price is shown with a "$" prefix, so 3 becomes "$3". A price below 1 hides the row
        // instead.
        aq.id(R.id.tv_price).text("$" + brand.getPrice());

        if (brand.getPrice()<1) {
            aq.id(R.id.tr_price).gone();
            aq.id(R.id.inc_price).gone();
        }
        // The phone row starts hidden and is shown again only for a single store that has a phone
        // number.
        aq.id(R.id.tr_tel).gone();
        aq.id(R.id.inc_tel).gone();

        if (brand.getStores().size() > 0) {

            if(brand.getStores().size()>1){
                // With, for example, 3 stores this reads "3", then the location label and the
                // show-more text, and a tap opens the full store list.
                aq.id(R.id.tv_address).text(brand.getStores().size() + " " + getString(R.string.profile_location) + " " + getString(R.string.show_more_bracket));
                aq.id(R.id.tr_address).clicked(this, "storeClicked");

            }else{
                if(!brand.getStores().get(0).getLocation().getPhone().isEmpty()) {
                    aq.id(R.id.tr_tel).visible();
                    aq.id(R.id.inc_tel).visible();
                    aq.id(R.id.tv_tel).text("" + brand.getStores().get(0).getLocation().getPhone());
                    // The store is kept in the row tag so that dialClicked and locationClicked can
                    // read it back.
                    aq.id(R.id.tr_tel).tag(brand.getStores().get(0));
                }
                if(!brand.getStores().get(0).getLocation().getLine().isEmpty()) {
                    aq.id(R.id.tv_address).text("" + brand.getStores().get(0).getLocation().getLine());
                    aq.id(R.id.tr_address).tag(brand.getStores().get(0));
                }else{
                    aq.id(R.id.tr_address).gone();
                    aq.id(R.id.inc_address).gone();
                }
                // In the single-store case the address row opens the map prompt instead of the
                // store list.
                aq.id(R.id.tr_address).clicked(this, "locationClicked");
                aq.id(R.id.tr_tel).clicked(this, "dialClicked");
            }

        }
        else {
            // With no stores, both the address and phone rows are hidden.
            aq.id(R.id.tr_address).gone();
            aq.id(R.id.inc_address).gone();
            aq.id(R.id.inc_tel).gone();
            aq.id(R.id.tr_tel).gone();
        }

    }

    public void storeClicked(View view){
        Intent intent =new Intent(act, StoreListActivity.class);
        // The store list screen receives the brand and membership under the plain keys "brand" and
        // "membership".
        intent.putExtra("brand",brand);
        intent.putExtra("membership",membership);
        startActivity(intent);
    }

    public void locationClicked(View view){
        AQUtility.debug("location Clicked");
        Store store = (Store)view.getTag();
        Location location = store.getLocation();
        // A store with no location returns quietly, without any prompt.
        if(location==null)return;

        double longitude=location.getLongitude();
        double latitude=location.getLatitude();
        final String name = location.getName();

        String geoUri = "geo:"+latitude+","+longitude;
        // Builds a geo URI with a labelled query, zoom level 14 and a traffic view. For example,
        // latitude 1.5, longitude 2.5 and name "X" give
        // "geo:1.5,2.5?q=X%401.5%2C2.5&z=14&views=traffic".
        final String uri=geoUri+"?q=" + Uri.encode(name+"@"+latitude+","+longitude) + "&z=14&views=traffic";


        // The event is tracked before the prompt, so it is recorded even if the user cancels.
        TrackerUtil.trackEvent(getString(R.string.event_category_engage),getString(R.string.event_action_connect),store.getName()+"-"+name);

        AQUtility.debug("google map uri",uri);

        // The user confirms before any map app is opened.
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(getResources().getString(R.string.attention));
        builder.setMessage(getString(R.string.prompt_open_map_application));
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent;
                intent = new Intent(
                        Intent.ACTION_VIEW, Uri.parse(uri));

                // The view intent lets the system pick an app that handles geo URIs.
                startActivity(intent);
            }
        });
        builder.show();
    }

    public void dialClicked(View view){

        AQUtility.debug("dial Clicked");
        Store store = (Store)view.getTag();
        String phone = store.getLocation().getPhone();

        if(!phone.isEmpty()) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phone));
            startActivity(intent);

            // Tracking happens only when there is a number to dial.
            TrackerUtil.trackEvent(getString(R.string.event_category_engage),getString(R.string.event_action_connect),store.getName()+"-"+ phone);
        }
    }
}
