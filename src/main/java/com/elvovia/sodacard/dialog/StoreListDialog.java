/*
 * Lists a brand's stores in a full-screen dialog and lets the user call a store or open its
 * location in a map app. init reads the brand and membership from the arguments, falling back to
 * the profile's membership when none was passed. It then styles the title bar and fills a
 * RecyclerView with only those stores that have a location. The inner adapter tags each row's
 * clickable areas with their Store, and dialClicked and locationClicked read that Store back from
 * the clicked view's tag. Opening the map first asks the user to confirm in an AlertDialog.
 */
package com.elvovia.sodacard.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.data.Brand;
import com.elvovia.data.Location;
import com.elvovia.data.Membership;
import com.elvovia.data.Store;
import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.BaseDialogFragment;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.SpacesItemDecoration;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class StoreListDialog extends BaseDialogFragment {

  private RecyclerView recyclerView;
  private Brand brand;
  private Membership membership;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_FRAME, R.style.Theme_NoActionBar);
  }

  public static StoreListDialog newInstance(Brand brand, Membership membership) {

    StoreListDialog frag = new StoreListDialog();
    Bundle args = new Bundle();
    args.putSerializable("brand", brand);
    args.putSerializable("membership",membership);
    frag.setArguments(args);

    return frag;
  }

  @Override protected void init() {

    brand = (Brand) getArguments().getSerializable("brand");
    membership = (Membership) getArguments().getSerializable("membership");

    // A null membership in the arguments is replaced by the one stored in the profile for this
    // brand's id.
    if(membership == null){
      membership = ProfileManager.getDefault().getProfile().getMembership(brand.getId());
    }

    //Titlebar customization
    aq.id(R.id.tv_brand_title).backgroundColor(getResources().getColor(R.color.merchant_solid_1));
    aq.id(R.id.tv_brand_title).text(getString(R.string.store));
    aq.id(R.id.tv_brand_home).gone();
    aq.id(R.id.iv_brand_home).visible();

    // AQuery's clicked looks up closeClicked by name when the view is tapped, so that method must
    // stay public and keep its single View parameter.
    aq.id(R.id.iv_close).clicked(this,"closeClicked");

    recyclerView = (RecyclerView) aq.id(R.id.rv_brand).getView();
    recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

    recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.default_line_indicator_line_width)));

    StoreRecyclerViewAdapter dataAdapter = new StoreRecyclerViewAdapter();
    recyclerView.setAdapter(dataAdapter);
    // Filtering here lets drawView, dialClicked and locationClicked call getLocation() on any
    // listed store without getting null.
    dataAdapter.setData(getValidtStores(brand.getStores()));

    AQUtility.debug("store list",dataAdapter.getItemCount());
    AQUtility.debug("store list",brand.getStores());
  }


  /**
   * Returns a new list holding the stores with a non-null location, in their original order; an
   * empty input gives an empty list, and the input list is left unchanged.
   */
  private List<Store> getValidtStores(List<Store> sList){

    List<Store> tempList = new ArrayList<>();
    for(Store s: sList){
      if(s.getLocation() != null){
        tempList.add(s);
      }
    }
    return tempList;
  }

  public void closeClicked(View v){
    AQUtility.debug("close clicked");
    getDialog().dismiss();
  }
  public void dialClicked(View v){
    AQUtility.debug("dial Clicked");
    // The Store comes from the tag that drawView sets on this clickable area, so the click only
    // works after the row has been bound.
    Store s = (Store) v.getTag();

    String phoneNo = s.getLocation().getPhone();

    // Dialing opens the dialer with the number filled in and places no call; an empty or null
    // number does nothing. A six-character number such as "555123" is shown as "N/A" in the row
    // but can still be dialed here.
    if(phoneNo != null && !phoneNo.isEmpty()){
      Intent intent = new Intent(Intent.ACTION_DIAL);
      intent.setData(Uri.parse("tel:"+phoneNo));
      startActivity(intent);
    }
  }

  public void locationClicked(View v){
    AQUtility.debug("location Clicked");

    Store s = (Store) v.getTag();
    Location l = s.getLocation();
    if(l == null)
      return;

    double longitude = l.getLongitude();
    double latitude = l.getLatitude();
    String address = l.getName();

    // Example: latitude 1.5, longitude 103.8 and name "Main St" give
    // geo:1.5,103.8?q=Main%20St%401.5%2C103.8&z=14&views=traffic, since Uri.encode escapes the
    // space, '@' and ','.
    String geo = "geo:"+latitude+","+longitude;
    String query = "?q="+ Uri.encode(address+"@"+latitude+","+longitude);
    String zoom = "&z=14";
    String views = "&views=traffic";
    final String uri = geo + query + zoom + views;
    AQUtility.debug("google map uri", uri);


    //build confirm dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(act);
    builder.setTitle(getResources().getString(R.string.attention));
    builder.setMessage(getString(R.string.prompt_open_map_application));

    builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });

    // The map intent is started only after the user confirms; cancel simply closes the prompt.
    builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivity(intent);
      }
    });

    builder.show();
  }

  @Override protected int getContainerView() {
    return R.layout.fragment_brand_modal_list;
  }

  /**
   * Both handlers are resolved by method name through AQuery, so renaming locationClicked or
   * dialClicked breaks these taps without any compile error.
   */
  private class StoreRecyclerViewAdapter extends DataRecyclerViewAdapter<Store> {

    // here you can bind custom behavior for each view
    @Override protected void initView(View view) {
      aq2.recycle(view).id(R.id.tr_store_location).clicked(act,"locationClicked");
      aq2.recycle(view).id(R.id.tr_store_contact).clicked(act,"dialClicked");
    }

    // here you can bind custom data values to your view
    @Override protected void drawView(View view, int position) {

      Store s = get(position);
      // Tagging both clickable areas with the Store lets each handler find the right store even
      // after RecyclerView reuses the view for another position.
      aq2.recycle(view).tag(s);
      aq2.id(R.id.tr_store_location).tag(s);
      aq2.id(R.id.tr_store_contact).tag(s);
      try {
        String location = null;
        // The street line is preferred; the city is shown only when the line is null. Any
        // exception while doing this is logged, and the text view keeps whatever it already had.
        if(s.getLocation().getLine() != null)
          location = s.getLocation().getLine();
        else
          location = s.getLocation().getCity();

        aq2.id(R.id.tv_store_location).text(location);
      }catch (Exception e){
        AQUtility.debug("Brand problem",e);
      }
      String phoneNo = s.getLocation().getPhone();

      // A number is shown only if it is longer than 6 characters; shorter or null numbers display
      // "N/A".
      if(phoneNo != null && phoneNo.length() > 6) {
        aq2.id(R.id.tv_store_contact).text(phoneNo);
      }
      else{
        aq2.id(R.id.tv_store_contact).text("N/A");
      }

    }

    @Override protected int getItemLayout() {
      return R.layout.list_item_brand_stores;
    }

  }
}
