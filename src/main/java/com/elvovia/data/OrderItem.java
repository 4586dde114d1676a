/*
 * Models one category's line in an order: the chosen items and item groups, the ids taken from
 * them, a running total and a takeout flag. The id lists, total and takeout flag are derived state
 * that the constructor and setters keep in step. Use setItems and setItemGroups to change
 * contents, since setting itemIds, groupIds or total directly leaves the rest stale. JSON parsing
 * goes through transform, which refreshes only the takeout flag.
 */
package com.elvovia.data;

import com.elvovia.base.data.Data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OrderItem extends Data {
    private String categoryId;
    private List<ItemGroup> itemGroups;
    private List<Item> items;
    private List<String> itemIds;
    private List<String> groupIds;
    private double discount;
    private double total;
    private boolean takeout;

    /**
     * The no-argument constructor leaves itemIds and groupIds null until updateItemIds or
     * updateGroupIds runs.
     */
    public OrderItem() {
        this.categoryId = "";
        this.itemGroups = new ArrayList<>();
        this.items = new ArrayList<>();
        this.discount = 0;
        this.total = 0;
        this.takeout = false;
    }

    /**
     * Order matters here: each id list is rebuilt right after its source list is assigned, and
     * getPrice reads this.items, so the total can only be computed once items is set. Discount
     * starts at zero and is not taken off the total.
     */
    public OrderItem(String categoryId, List<ItemGroup> itemGroups, List<Item> items) {
        this.categoryId = categoryId;
        this.itemGroups = itemGroups;
        updateGroupIds();
        this.items = items;
        updateItemIds();
        this.discount = 0;
        this.total = getPrice();
        this.takeout = hasTakeoutItem(items);
    }

    @Override
    protected Object transform(String name, JSONArray result) {
        // For "items" the parsed list is returned and takeout is recomputed from it, but total and
        // itemIds are left as they were.
        if ("items".equals(name)) {
            List<Item> itemsList = Data.transform(Item.class, result);
            this.takeout = hasTakeoutItem(itemsList);
            return itemsList;
        } else if ("groups".equals(name)) {
            // For "groups" the parsed list is stored directly in itemGroups with no return, so
            // control goes on to the superclass call below; groupIds is not rebuilt here.
            itemGroups = Data.transform(ItemGroup.class, result);
        } else if ("itemIds".equals(name)) {
            return Data.transform(String.class, result);
        } else if ("groupIds".equals(name)) {
            return Data.transform(String.class, result);
        }
        return super.transform(name, result);
    }

    public List<ItemGroup> getItemGroups() {
        return itemGroups;
    }

    public void setItemGroups(List<ItemGroup> itemGroups) {
        this.itemGroups = itemGroups;
        updateGroupIds();
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Replacing items recomputes total and overwrites takeout, discarding any value given earlier
     * to setTotal or setTakeout.
     */
    public void setItems(List<Item> items) {
        this.items = items;
        this.total = getPrice();
        this.takeout = hasTakeoutItem(items);
        updateItemIds();
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isTakeout() {
        return takeout;
    }

    public void setTakeout(boolean takeout) {
        this.takeout = takeout;
    }

    public List<String> getItemIds() {
        return itemIds;
    }

    public void setItemIds(List<String> itemIds) {
        this.itemIds = itemIds;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    /**
     * Reuses the existing itemIds list when there is one, so a list passed to setItemIds or
     * obtained from getItemIds is cleared and refilled in place. A null or empty items gives an
     * empty list.
     */
    public void updateItemIds() {
        if (itemIds == null) {
            itemIds = new ArrayList<>();
        } else {
            itemIds.clear();
        }
        if (items != null && !items.isEmpty()) {
            for (Item item : items) {
                itemIds.add(item.getId());
            }
        }
    }

    public void updateGroupIds() {
        if (groupIds == null) {
            groupIds = new ArrayList<>();
        } else {
            groupIds.clear();
        }
        if (itemGroups != null && !itemGroups.isEmpty()) {
            for (ItemGroup itemGroup : itemGroups) {
                groupIds.add(itemGroup.getId());
            }
        }
    }

    /**
     * Each price is turned into its decimal string before adding, so the sum carries no binary
     * rounding: prices 0.1 and 0.2 give 0.3 here, where adding the doubles gives
     * 0.30000000000000004. A null items gives 0.
     */
    private double getPrice() {
        BigDecimal total = new BigDecimal("0.00");
        if (items != null) {
            for (Item item : items) {
                total = total.add(new BigDecimal(String.valueOf(item.getPrice())));
            }
        }
        return total.doubleValue();
    }

    /**
     * Stops at the first item flagged as takeout; a null or empty list gives false.
     */
    private static boolean hasTakeoutItem(List<Item> items) {
        if (items != null && items.size() > 0) {
            for (Item item : items) {
                if (item.isTakeout()) {
                    return true;
                }
            }
        }
        return false;
    }

}
