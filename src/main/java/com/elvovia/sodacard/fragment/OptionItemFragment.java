/*
 * Lists the items of one option group of an OptionItemActivity, picked by the index argument. The
 * selection lives in the activity's UserSelection for that index, not in this fragment.
 * itemClicked edits that selection and reports the change back, and the adapter reads it on every
 * draw to highlight the chosen rows.
 */
package com.elvovia.sodacard.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvovia.base.data.PageAdapter;
import com.elvovia.data.Item;
import com.elvovia.data.ItemGroup;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.OptionItemActivity;
import com.elvovia.sodacard.order.UserSelection;
import com.zendesk.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class OptionItemFragment extends BaseFragment {
    private static final String KEY_INDEX = "key.index";

    private int index;
    private ItemGroup itemGroup;

    private List<Item> items;
    private ItemAdapter adapter;

    public OptionItemFragment() {
    }

    public static OptionItemFragment newInstance(int index) {
        OptionItemFragment fragment = new OptionItemFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    private OptionItemActivity getOptionItemActivity() {
        return (OptionItemActivity) act;
    }

    @Override
    protected void init(Bundle bundle) {
        super.init(bundle);

        // The index comes from newInstance and picks both the item group and the UserSelection
        // that this page edits.
        index = bundle.getInt(KEY_INDEX);

        itemGroup = getOptionItemActivity().getItemGroups().get(index);
        items = itemGroup.getItems();

        adapter = new ItemAdapter();
        adapter.set(items);

        aq.id(R.id.list_item).adapter(adapter).itemClicked(this, "itemClicked");
    }

    public void itemClicked(AdapterView<?> parent, View v, int position, long id) {
        // Each row is tagged with its Item in render. A sold-out item shows a toast and leaves the
        // selection unchanged.
        Item item = (Item) v.getTag();
        if (item.isSoldOut()) {
            act.showToast(getString(com.soda.mobile.android.R.string.item_is_sold_out, item.getName()));
            return;
        }

        OptionItemActivity act = getOptionItemActivity();
        // This assumes the activity already holds a selection for this index. Only the item list
        // is created here when it is missing.
        UserSelection selection = act.getSelection(index);
        List<Item> selItems = selection.getItems();
        if (selItems == null) {
            selItems = new ArrayList<>();
            selection.setItems(selItems);
        }

        // A no-need item empties the list and sets the noNeed flag. Any other item clears that
        // flag.
        if (item.isNoNeedItem()) {
            selection.setNoNeed(true);
            selItems.clear();

        } else {
            selection.setNoNeed(false);
            // For example, in a modifier group holding [A], tapping A gives []. In a single-choice
            // group holding [A], tapping A keeps [A], and tapping B gives [B].
            if (selItems.contains(item)) {
                if (itemGroup.isModifier()) { // multi selection
                    selItems.remove(item);
                }
            } else {
                if (!itemGroup.isModifier()) { // single selection
                    selItems.clear();
                }

                selItems.add(item);
            }

        }

        adapter.notifyDataSetChanged();

        // The activity is told after the list redraws, and it gets the selection, the group and
        // the page index.
        act.notifyItemSelected(selection, itemGroup, index);
    }

    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getContainerView() {
        return com.soda.mobile.android.R.layout.fragment_option_item;
    }


    /**
     * Rows are reused when Android passes one in, so every visual state is set on each call, both
     * on and off.
     */
    private class ItemAdapter extends PageAdapter<Item> {
        @Override
        protected View render(int index1, View v, ViewGroup parent) {
            if (v == null) {
                v = OptionItemFragment.this.aq.inflate(v, com.soda.mobile.android.R.layout.item_option_item, parent);
            }

            Item item = getItem(index1);

            boolean isSelect = false;
            boolean isNoNeed = false;

            UserSelection selection = getOptionItemActivity().getSelection(OptionItemFragment.this.index);
            if (selection != null && selection.getItems() != null) {
                if (selection.getItems().contains(item)) {
                    isSelect = true;
                }

                // noNeed is read only when the selection has an item list, so a selection without
                // a list never highlights the no-need row.
                isNoNeed = selection.isNoNeed();
            }

            OptionItemFragment.this.aq2.recycle(v);
            OptionItemFragment.this.aq2.tag(item);
            OptionItemFragment.this.aq2.id(com.soda.mobile.android.R.id.tv_item_name).text(item.getName());
            // The price view's selected state marks chosen items. For example, a price of 4.5
            // shows as "$4.5".
            OptionItemFragment.this.aq2.id(com.soda.mobile.android.R.id.tv_order_price).text("$" + item.getPrice()).getView().setSelected(isSelect);

            if (item.isSoldOut()) {
                OptionItemFragment.this.aq2.id(com.soda.mobile.android.R.id.ll_soldout).visible();
            } else {
                OptionItemFragment.this.aq2.id(com.soda.mobile.android.R.id.ll_soldout).gone();
            }

            // In noNeed mode the no-need row is highlighted even though the list was cleared and
            // no longer contains it.
            if (isNoNeed && item.isNoNeedItem()) {
                OptionItemFragment.this.aq2.id(com.soda.mobile.android.R.id.tv_order_price).getView().setSelected(true);
            }

            return v;
        }
    }
}
