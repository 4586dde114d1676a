/*
 * An empty class with no fields or methods, so it holds no state.
 */
package com.elvovia.sodacard.interfaces;

public class MembershipUpdateInterface {
}
