/*
 * Data holder for a drawer row: an icon resource id, a title and an optional quantity. The
 * two-argument constructor hides the quantity and sets it to 0, while the three-argument
 * constructor shows the value it is given.
 */
package com.elvovia.ui;

public class DrawerItem {
    private int iconId;
    private String title;
    /**
     * Set by the chosen constructor and changeable later through its setter, independently of
     * quantity.
     */
    private boolean showQuantity;
    private int quantity;

    public DrawerItem(int iconId, String title) {
        this.iconId = iconId;
        this.title = title;
        this.showQuantity = false;
        this.quantity = 0;
    }

    public DrawerItem(int iconId, String title, int quantity) {
        this.iconId = iconId;
        this.title = title;
        this.showQuantity = true;
        this.quantity = quantity;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isShowQuantity() {
        return showQuantity;
    }

    public void setShowQuantity(boolean showQuantity) {
        this.showQuantity = showQuantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
