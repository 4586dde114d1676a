// Stand-in for stripe-java's AuthenticationException: the publishable key is missing or not one.
package com.stripe.exception;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
