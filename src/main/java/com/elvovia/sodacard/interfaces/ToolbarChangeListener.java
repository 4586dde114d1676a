/*
 * Single callback that receives a title string; each implementer decides how to apply it.
 */
package com.elvovia.sodacard.interfaces;

public interface ToolbarChangeListener {
    void changeTitle(String title);
}
