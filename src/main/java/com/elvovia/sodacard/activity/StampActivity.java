/*
 * Hosts a StampFragment built from a URL and a from-merchant flag taken from the launching
 * intent's extras, and lets that fragment set the toolbar title through ToolbarChangeListener.
 */
package com.elvovia.sodacard.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.elvovia.sodacard.BaseActivity;
import com.elvovia.sodacard.fragment.StampFragment;
import com.elvovia.sodacard.interfaces.ToolbarChangeListener;
import com.soda.mobile.android.R;

public class StampActivity extends BaseActivity implements ToolbarChangeListener{

    public static String URL_KEY ="urlkey";
    public static String FROM_MERCHANT="from.merchant";
    public static int STAMP_REQUEST=888;
    private String url="http://www.google.com";
    private boolean fromMerchant=false;
    @Override
    protected void init(Bundle savedInstanceState) {

        try{
            // With no extras at all, the exception is swallowed and the field default is kept.
            // Extras without this key also keep the field default.
            url= getIntent().getExtras().getString(URL_KEY, url);
        }catch (Exception e){

        }

        try{
            // Same pattern as the URL: missing extras or a missing key leave the flag false.
            fromMerchant= getIntent().getExtras().getBoolean(FROM_MERCHANT,false);
        }catch (Exception e){

        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        StampFragment fragment =StampFragment.newInstance(url,fromMerchant);

        // Replace removes any fragment already in fl_stamp, including one the framework restored,
        // so only this new StampFragment shows there.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_stamp, fragment).commit();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_stamp;
    }

    @Override
    public void changeTitle(String s) {
        // Called by the hosted fragment; it relies on setSupportActionBar having run in init
        // first, or getSupportActionBar returns null.
        getSupportActionBar().setTitle(s);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id=item.getItemId();
        // The toolbar's up arrow acts exactly like the back button.
        if(id==android.R.id.home){
            onBackPressed();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

}
