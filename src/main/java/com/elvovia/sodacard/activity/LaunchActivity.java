/*
 * Declares a launch entry that behaves exactly like WelcomeActivity.
 */
package com.elvovia.sodacard.activity;

public class LaunchActivity extends WelcomeActivity{}
