/*
 * Builds display rows from an OrderItem. toSubItems walks its item groups and items in parallel.
 * Each non-modifier entry starts a new group, and each modifier entry joins the most recent group.
 * Every group then becomes a SubItem: the first item's name followed by the modifier names in
 * parentheses, the sum of all prices, all tags, and the first item's image. The three-argument
 * constructor sets image, display and price directly and leaves tags null.
 */
package com.elvovia.sodacard.order;

import com.elvovia.data.Item;
import com.elvovia.data.ItemGroup;
import com.elvovia.data.OrderItem;
import com.elvovia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The new data model for client to manage the order
 */
public class SubItem {
    // item image url
    private String image;

    // item display, include modifiers
    private String display;

    // eg. price of modifiers should be applied to the main item
    private double price;

    // tags from item and its modifiers
    private List<String> tags;

    /**
     * The list must be non-empty, because the first item supplies both the main name and the
     * image.
     */
    public SubItem(List<Item> items) {
        this.display = toDisplay(items);
        this.price = getSum(items);
        this.tags = toTags(items);

        // Only the first item's image is used, and a null image leaves image null.
        if (items.get(0).getImage() != null) {
            this.image = items.get(0).getImage().getUrl();
        }
    }

    private String toDisplay(List<Item> items) {
        String main = items.get(0).getName();

        if (items.size() == 1) {
            return main;
        }

        List<String> mods = new ArrayList<>();

        for (int i = 1; i < items.size(); i++) {
            mods.add(items.get(i).getName());
        }

        // No space goes between the main name and the parenthesis, so a main name with modifiers
        // reads like Latte(Oat,Shot).
        String all = "(" + StringUtil.join(mods, ",") + ")";

        return main + all;
    }

    /**
     * Plain double addition of every price. For example, a main item at 3.5 with a modifier at 0.5
     * gives 4.0.
     */
    private double getSum(List<Item> items) {
        double sum = 0;

        for (Item item : items) {
            sum += item.getPrice();
        }

        return sum;
    }

    private List<String> toTags(List<Item> items) {
        List<String> list = new ArrayList<>();

        for (Item item : items) {
            List<String> t = item.getTags();
            // Null or empty tag lists are skipped, and duplicate tags across items are kept.
            if (t != null && t.size() > 0) {
                list.addAll(t);
            }
        }

        return list;
    }

    /**
     * tags stays null here, unlike in the list-based constructor.
     */
    public SubItem(String image, String display, double price) {
        this.image = image;
        this.display = display;
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /**
     * The two lists are read by the same index, so items must hold at least as many entries as
     * itemGroups.
     */
    public static List<SubItem> toSubItems(OrderItem orderItem) {
        List<ItemGroup> itemGroups = orderItem.getItemGroups();
        List<Item> items = orderItem.getItems();

        List<List<Item>> subs = new ArrayList<>();

        // Groups [main, modifier, main] with items [A, B, C] give [[A, B], [C]], which becomes two
        // SubItems. If the first group is a modifier, subs.get(-1) throws.
        for (int i = 0; i < itemGroups.size(); i++) {
            ItemGroup itemGroup = itemGroups.get(i);
            Item item = items.get(i);

            if (itemGroup.isModifier()) {
                List<Item> last = subs.get(subs.size() - 1);
                last.add(item);
            } else {
                List<Item> one = new ArrayList<>();
                one.add(item);
                subs.add(one);
            }
        }

        List<SubItem> list = new ArrayList<>(subs.size());

        for (List<Item> i : subs) {
            SubItem subItem = new SubItem(i);
            list.add(subItem);
        }

        return list;
    }
}
