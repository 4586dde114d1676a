/*
 * Shows the bank filter cards as a single list under one header, inside the card picker that
 * CreditCardFragment toggles. Tapping a card sends that card to the target fragment, which must be
 * a CreditCardFragment.
 */
package com.elvovia.sodacard.fragment;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.data.CreditCard;
import com.elvovia.manager.StartupManager;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.ui.SimpleSectionedRecyclerViewAdapter;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class CreditCardListFragment extends BaseFragment {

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
        // Items are laid out in a vertical list that uses the host activity as its context.
        recyclerView.setLayoutManager(new LinearLayoutManager(act));

        adapter = new CreditCardAdapter();
        adapter.setData(getData());


        List<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();
        int offset = 0;

        // Offset 0 puts the only header above the first card.
        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(offset, getString(R.string.credit_card)));

        //Add your adapter to the sectionAdapter

        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
        // The sectioned adapter wraps the card adapter and places header rows at the section
        // offsets.
        SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(act, R.layout.list_item_credit_section,R.id.tv_credit_section, adapter);
        // The array already has the exact size, so toArray fills it in place rather than
        // allocating a new one.
        mSectionedAdapter.setSections(sections.toArray(dummy));
        recyclerView.setAdapter(mSectionedAdapter);



    }

    private List<CreditCard> getData() {
        // The list comes straight from StartupManager.
        return StartupManager.getDefault().getBankFilter();
    }

    /**
     * The card is read back from the tag that drawView set on the tapped row.
     */
    public void creditCardClicked(View view){

        CreditCard creditCard = (CreditCard)view.getTag();
        // The cast fails unless the target was set to a CreditCardFragment, as
        // CreditCardFragment.init does.
        CreditCardFragment parentFragment = (CreditCardFragment)getTargetFragment();
        parentFragment.setCreditCard(creditCard);

    }


    private class CreditCardAdapter extends DataRecyclerViewAdapter<CreditCard> {
        @Override
        protected void initView(View view) {
            // Each row view is wired once to creditCardClicked on this fragment, and AQuery finds
            // that method by name.
            aq2.recycle(view).clicked(CreditCardListFragment.this, "creditCardClicked");
        }

        @Override
        protected void drawView(View view, int position) {
            CreditCard creditCard = get(position);
            // Tagging the row with its card is how the click handler knows which card was tapped.
            aq2.recycle(view).tag(creditCard);
            aq2.id(R.id.tv_credit_card_name).text(creditCard.getDisplay());

        }

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_credit_card;
        }
    }
}
