/*
 * Shows a brand's stamp offer in a translucent, frameless dialog and hands the user off to a stamp
 * web page. newInstance packs the brand and membership into the arguments, and onCreate reads them
 * back. onViewCreated fills in the description, point count and logo, and wires the close and
 * check-in buttons. Check-in builds the stamp URL and starts StampActivity for a result. A
 * successful result shows a points popup, and closing that popup closes this dialog as well.
 */
package com.elvovia.sodacard.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Membership;
import com.elvovia.data.Station;
import com.elvovia.manager.SodaProximityManager;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseDialogFragment;
import com.elvovia.sodacard.MainApplication;
import com.elvovia.sodacard.activity.StampActivity;
import com.elvovia.sodacard.api.URLRecords;
import com.elvovia.util.AlertUtil;
import com.elvovia.util.StringUtil;
import com.elvovia.util.TrackerUtil;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public class StampDialog extends BaseDialogFragment {
  private Brand brand;
  private Membership membership;
  private TextView txtPoint;
  private TextView txtPointLabel;

  public static StampDialog newInstance(Brand brand, Membership membership) {
    StampDialog frag = new StampDialog();
    Bundle args = new Bundle();
    args.putSerializable("brand", brand);
    args.putSerializable("membership",membership);

    frag.setArguments(args);

    return frag;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are read back in onCreate so that the brand is set before onViewCreated and
    // initData use it.
    this.brand = (Brand) getArguments().getSerializable("brand");
    this.membership = (Membership) getArguments().getSerializable("membership");
    setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    TextView descTextView = (TextView) view.findViewById(R.id.tv_brand_stamp_desc);
    // The two format arguments swap places by language: with a stamp interval of 50, English
    // passes ("50", name), and any other language passes (name, "$50").
    if ( MainApplication.getContext().getResources().getConfiguration().locale.getLanguage().contains("en")) {
      descTextView.setText(String.format(getString(R.string.stamp_desc), "" + brand.getStampInterval(), brand.getName()));
    } else {
      descTextView.setText(String.format(getString(R.string.stamp_desc), brand.getName(), "$" + brand.getStampInterval()));
    }

    this.txtPoint = (TextView) view.findViewById(R.id.tv_brand_stamp_point_num);
    this.txtPointLabel = (TextView) view.findViewById(R.id.tv_brand_stamp_point_text);

    ImageView closeView = (ImageView) view.findViewById(R.id.iv_close);
    closeView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getDialog().dismiss();
      }
    });

    Button checkinButton = (Button) view.findViewById(R.id.b_brand_checkin);
    checkinButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {

        // The query starts with sid, so every later parameter, including the store and whatever
        // URLRecords adds, must be appended with '&'.
        String stampURL =
            StartupManager.getDefault().getStampUrl() + "?sid="+ ah.getSid() ;

        //get Store ID
        Station station = SodaProximityManager.getDefault(MainApplication.getContext()).getLastNearbyStation(brand.getId());
        // The store parameter is added only when the proximity manager has recorded a nearby
        // station for this brand; otherwise the URL carries just the sid.
        if(station != null)
          stampURL+= "&store="+station.getStoreId();

        TrackerUtil.trackEvent(getString(R.string.event_category_button),
                getString(R.string.event_action_stamp), brand.getName());

        AQUtility.debug("stampURL", stampURL);
        stampURL = URLRecords.addUrlLocale(stampURL);

        Intent intent = new Intent(act, StampActivity.class);
        intent.putExtra(StampActivity.URL_KEY, stampURL);

        intent.putExtra(StampActivity.FROM_MERCHANT, true);

        // The request code is checked in onActivityResult, so the points popup appears only when
        // this exact request comes back with RESULT_OK.
        startActivityForResult(intent, StampActivity.STAMP_REQUEST);

      }
    });
    initData();
  }

  private void initData() {

    // Example: 5 stamp points gives "+5", and the unit label next to it is chosen by StringUtil
    // from that same count.
    String pointString = "+" + brand.getStampPoints();
    String pointUnit = StringUtil.changeTextToPlural(brand.getStampPoints(), getString(R.string.point_unit));

    txtPoint.setText(pointString);
    txtPointLabel.setText(pointUnit);

    Image logo = brand.getImage("logo");

    aq.id(R.id.iv_brand_checkin_logo).glide(logo);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    AQUtility.debug("stamp dialog", "entered");

    if (requestCode == StampActivity.STAMP_REQUEST && resultCode == Activity.RESULT_OK) {
      // The popup shows the brand's configured stamp points, not a value returned by
      // StampActivity; the result Intent is ignored.
      showCheckinPopup(brand.getStampPoints());
    }
  }

  private void showCheckinPopup(long points) {
    final Dialog popup = AlertUtil.showPopupPoint(act, points);
    popup.setCancelable(true);
    // Dismissing the popup by any route, whether a tap, back or the timer below, also dismisses
    // this dialog, so the user lands back on the screen beneath.
    popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        dismiss();
      }
    });
    popup.show();

    // auto-dismiss in 3 seconds
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        popup.dismiss();
      }
    }, 3000);
  }

  @Override protected int getContainerView() {
    return R.layout.fragment_brand_stamp;
  }

}
