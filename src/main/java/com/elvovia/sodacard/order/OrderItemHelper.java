/*
 * Turns one OrderItem into display rows by handing it to SubItem.toSubItems. The first SubItem
 * becomes the main row and the rest become others, so a caller can show an item with its extra
 * entries listed beneath it.
 */
package com.elvovia.sodacard.order;

import com.elvovia.data.OrderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Combine an item with its modifiers if there are any, to present as the order successfully
 */
public class OrderItemHelper {
    private OrderItem orderItem;
    private SubItem main;
    private List<SubItem> others;

    public OrderItemHelper(OrderItem item) {
        this.orderItem = item;

        List<SubItem> subItems = SubItem.toSubItems(item);

        // toSubItems must return at least one entry, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        main = subItems.get(0);
        if (subItems.size() == 1) {
            others = new ArrayList<>();
        } else {
            // subList returns a view backed by subItems rather than a separate list.
            others = subItems.subList(1, subItems.size());
        }
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    public void setOrderItem(OrderItem orderItem) {
        this.orderItem = orderItem;
    }

    public SubItem getMain() {
        return main;
    }

    public void setMain(SubItem main) {
        this.main = main;
    }

    public List<SubItem> getOthers() {
        return others;
    }

    public void setOthers(List<SubItem> others) {
        this.others = others;
    }
}
