/*
 * Holds the one order being built, shared through a lazily created instance. Callers start an
 * order for a store and then add or remove items. Every change reruns Order.calculate so the
 * order's derived figures follow its contents.
 */
package com.elvovia.manager;

import com.elvovia.data.Item;
import com.elvovia.data.ItemGroup;
import com.elvovia.data.Order;
import com.elvovia.data.OrderItem;

import java.util.List;

public class OrderManager {
    private static OrderManager singleton;
    private Order order;

    public static OrderManager getInstance() {
        if (singleton == null) {
            singleton = new OrderManager();
        }
        return singleton;
    }

    private OrderManager() {
        order = new Order();
    }

    /**
     * True when there is no order or when its item list is empty.
     */
    public boolean isEmpty() {
        return order == null || order.getOrderItems().isEmpty();
    }

    public int getQuantity() {
        if (order != null && order.getOrderItems() != null) {
            // Counts OrderItem entries in the list and does not look inside them.
            return order.getOrderItems().size();
        } else {
            return 0;
        }
    }

    /**
     * Replaces any order in progress; a new order starts with takeout set to false.
     */
    public void createOrder(long storeId) {
        order = new Order();
        order.setStoreId(storeId);
        order.setTakeout(false);
    }

    public void addItem(String desc, List<ItemGroup> itemGroups, List<Item> items) {
        OrderItem orderItem = new OrderItem(desc, itemGroups, items);
        order.addOrderItem(orderItem);
        order.calculate();
    }

    public void removeItem(OrderItem orderItem) {
        order.getOrderItems().remove(orderItem);
        order.calculate();
    }

    /**
     * The order must not be null, since calculate is called on it at once.
     */
    public void setOrder(Order order) {
        this.order = order;
        this.order.calculate();
    }

    public Order getOrder() {
        return order;
    }

}
