// Stand-in for Stripe's Stripe client: no card is charged here, so every card is declined unless a test sets an issuer.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

public class Stripe {

    /** Accepts a card and gives its token; only tests set one. */
    public interface Issuer {
        Token createToken(Card card) throws Exception;
    }

    /** Null: every card is declined. */
    public static Issuer issuer;

    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || !publishableKey.startsWith("pk_") || publishableKey.length() == 3) {
            throw new AuthenticationException("Invalid publishable key: " + publishableKey);
        }
    }

    public void createToken(final Card card, final TokenCallback callback) {
        final Issuer current = issuer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Token token;
                try {
                    if (current == null) {
                        throw new Exception("Your card was declined.");
                    }
                    token = current.createToken(card);
                } catch (Exception e) {
                    Log.i("Stripe", "card ending " + card.getLast4() + ": " + e.getMessage());
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(token);
            }
        });
    }
}
