/*
 * Shows a restaurant list filtered by a bank card and a region, with a menu container that toggles
 * a district picker or a card picker in and out. Each picker holds this fragment as its target and
 * calls setCreditCard or setRegion when an item is tapped. Those setters store the filter, close
 * the open picker and refresh the labels and the restaurant list. init must run before either
 * setter, because updateList uses the restaurant list fragment created there.
 */
package com.elvovia.sodacard.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.elvovia.data.CreditCard;
import com.elvovia.data.Region;
import com.elvovia.sodacard.BaseFragment;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

public class CreditCardFragment extends BaseFragment {

    private RestaurantListFragment restaurantListFragment;
    private CreditCardListFragment creditCardListFragment;
    private DistrictListFragment districtListFragment;
    private CreditCard creditCard;
    private Region region;

    @Override
    protected void init() {
        restaurantListFragment=new RestaurantListFragment();
        districtListFragment=new DistrictListFragment();
        creditCardListFragment=new CreditCardListFragment();

        // Setting this fragment as target is what lets each picker reach back through
        // getTargetFragment and cast it to CreditCardFragment.
        districtListFragment.setTargetFragment(this,1);
        creditCardListFragment.setTargetFragment(this,2);

        // AQuery calls the handler method by name on click, so filterClicked must stay public with
        // exactly this signature.
        aq.id(R.id.rv_credit_bank).clicked(this,"filterClicked");

        aq.id(R.id.rv_credit_region).clicked(this,"filterClicked");

        // The restaurant list goes in its own container so the picker menu can be swapped without
        // touching it.
        getFragmentManager().beginTransaction().replace(R.id.fl_credit,restaurantListFragment).commit();

    }


    public void filterClicked(View view){
        // The view tag picks the picker: a tag containing "district" or "credit" toggles that
        // picker, and any other tag does nothing.
        String credit = (String)view.getTag();
        try {
            getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("filter"));
        }catch (Exception ex){}

        // Whatever already sits in the menu container decides the toggle: if the same picker is
        // showing it is removed, otherwise it replaces whatever is there under the "filter" tag.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fl_credit_menu);

        if(credit.contains("district")){
            AQUtility.debug("Filter","district");
            if(fragment instanceof DistrictListFragment){
                AQUtility.debug("Filter","district remove");
                getFragmentManager().beginTransaction().remove(districtListFragment).commit();
            }else {
                // The "filter" tag is what updateFragments later looks up to close the picker.
                getFragmentManager().beginTransaction().replace(R.id.fl_credit_menu, districtListFragment,"filter").commit();
            }
        }else if(credit.contains("credit")) {
            AQUtility.debug("Filter","credit");
            if (fragment instanceof CreditCardListFragment) {
                AQUtility.debug("Filter","credit remove");
                getFragmentManager().beginTransaction().remove(creditCardListFragment).commit();

            }else {
                getFragmentManager().beginTransaction().replace(R.id.fl_credit_menu, creditCardListFragment,"filter").commit();
            }
        }
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
        updateList();
    }

    public void setRegion(Region region) {
        this.region = region;
        updateList();
    }

    /**
     * Closes the picker by its "filter" tag, and ignores any exception from the lookup or removal
     * so the list update can still go on.
     */
    public void updateFragments(){
        try {
            Fragment f = getFragmentManager().findFragmentByTag("filter");
            getFragmentManager().beginTransaction().remove(f).commit();
        }catch (Exception ex){}
    }
    public void updateList(){
        updateFragments();
        // A null filter leaves its label unchanged but is still passed on to the restaurant list.
        if(creditCard!=null){
            aq.id(R.id.tv_credit_bank).text(creditCard.getDisplay());
        }
        if(region!=null){
            aq.id(R.id.tv_credit_region).text(region.getName());
        }
        restaurantListFragment.updateFilteredList(creditCard,region);
    }
    @Override
    protected int getContainerView() {
        return R.layout.fragment_credit_card;
    }
}
