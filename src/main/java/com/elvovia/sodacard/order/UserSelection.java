/*
 * Tracks a user's picks within one ItemGroup. It keeps a list of selected items, a quantity for
 * each item, and a noNeed flag. addItem and removeItem keep the list and the map in step. In
 * repeat groups a quantity counts up, but only while the total stays below the group's choices. In
 * modifier groups, adding an item first drops any selected item with the same non-empty group
 * name. isCompleted and isCombo read the group's settings, and getItemNames and getTotal summarize
 * the current picks.
 */
package com.elvovia.sodacard.order;

import android.text.TextUtils;

import com.elvovia.data.Item;
import com.elvovia.data.ItemGroup;
import com.elvovia.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * User selection constraints
 */
public class UserSelection {
    private ItemGroup group;
    private List<Item> items;
    /**
     * Keyed by Item equality; an item newly recorded by initQuantities or addItem starts at 1.
     */
    private Map<Item, Integer> quantities;
    private boolean noNeed;

    public UserSelection(ItemGroup group, List<Item> items) {
        this.group = group;
        this.items = items;

        this.quantities = new HashMap<>();
        initQuantities();
    }

    /**
     * Adds only missing keys, so counts already present survive setItems; it never removes keys.
     */
    private void initQuantities() {
        if (items == null) {
            return;
        }

        for (Item item : items) {
            if (!quantities.containsKey(item)) {
                quantities.put(item, 1);
            }
        }
    }

    public ItemGroup getGroup() {
        return group;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list itself, so later addItem and removeItem change that same list.
     */
    public void setItems(List<Item> items) {
        this.items = items;
        initQuantities();
    }

    public boolean isNoNeed() {
        return noNeed;
    }

    public void setNoNeed(boolean noNeed) {
        this.noNeed = noNeed;
    }

    public boolean hasSelectedItem(Item item) {
        return items != null && items.contains(item);
    }

    public void addItem(Item item) {
        if (item == null) {
            return;
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        // For example, if X and Y share group name g, adding Y removes X and its quantity.
        // Re-adding an item that is already selected also removes it here, so its count restarts
        // at 1 below.
        if (group.isModifier() && !TextUtils.isEmpty(item.getGroup())) {
            removeItemsWithSameGroup(item);
        }

        if (!items.contains(item)) {
            this.items.add(item);

            quantities.put(item, 1);
        } else {
            // With choices 3, adding A three times gives quantity 3, and a fourth call is ignored
            // because 3 < 3 fails. In a non-repeat group, re-adding a selected item does nothing.
            if (group.isRepeat() && canAddItem()) {
                Integer qty = quantities.get(item);
                qty++;
                quantities.put(item, qty);
            }
        }
    }

    private void removeItemsWithSameGroup(Item item) {
        // The iterator's own remove lets items be deleted during the loop without a
        // ConcurrentModificationException.
        Iterator<Item> iterator = items.iterator();

        while (iterator.hasNext()) {
            Item i = iterator.next();
            String g = i.getGroup();

            if (!TextUtils.isEmpty(g) && g.equals(item.getGroup())) {
                iterator.remove();

                if (quantities.containsKey(i)) {
                    quantities.remove(i);
                }
            }
        }
    }

    public void removeItem(Item item) {
        if (items == null || item == null) {
            return;
        }

        // Repeat groups step the count down by one and drop the item only when the count reaches
        // 0. Other groups drop it at once.
        if (group.isRepeat()) {
            if (quantities.containsKey(item)) {
                int qty = quantities.get(item);

                qty--;
                quantities.put(item, qty);

                if (qty <= 0) {
                    items.remove(item);
                    quantities.remove(item);
                }
            }
        } else {
            items.remove(item);
            if (quantities.containsKey(item)) {
                quantities.remove(item);
            }
        }
    }

    /**
     * Items that are not selected report 0 rather than null.
     */
    public int getQuantity(Item item) {
        if (!quantities.containsKey(item)) {
            return 0;
        }
        return quantities.get(item);
    }

    /**
     * addItem does not reset noNeed, so the flag stays set until setNoNeed(false) is called.
     */
    public void selectNoNeed() {
        this.noNeed = true;
        clear();
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
        quantities.clear();
    }

    public boolean hasSelectedItem() {
        return items != null && !items.isEmpty();
    }

    /**
     * For example, A with quantity 2 and B with quantity 1 become the names "A x2" and "B", joined
     * with a comma.
     */
    public String getItemNames() {
        if (!hasSelectedItem()) {
            return "";
        }

        List<String> names = new ArrayList<>(items.size());
        for (Item item : items) {
            String name = item.getName();

            Integer qty = quantities.get(item);
            if (qty != null && qty > 1) {
                name += " x" + qty;
            }

            names.add(name);
        }

        return StringUtil.join(names, ",");
    }

    /**
     * Adds each selected item's price once. new BigDecimal(double) keeps the exact binary value of
     * the double, and the sum is converted back to a double at the end.
     */
    public double getTotal() {
        BigDecimal sum = BigDecimal.ZERO;

        if (hasSelectedItem()) {
            for (Item item : items) {
                BigDecimal p = new BigDecimal(item.getPrice());
                sum = sum.add(p);
            }
        }

        return sum.doubleValue();
    }

    /**
     * True for modifier groups, or for any group whose choices is not exactly 1.
     */
    public boolean isCombo() {
        return group.isModifier() || group.getChoices() != 1;
    }

    public int getSelectedItemCount() {
        if (items == null) {
            return 0;
        }

        // Repeat groups count the sum of quantities, so A×2 plus B×1 counts as 3. Other groups
        // count distinct items.
        if (group.isRepeat()) {
            int qty = 0;

            for (Item item : items) {
                qty += quantities.get(item);
            }

            return qty;
        } else {
            return items.size();
        }
    }

    /**
     * Groups that are noNeed, modifier or optional always count as done. Otherwise, with choices
     * 2, one pick gives false and two give true.
     */
    public boolean isCompleted() {
        if (noNeed || group.isModifier() || group.isOptional()) {
            return true;
        } else {
            int choice = group.getChoices();
            return getSelectedItemCount() >= choice;
        }
    }

    /**
     * Used only by addItem to stop a repeat count from reaching beyond the group's choices.
     */
    private boolean canAddItem() {
        int choice = group.getChoices();
        return getSelectedItemCount() < choice;
    }
}
