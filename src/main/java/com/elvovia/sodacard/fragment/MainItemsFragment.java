/*
 * Lists the published items of a category's first item group, with the category passed in through
 * the fragment arguments. Each row shows the name, the price, and either a sold-out label or the
 * inventory count. Tapping a row opens the option screen for that item, unless it is sold out, in
 * which case a toast appears.
 */
package com.elvovia.sodacard.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvovia.base.data.PageAdapter;
import com.elvovia.data.Category;
import com.elvovia.data.Item;
import com.elvovia.data.ItemGroup;
import com.elvovia.sodacard.BaseFragment;
import com.elvovia.sodacard.activity.OptionItemActivity;
import com.soda.mobile.android.R;

import java.util.List;

public class MainItemsFragment extends BaseFragment {

    private final static String KEY_CATEGORY = "key.category";
    private Category category;
    private MainItemAdapter adapter;

    /**
     * The category is stored as a Serializable in the arguments and read back in init under
     * KEY_CATEGORY.
     */
    public static MainItemsFragment newInstance(Category category) {
        MainItemsFragment fragment = new MainItemsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_CATEGORY, category);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void init(Bundle b) {
        super.init(b);
        category = (Category) b.getSerializable(KEY_CATEGORY);
        adapter = new MainItemAdapter();
        initView();
    }

    private void initView() {
        if (category != null) {
            List<ItemGroup> groups = category.getGroups();
            // Only the first group is shown; a null or empty group list leaves the adapter empty,
            // so the list has no rows.
            if (groups != null && groups.size() > 0) {
                ItemGroup group = category.getGroups().get(0);
                adapter.set(group.getPublishedItem());
            }
        }

        // AQuery calls itemClicked by its name, so that method must stay public with this
        // signature.
        aq.id(R.id.list_main_items).adapter(adapter).itemClicked(this, "itemClicked");
    }

    public void itemClicked(AdapterView<?> parent, View v, int position, long id) {
        // The item comes from the tag that render sets on the row, not from the position.
        Item item = (Item) v.getTag();
        if (item.isSoldOut()) {
            act.showToast(item.getName() + " " + getString(R.string.sold_out));
        } else {
            OptionItemActivity.start(act, category, item);
        }
    }

    @Override
    protected int getContainerView() {
        return R.layout.fragment_category;
    }

    private class MainItemAdapter extends PageAdapter<Item> {

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused and only a null convertView is inflated, so every
                // branch below must reset the visibility of each view it can change.
                convertView = aq.inflate(convertView, R.layout.item_main_item, parent);
            }

            Item item = getItem(position);
            aq2.recycle(convertView).tag(item);

            aq2.id(R.id.tv_item_name).text(item.getName());
            aq2.id(R.id.tv_order_price).text("$" + item.getPrice());
            if (item.isSoldOut()) {
                aq2.id(R.id.tv_soldout).visible();
                aq2.id(R.id.tv_inventory).gone();
            } else {
                aq2.id(R.id.tv_soldout).gone();

                // An inventory of -1 hides the count; any other value is shown as it is, so an
                // item that is not sold out with an inventory of 0 shows "0".
                if (item.getInventory() != -1) {
                    aq2.id(R.id.tv_inventory).text("" + item.getInventory()).visible();
                } else {
                    aq2.id(R.id.tv_inventory).gone();
                }
            }

            return convertView;
        }
    }
}
