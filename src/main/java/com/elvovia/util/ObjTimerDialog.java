package com.elvovia.util;

/**
 * Texts and seconds left of a confirmation dialog whose negative button counts down; the subclass
 * builds and shows the dialog itself.
 */
public abstract class ObjTimerDialog {

    private String title;
    private String message;
    private String positiveBttnText;
    private String negativeBttnText;
    private int time;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPositiveBttnText() {
        return positiveBttnText;
    }

    public void setPositiveBttnText(String positiveBttnText) {
        this.positiveBttnText = positiveBttnText;
    }

    /**
     * The negative text with the seconds left, e.g. "(5) Redeem".
     */
    public String getNegativeBttnText() {
        return "(" + time + ") " + negativeBttnText;
    }

    public String getNegativeBttnTextNoTime() {
        return negativeBttnText;
    }

    public void setNegativeBttnText(String negativeBttnText) {
        this.negativeBttnText = negativeBttnText;
    }

    /**
     * Seconds left.
     */
    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
