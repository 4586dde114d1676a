// Stand-in for Stripe's Card model: the card a token is asked for.
package com.stripe.android.model;

public class Card {

    private final String number;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number;
    }

    public String getLast4() {
        return number == null || number.length() < 4 ? number : number.substring(number.length() - 4);
    }
}
