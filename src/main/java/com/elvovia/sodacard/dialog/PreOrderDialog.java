/*
 * Builds the list dialogs for picking items from a selection's item group. createDialog uses
 * ItemAdapter for plain rows, and createMultipleItemDialog uses MultiItemAdapter, which adds a
 * per-item quantity badge and a delete button. Both factories fill the adapter with the group's
 * published items and put a Header holding the title on a BaseDialog.Builder. Each adds one
 * negative button whose label and style depend on whether the selection is a completed combo. Row
 * taps go to the caller's item listener, while delete taps pass through
 * MultiItemAdapter.deleteClicked to the OnItemDeleteClickListener.
 */
package com.elvovia.sodacard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.PageAdapter;
import com.elvovia.data.Item;
import com.elvovia.data.ItemGroup;
import com.elvovia.sodacard.BaseDialog;
import com.elvovia.sodacard.interfaces.Component;
import com.elvovia.sodacard.order.UserSelection;
import com.elvovia.ui.ButtonProperties;
import com.elvovia.ui.ListContent;
import com.soda.mobile.android.R;

public class PreOrderDialog {
    /**
     * Callback for a row's delete button; it receives the adapter and the selection along with the
     * tapped item.
     */
    public interface OnItemDeleteClickListener {
        void onItemDeleteClicked(BaseAdapter adapter, UserSelection selection, Item item);
    }

    /**
     * Row renderer for the single-choice dialog. Rows are reused, so each call rewrites the price
     * highlight and the sold-out banner, and a recycled view never keeps the previous item's
     * state.
     */
    private static class ItemAdapter extends PageAdapter<Item> {
        private UserSelection selection;
        private AGQuery aq;

        public ItemAdapter(Context context, UserSelection selection) {
            aq = new AGQuery(context);
            this.selection = selection;
        }

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            // Inflates a new row only when there is no view to reuse; otherwise the given row is
            // refilled.
            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.item_dialog_item, parent);
            }

            Item item = getItem(position);
            aq.recycle(convertView).tag(item);

            boolean selected = false;
            boolean noNeed = false;

            // A null selection or a null item list leaves both flags false, so the row shows with
            // no highlight.
            if (selection != null && selection.getItems() != null) {
                selected = selection.getItems().contains(item);
                noNeed = selection.isNoNeed();
            }

            aq.id(R.id.tv_item_name).text(item.getName());
            // The price is highlighted when the item is in the selection's item list, and cleared
            // otherwise on every render.
            aq.id(R.id.tv_order_price).text("$" + item.getPrice()).getView().setSelected(selected);
            if (item.isSoldOut()) {
                aq.id(R.id.ll_soldout).visible();
            } else {
                aq.id(R.id.ll_soldout).gone();
            }
            // When the selection is flagged no-need, the item marked as the no-need choice is
            // highlighted even if it is not in the list. This comes after the price line, so it
            // can only turn the highlight on, never off.
            if (noNeed && item.isNoNeedItem()) {
                aq.id(R.id.tv_order_price).getView().setSelected(true);
            }

            return convertView;
        }
    }

    /**
     * Row renderer for the multi-quantity dialog. It follows the same name, price and sold-out
     * rules as ItemAdapter, and adds a quantity badge and a delete button that is visible only
     * when the item's quantity is above zero.
     */
    private static class MultiItemAdapter extends PageAdapter<Item> {
        private UserSelection selection;
        private AGQuery aq;
        private OnItemDeleteClickListener deleteClickListener;

        public MultiItemAdapter(Context context, UserSelection selection, OnItemDeleteClickListener deleteClickListener) {
            aq = new AGQuery(context);
            this.selection = selection;
            this.deleteClickListener = deleteClickListener;
        }

        @Override
        protected View render(int position, View convertView, ViewGroup parent) {
            // The delete handler is bound only on freshly inflated rows, since a reused row
            // already has it. The button's tag is rewritten on every render, so a tap always
            // reports the row's current item.
            boolean bindClick = false;
            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.item_dialog_multi_item, parent);
                bindClick = true;
            }

            Item item = getItem(position);
            aq.recycle(convertView).tag(item);

            if (bindClick) {
                aq.id(R.id.btn_delete).clicked(this, "deleteClicked");
            }

            boolean selected = false;
            boolean noNeed = false;

            if (selection != null && selection.getItems() != null) {
                selected = selection.getItems().contains(item);
                noNeed = selection.isNoNeed();
            }

            // Example: a quantity of 2 colors the badge and count with app_color1, shows "x2" and
            // shows the delete button. A quantity of 0 grays both, shows "x0" and hides the
            // button.
            int qty = selection.getQuantity(item);
            if (qty > 0) {
                aq.id(R.id.qty_indicator).backgroundColorId(R.color.app_color1);
                aq.id(R.id.text_quantity).textColorId(R.color.app_color1);
                aq.id(R.id.btn_delete).tag(item).visible();
            } else {
                aq.id(R.id.qty_indicator).backgroundColorId(R.color.gray_button);
                aq.id(R.id.text_quantity).textColorId(R.color.gray_button);
                aq.id(R.id.btn_delete).tag(item).invisible();
            }
            aq.id(R.id.text_quantity).text("x" + qty);

            aq.id(R.id.tv_item_name).text(item.getName());
            aq.id(R.id.tv_order_price).text("$" + item.getPrice()).getView().setSelected(selected);
            if (item.isSoldOut()) {
                aq.id(R.id.ll_soldout).visible();
            } else {
                aq.id(R.id.ll_soldout).gone();
            }
            if (noNeed && item.isNoNeedItem()) {
                aq.id(R.id.tv_order_price).getView().setSelected(true);
            }

            return convertView;
        }

        @SuppressWarnings("unused")
        public void deleteClicked(View v) {
            Item item = (Item) v.getTag();
            deleteClickListener.onItemDeleteClicked(this, selection, item);
        }
    }

    /**
     * Header component that only sets the title text; its dialog hooks are left empty.
     */
    private static class Header implements Component {

        private String title;

        public Header(String title) {
            this.title = title;
        }

        @Override
        public void initView(View view) {
            // set title name
            TextView tv = (TextView) view.findViewById(R.id.text_title);
            tv.setText(title);
        }

        @Override
        public int getLayout() {
            return R.layout.dialog_pre_order_header;
        }

        @Override
        public void setDialog(BaseDialog mDialog) {

        }

        @Override
        public void postInitView(BaseDialog mDialog) {

        }
    }

    /**
     * Builds the single-choice dialog; the selection and its group must be non-null. The negative
     * button reads OK in red only when a listener is given and the selection is a completed combo.
     * In every other case it is a gray Cancel, and it has no listener when onClickListener is
     * null.
     */
    public static Dialog createDialog(Context context, UserSelection selection, ListContent.OnItemClickListener onItemSelectedListener, ButtonProperties.OnClickListener onClickListener) {
        ItemGroup group = selection.getGroup();

        PageAdapter<Item> adapter = new ItemAdapter(context, selection);
        adapter.set(group.getPublishedItem());

        BaseDialog.Builder builder = new BaseDialog.Builder(context);
        // Example: a group named Drinks with 2 choices gets select_items formatted with "Drinks"
        // and "2". With 1 or fewer choices, the title is just the group name.
        String title = group.getChoices() > 1 ? context.getString(R.string.select_items, group.getName(), String.valueOf(group.getChoices())) : group.getName();
        builder.setHeader(new Header(title)).setItems(adapter, onItemSelectedListener);
        if (onClickListener != null) {
            if (selection.isCombo() && selection.isCompleted()) {
                builder.setNegativeButton(R.string.ok, ButtonProperties.Style.RED, onClickListener);
            } else {
                builder.setNegativeButton(R.string.cancel_button, ButtonProperties.Style.GRAY, onClickListener);
            }
        } else {
            builder.setNegativeButton(R.string.cancel_button, ButtonProperties.Style.GRAY, null);
        }
        return builder.create();
    }

    /**
     * Built the same way as createDialog, but with MultiItemAdapter, so rows show quantities and
     * the delete listener is wired to each row's delete button.
     */
    public static Dialog createMultipleItemDialog(Context context, UserSelection selection, ListContent.OnItemClickListener onItemClickListener, OnItemDeleteClickListener deleteClickListener, ButtonProperties.OnClickListener onClickListener) {
        ItemGroup group = selection.getGroup();

        PageAdapter<Item> adapter = new MultiItemAdapter(context, selection, deleteClickListener);
        adapter.set(group.getPublishedItem());

        BaseDialog.Builder builder = new BaseDialog.Builder(context);
        String title = group.getChoices() > 1 ? context.getString(R.string.select_items, group.getName(), String.valueOf(group.getChoices())) : group.getName();
        builder.setHeader(new Header(title)).setItems(adapter, onItemClickListener);
        if (onClickListener != null) {
            if (selection.isCombo() && selection.isCompleted()) {
                builder.setNegativeButton(R.string.ok, ButtonProperties.Style.RED, onClickListener);
            } else {
                builder.setNegativeButton(R.string.cancel_button, ButtonProperties.Style.GRAY, onClickListener);
            }
        } else {
            builder.setNegativeButton(R.string.cancel_button, ButtonProperties.Style.GRAY, null);
        }
        return builder.create();
    }
}
