/*
 * Lists a brand's rewards, each row with the reward image, the reward name and the brand's first
 * credit card name. The brand comes from the arguments, and its reward list is the adapter's data.
 * Tapping a row opens WebviewActivity with a fixed URL extra, whatever the row holds.
 */
package com.elvovia.sodacard.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvovia.base.data.Image;
import com.elvovia.data.Brand;
import com.elvovia.data.Reward;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.WebviewActivity;
import com.elvovia.ui.DataRecyclerViewAdapter;
import com.elvovia.util.SpacesItemDecoration;
import com.soda.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class CreditCardDetailListFragment extends BaseFragment {

    private Brand brand;
    private RestaurantViewAdapter rAdapter;
    private RecyclerView recyclerView;

    /**
     * The brand is stored as a Serializable argument and read back in init.
     */
    public static CreditCardDetailListFragment newInstance(Brand brand) {

        CreditCardDetailListFragment self= new CreditCardDetailListFragment();
        Bundle args = new Bundle();
        args.putSerializable("brand", brand);
        self.setArguments(args);
        return self;
    }


    @Override
    protected void init() {
        // init data
        brand = (Brand)getArguments().getSerializable("brand");
        rAdapter = new RestaurantViewAdapter();
        recyclerView = (RecyclerView)aq.id(R.id.rv_detail_rewards).getView();
        recyclerView.setLayoutManager(new LinearLayoutManager(act));

        recyclerView.addItemDecoration(new SpacesItemDecoration(this.getResources().getDimensionPixelSize(R.dimen.explore_item_offset_half)));
        recyclerView.setAdapter(rAdapter);
        // The data is set after the adapter is attached; getRewards must not be null for the list
        // to fill.
        rAdapter.setData(brand.getRewards());
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_detail_rewards_list;
    }

    private List<String> getData() {
        List<String> data = new ArrayList<>();
        for(int i=0; i<20; i++) {
            data.add("Test"+i);
        }
        return data;
    }

    private class RestaurantViewAdapter extends DataRecyclerViewAdapter<Reward> {

        @Override
        protected int getItemLayout() {
            return R.layout.list_item_credit_card_rewards;
        }

        @Override
        protected void initView(View view) {
            aq2.recycle(view).clicked(CreditCardDetailListFragment.this, "creditCardClicked");
        }

        @Override
        protected void drawView(View view, int position) {
            Reward reward = get(position);
            // The tag holds the Reward, though creditCardClicked does not read it.
            aq2.recycle(view).tag(reward);

            Image rewardImage = reward.getImage("default");
            if (rewardImage != null) {
                aq2.id(R.id.iv_credit_card_reward).glide(rewardImage);
            }

            aq2.id(R.id.tv_credit_card_reward_desc).text(reward.getName());

            // Only the first entry is shown; with no cards, the name view keeps the text it
            // already had.
            if (brand.getCreditcards() != null && brand.getCreditcards().size() > 0) {
                aq2.id(R.id.tv_credit_card_name).text(brand.getCreditcards().get(0));
            }
        }
    }

    /**
     * Reached through the click wiring in initView, by name; it passes the URL under
     * WebviewActivity.URL_KEY.
     */
    public void creditCardClicked(View view) {

        Intent i = new Intent(act, WebviewActivity.class);
        i.putExtra(WebviewActivity.URL_KEY, "www.google.com");
        startActivity(i);
    }
}
