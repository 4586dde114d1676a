/*
 * Declares one no-argument callback, autoCheckin, for an implementer to supply.
 */
package com.elvovia.sodacard.interfaces;

public interface AutoCheckinInterface {
    void autoCheckin();
}
