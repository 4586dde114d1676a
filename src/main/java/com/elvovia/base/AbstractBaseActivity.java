/*
 * Empty abstract AppCompatActivity base for the app's activities to extend.
 */
package com.elvovia.base;

import android.support.v7.app.AppCompatActivity;

public abstract class AbstractBaseActivity extends AppCompatActivity {


}
