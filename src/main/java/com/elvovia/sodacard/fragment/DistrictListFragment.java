/*
 * Fills the region picker that CreditCardFragment toggles. Two fixed entries, "all" and "nearby",
 * come first, followed by the sub-regions of each geo region under a header named after that
 * region. Tapping an entry sends its Region to the target fragment, which must be a
 * CreditCardFragment.
 */
package com.elvovia.sodacard.fragment;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.data.Region;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.ui.SimpleSectionedRecyclerViewAdapter;
import com.androidquery.util.AQUtility;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class DistrictListFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private CreditCardAdapter adapter;

    @Override
    protected int getContainerView() {
        return R.layout.fragment_detail_rewards_list;
    }

    @Override
    protected void init() {
        aq.id(R.id.rl_detail_rewards).backgroundColor(Color.WHITE);
        recyclerView = (RecyclerView) aq.id(R.id.rv_detail_rewards).getView();
        recyclerView.setLayoutManager(new LinearLayoutManager(act));

        adapter = new CreditCardAdapter();
        iniAdapterData();

    }

    /**
     * Builds one flat list of regions and a matching list of header positions, then wraps the item
     * adapter in the sectioned adapter.
     */
    private void iniAdapterData(){
        List<Region> list = StartupManager.getDefault().getGeoList();

        List<Region> r = new ArrayList<Region>();
        // The fixed entries are new Region objects with only their name set.
        Region allRegion = new Region();
        allRegion.setName(getString(R.string.all));
        r.add(allRegion);

        Region nearbyRegion = new Region();
        nearbyRegion.setName(getString(R.string.nearby));
        r.add(nearbyRegion);

        List<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();


        // One section per geo region that has sub-regions
        int offset = r.size();
        for(Region x : list){
            if(x.getSubs().size()>0) {
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(offset, x.getName()));
                offset += x.getSubs().size();
                r.addAll(x.getSubs());
                AQUtility.debug(x.getName() + " BOOM", x.getSubs());
            }
        }


        // The data must be set before the sectioned adapter wraps it, so the header offsets line
        // up with the items.
        adapter.setData(r);
        //Add your adapter to the sectionAdapter

        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
        SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(act,R.layout.list_item_credit_section,R.id.tv_credit_section, adapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));
        recyclerView.setAdapter(mSectionedAdapter);
    }

    /**
     * The region is read back from the row tag set in drawView, and the target must be a
     * CreditCardFragment.
     */
    public void regionClicked(View view){
        Region region = (Region)view.getTag();
        CreditCardFragment parentFragment = (CreditCardFragment)getTargetFragment();
        parentFragment.setRegion(region);

    }
    private List<Region> getData() {
        // This list comes from getRegionList, not the geo list used above.
        List<Region> regionList = StartupManager.getDefault().getRegionList();
        // A null list becomes an empty list; otherwise an "all district" entry is inserted at
        // index 0 of the list the manager returned.
        if(regionList==null) {
            return new ArrayList<Region>();
        }else{
            Region r = new Region();
            r.setName(getString(R.string.all_district));
            regionList.add(0, r);
            return regionList;
        }

    }


    /**
     * The rows reuse the card list's item layout and text view to show region names.
     */
    private class CreditCardAdapter extends DataRecyclerViewAdapter<Region> {
        @Override
        protected void initView(View view) {
            aq2.recycle(view).clicked(DistrictListFragment.this, "regionClicked");
        }

        @Override
        protected void drawView(View view, int position) {
            Region r = get(position);
            // Tagging the row with its region lets regionClicked know which region was tapped.
            aq2.recycle(view).tag(r);
            aq2.id(R.id.tv_credit_card_name).text(r.getName());

        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_credit_card;
        }
    }
}
